/*
 * Fetches the signed-in user's km transactions from the server and turns them into a
 * TransactionResponse, with each entry held as a Transaction. loadTransactions takes the saved
 * token from shared preferences and sends an HTTP GET to /users/transactions. The token and app
 * version go in the query string and a Basic Authorization header goes with the request. It parses
 * the JSON body into the expiry fields and one Transaction per array item. It returns null when
 * there is no token, the status is not 200, or any protocol, I/O or JSON error is thrown. It
 * returns an empty response when the body is missing.
 */
package com.galvovio.kmv.ws;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvovio.kmv.utils.Base64;
import com.galvovio.kmv.utils.Util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Transaction {

	private String quantity;
	private String address;
	private String date;
	private boolean favorite;
	
	/**
	 * Keeps quantity, address and date; favorite starts false.
	 */
	public Transaction(String description, String quantity, String address, String date) {
		this.quantity = quantity;
		this.address = address;
		this.date = date;
	}

	public Transaction() {
	}

	/**
	 * Runs the request on the calling thread and blocks until the response is read; the only way a
	 * non-null result is built is through this method.
	 */
	public static TransactionResponse loadTransactions(Context ctx) {
		TransactionResponse transactions = new TransactionResponse();
		SharedPreferences prefs = ctx.getSharedPreferences(Util.PREFERENCES, Context.MODE_PRIVATE);

		// A missing token stops the request before it starts and makes the whole result null.
		String authToken = prefs.getString("Token", null);



		if (authToken == null) {
			transactions =  null;
		} else {

			HttpClient client = new DefaultHttpClient();
			String httpParams = "authentication_token=" + authToken;


			// Adiciona a versao do app no parametro
			String version = Util.getVersion(ctx);
			if (version != null) {
				// The version goes first; with version "1.2" and token "abc" the query becomes
				// "app_version=1.2&authentication_token=abc".
				httpParams =  "app_version=" +version + "&" + httpParams;
			}

			HttpGet request = new HttpGet(Util.HTTP_SERVER + "/users/transactions?"  + httpParams);

			// Autenticacao HTTP Basic
			String credentials = Util.HTTP_USER + ":" + Util.HTTP_PASSWORD;
			// The header value is Base64 of "user:password" built from the fixed Util constants,
			// not from anything the user entered.
			request.addHeader("Authorization","Basic "+new String(Base64.encodeBytes(credentials.getBytes())));

			try {
				HttpResponse response = client.execute(request);

				int httpResponseCode = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();
				// Any status other than 200 gives null, even if the body holds JSON.
				if (httpResponseCode != HttpStatus.SC_OK) {
					transactions = null;
				} else if (entity != null) {

					InputStream instream = entity.getContent();

					String out = Util.convertStreamToString(instream);
					// An empty body, like no body, gives the empty response object.
					if (out.length() == 0)
						return transactions;
					// Remove o ultimo caractere da resposta antes de interpretar o Json
					out = out.substring(0, out.length()-1);
                	// The body must be a JSON object with the keys kms_to_expire, end_of_month and
                	// transactions; a missing key throws JSONException and the result becomes
                	// null.
                	JSONObject json = new JSONObject(out);
					
					// A JSON null, or the text "null" in any case, both read back from getString
					// as "null", so each maps to a Java null here.
					String kmsToExpire = json.getString("kms_to_expire").compareToIgnoreCase("null") == 0?null:json.getString("kms_to_expire");
					String endOfMonth = json.getString("end_of_month").compareToIgnoreCase("null") == 0?null:json.getString("end_of_month");
					
					transactions.setKmsToExpire(kmsToExpire);
					transactions.setEndOfMonth(endOfMonth);
					
					
					// The value is read as text and parsed again, so it works whether the server
					// sends an array or a string holding one.
					JSONArray jsonTransactions = new JSONArray(json.getString("transactions"));

					// percorre todas as transacoes
					for (int i = 0; i < jsonTransactions.length(); i++) {
						JSONObject jsonTransaction = jsonTransactions.getJSONObject(i);
						Transaction trans = new Transaction();
						// The item's description field is what fills address.
						trans.setAddress((jsonTransaction.getString("description").compareToIgnoreCase("null") == 0)?null:jsonTransaction.getString("description"));
						trans.setDate(jsonTransaction.getString("date").compareToIgnoreCase("null") == 0?null:jsonTransaction.getString("date"));
						// Every loaded transaction is marked favorite.
						trans.setFavorite(true);
						trans.setQuantity(jsonTransaction.getString("kms").compareToIgnoreCase("null") == 0?null:jsonTransaction.getString("kms"));
						// Sign rule: kms "50" with type "Resgate" (any case) becomes "-50", any
						// other type becomes "+50", and a null or "0" kms becomes "0"; the type
						// key is only read for non-zero amounts.
						if (trans.getQuantity() != null && trans.getQuantity().compareToIgnoreCase("0") != 0) {
							if (jsonTransaction.getString("type").compareToIgnoreCase("Resgate") == 0) {
								trans.setQuantity("-" + trans.getQuantity());
							} else {
								trans.setQuantity("+" + trans.getQuantity());
							}
						} else {
							trans.setQuantity("0");
						}
						
						// Entries keep the server's array order.
						transactions.getTransactions().add(trans);
					}

					// convertStreamToString has already closed the stream, before the parse.
					instream.close();
				}
			} catch (ClientProtocolException e) {
				// On any of these errors the entries already added are thrown away with the
				// response object.
				transactions = null;
			} catch (IOException e) {
				transactions = null;
			} catch (JSONException e) {
				transactions = null;
			}

		}
		return transactions;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
	
	
}
