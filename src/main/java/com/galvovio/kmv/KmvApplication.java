package com.galvovio.kmv;

import android.app.Application;

import com.galvovio.kmv.ws.User;

public class KmvApplication extends Application {

	private static KmvApplication sInstance;
	private User user;

	/**
	 * Returns null until onCreate has run.
	 */
	public static KmvApplication getInstance() {
		return sInstance;
	}

	/**
	 * Creates a User on first access. After setUser(null), the next call creates a fresh one. Not
	 * named getUser, which Context already has for the system's UserHandle.
	 */
	public User getSessionUser() {
		if (user == null)
			user = new User();

		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
	}

}
