/*
 * Posts to the user's Facebook wall through the SDK's feed dialog and then closes. onCreate reads
 * five optional post fields from the intent and restores a saved access token and expiry from
 * shared preferences. When that session is not valid it runs the SDK login, saves the new token
 * and opens the feed. Otherwise it opens the feed at once. onActivityResult passes login results
 * back to the SDK. Every end of the feed dialog shows a message where one applies, sets RESULT_OK
 * and finishes, which the calling screen reads to close itself.
 */
package com.galvovio.socialnetworks.Facebook;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.galvovio.kmv.R;
import com.galvovio.kmv.utils.Util;

public class FacebookWallPoster extends Activity {

	/**
	 * One SDK object holds the session state used by authorize, authorizeCallback and dialog, so
	 * all of them must go through this field.
	 */
	Facebook facebook = new Facebook(Const.APP_ID);

	private SharedPreferences mPrefs;

	String FILENAME = "AndroidSSO_data";

	private String description;
	private String caption;
	private String link;
	private String name;
	private String picture;	

	/**
	 * All four outcomes set RESULT_OK and finish; they differ only in the toast or log they leave.
	 */
	private class PostDialogListener implements Facebook.DialogListener {

		@Override
		public void onComplete(Bundle values) {

			String postId = values.getString("post_id");

			// The dialog can complete without a post_id; then no toast is shown, but the activity
			// still finishes.
			if (postId != null) {
				Toast.makeText(FacebookWallPoster.this,
						FacebookWallPoster.this.getString(R.string.success_published),
						Toast.LENGTH_SHORT).show();
			}
			FacebookWallPoster.this.setResult(RESULT_OK);
			FacebookWallPoster.this.finish();
		}

		@Override
		public void onFacebookError(FacebookError e) {
			Toast.makeText(FacebookWallPoster.this,
					FacebookWallPoster.this.getString(R.string.fail_published), Toast.LENGTH_SHORT).show();
			// A failed post also reports RESULT_OK, so the calling screen closes as well.
			FacebookWallPoster.this.setResult(RESULT_OK);

			FacebookWallPoster.this.finish();			
		}

		@Override
		public void onError(DialogError e) {
			Toast.makeText(FacebookWallPoster.this,
					FacebookWallPoster.this.getString(R.string.fail_published), Toast.LENGTH_SHORT).show();
			FacebookWallPoster.this.setResult(RESULT_OK);

			FacebookWallPoster.this.finish();			}

		@Override
		public void onCancel() {
			Log.d("FacebookWallPoster", "User cancelled the wall post");
			FacebookWallPoster.this.setResult(RESULT_OK);
			FacebookWallPoster.this.finish();			
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session opened here is closed in onStop, keeping the two calls paired on
		// every start and stop.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Each extra may be null; null fields are later left out of the feed parameters.
		this.setDescription(getIntent().getStringExtra("description"));
		this.setCaption(getIntent().getStringExtra("caption"));
		this.setLink(getIntent().getStringExtra("link"));
		this.setName(getIntent().getStringExtra("name"));
		this.setPicture(getIntent().getStringExtra("picture"));	
		
		mPrefs = getSharedPreferences(Util.PREFERENCES, MODE_PRIVATE);
		String accessToken = mPrefs.getString(Const.PREF_TOKEN, null);
		// An expiry of 0 means nothing was stored, so the SDK keeps its own default.
		long expires = mPrefs.getLong(Const.PREF_TOKEN_EXPIRES, 0);
		if (accessToken != null) {
			facebook.setAccessToken(accessToken);
		}
		if (expires != 0) {
			facebook.setAccessExpires(expires);
		}
		if (!facebook.isSessionValid()) {
			// The permissions list is empty. The feed dialog is opened from this listener, which
			// completes both after a sign-in app returns and after the SDK's own login dialog.
			// A failed or cancelled login finishes without setResult, so the caller stays open.
			facebook.authorize(this, new String[] {  },
					new Facebook.DialogListener() {

				@Override
				public void onComplete(Bundle values) {
					// Saving the token and expiry lets the next launch skip login while the
					// session is still valid.
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putString(Const.PREF_TOKEN, facebook.getAccessToken());
					editor.putLong(Const.PREF_TOKEN_EXPIRES, facebook.getAccessExpires());
					editor.commit();
					facebookFeed();
				}

				@Override
				public void onFacebookError(FacebookError error) {
					finish();
				}

				@Override
				public void onError(DialogError e) {
					finish();
				}

				@Override
				public void onCancel() {
					finish();
				}
			});
		} else {
			facebookFeed();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The SDK finishes the session from the login result and calls the login listener,
		// which opens the feed dialog.
		facebook.authorizeCallback(requestCode, resultCode, data);
		// authorizeCallback runs first so the login listener still sees a failed result; any
		// non-OK result then closes this screen.
		if (resultCode != RESULT_OK) {
			finish();
		}
	}

	/**
	 * Builds the feed parameters from only the non-null fields; for example, with just a link and
	 * a name set, the dialog gets those two keys.
	 */
	private void facebookFeed() {
		Bundle params = new Bundle();
		if (getCaption() != null) params.putString("caption", getCaption());
		if (getDescription() != null)params.putString("description", getDescription());
		if (getPicture() != null) params.putString("picture", getPicture());
		if (getName() != null) params.putString("name", getName());
		if (getLink() != null) params.putString("link",getLink());
		
		
		
		
		// Dismissing the dialog in any way also returns RESULT_OK and finishes, so the activity
		// never stays open behind a closed dialog.
		facebook.dialog(this, "feed", params, new PostDialogListener(),
				new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						FacebookWallPoster.this.setResult(RESULT_OK);
						FacebookWallPoster.this.finish();
					}
				});
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
