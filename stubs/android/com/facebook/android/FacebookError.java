// Stand-in for the Facebook Android SDK's FacebookError: only what this app uses.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
