// Stand-in for the Facebook Android SDK's Facebook session class: only the calls this app makes.
// Sign-in goes through the stand-in FacebookLoginActivity (or, when that screen is not installed, a
// plain sign-in dialog, as the SDK falls back to); the feed dialog is a plain AlertDialog.
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.TreeSet;
import java.util.UUID;

public class Facebook {
	/** Request code of the sign-in screen started by authorize. */
	public static final int LOGIN_REQUEST_CODE = 32665;

	private static final long SESSION_MILLIS = 60L * 24 * 60 * 60 * 1000;

	private final String appId;
	private String accessToken;
	private long accessExpires;
	private DialogListener authorizeListener;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
		this.appId = appId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public boolean isSessionValid() {
		return accessToken != null
				&& (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * The permissions are ignored here, whereas the SDK asks the user to grant them.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		authorizeListener = listener;
		Intent login = new Intent(activity, FacebookLoginActivity.class);
		if (activity.getPackageManager().resolveActivity(login, 0) == null) {
			// No sign-in app: the SDK signs in within its own dialog, and no activity result comes.
			new AlertDialog.Builder(activity).setTitle("Facebook").setCancelable(false)
					.setPositiveButton("Entrar", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							authorizeCallback(LOGIN_REQUEST_CODE, Activity.RESULT_OK, null);
						}
					})
					.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							authorizeCallback(LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null);
						}
					})
					.show();
			return;
		}
		activity.startActivityForResult(login, LOGIN_REQUEST_CODE);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != LOGIN_REQUEST_CODE || authorizeListener == null) {
			return;
		}
		DialogListener listener = authorizeListener;
		authorizeListener = null;
		if (resultCode == Activity.RESULT_OK) {
			// The token is a random UUID and the expiry a fixed sixty days, where the SDK takes
			// both from Facebook's answer; any result but RESULT_OK calls onCancel, and onError or
			// onFacebookError are never called.
			accessToken = UUID.randomUUID().toString();
			accessExpires = System.currentTimeMillis() + SESSION_MILLIS;
			Bundle values = new Bundle();
			values.putString("access_token", accessToken);
			values.putString("expires_in", String.valueOf(SESSION_MILLIS / 1000));
			listener.onComplete(values);
		} else {
			listener.onCancel();
		}
	}

	@SuppressWarnings("deprecation")
	public void dialog(Context context, String action, Bundle parameters,
			final DialogListener listener, DialogInterface.OnDismissListener dismissListener) {
		StringBuilder message = new StringBuilder();
		for (String key : new TreeSet<String>(parameters.keySet())) {
			if (message.length() > 0) {
				message.append('\n');
			}
			message.append(key).append(": ").append(parameters.get(key));
		}

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(action)
				.setMessage(message.toString())
				.setPositiveButton("Publicar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						Bundle values = new Bundle();
						// Publicar returns a post_id made of the app id and a random UUID, not an
						// id Facebook gave a post.
						values.putString("post_id", appId + "_" + UUID.randomUUID());
						listener.onComplete(values);
					}
				})
				.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						listener.onCancel();
					}
				})
				.create();
		dialog.setOnDismissListener(dismissListener);
		dialog.show();
	}
}
