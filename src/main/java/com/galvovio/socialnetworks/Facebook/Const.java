package com.galvovio.socialnetworks.Facebook;

/**
 * Keys in the "KmvPrefs" preferences; an expiry of 0 means none is stored.
 */
public class Const {

	/** Facebook application id. */
	static String APP_ID = "FACEBOOK_APP_ID";

	/** Key to store the token. */
	static final String PREF_TOKEN = "Facebook_Token";

	/** Key to store the token's expiration date (long). */
	static final String PREF_TOKEN_EXPIRES = "Facebook_Token_Expires";



}
