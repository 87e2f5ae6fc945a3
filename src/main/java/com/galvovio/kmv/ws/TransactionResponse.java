/*
 * Holds the result of Transaction.loadTransactions: the ordered list of parsed entries plus two
 * server values, kms to expire and end of month. Either value may be null when the server sent
 * null. The list starts empty and is filled in place by the loader.
 */
package com.galvovio.kmv.ws;

import java.util.ArrayList;

public class TransactionResponse {

	private ArrayList<Transaction> transactions;
	
	private String kmsToExpire;
	
	private String endOfMonth;
	

	public TransactionResponse() {
		transactions = new ArrayList<Transaction>();
	}
	
	public ArrayList<Transaction> getTransactions() {
		return transactions;
	}

	public void setTransactions(ArrayList<Transaction> transactions) {
		this.transactions = transactions;
	}

	public String getKmsToExpire() {
		return kmsToExpire;
	}

	public void setKmsToExpire(String kmsToExpire) {
		this.kmsToExpire = kmsToExpire;
	}

	public String getEndOfMonth() {
		return endOfMonth;
	}

	public void setEndOfMonth(String endOfMonth) {
		this.endOfMonth = endOfMonth;
	}
	
	
}
