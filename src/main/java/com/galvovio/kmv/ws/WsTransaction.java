package com.galvovio.kmv.ws;

import java.util.ArrayList;

/**
 * What a call that changes data answers: whether it succeeded, the service's messages, or the
 * error texts of a refusal.
 */
public class WsTransaction {

	private boolean success;
	private ArrayList<String> messages;
	private ArrayList<String> errors;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public ArrayList<String> getMessages() {
		return messages;
	}

	public void setMessages(ArrayList<String> messages) {
		this.messages = messages;
	}

	public ArrayList<String> getErrors() {
		return errors;
	}

	public void setErrors(ArrayList<String> errors) {
		this.errors = errors;
	}
}
