/*
 * Shows the splash screen and, 1.5 seconds later, checks stored credentials in the background to
 * open Home or Login. Pausing cancels the pending timer and any running check. Resuming starts the
 * check again right away without the delay.
 */
package com.galvovio.kmv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.flurry.android.FlurryAgent;
import com.galvovio.kmv.user.Login;
import com.galvovio.kmv.utils.Util;
import com.galvovio.kmv.ws.User;

public class KmVantagensActivity extends Activity {
	private ProgressDialog dialog;
	private Handler myHandler;
	private ValidateTokenTask myTask;
	/**
	 * Set only by onPause. It lets onResume tell a return from the background apart from the first
	 * resume after onCreate.
	 */
	private boolean paused;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		Animation anim = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
		anim.setDuration(1500);
		View view = findViewById(R.id.ImageViewSplash);
		view.startAnimation(anim);
		myHandler = new Handler();
		// The delay equals the animation length, so validation starts as the splash animation
		// ends.
		myHandler.postDelayed(new MyTimer(), 1500);
	}

	@Override
	protected void onPause() {
		// Dismissed on pause, so the progress dialog does not outlive this window once Home or
		// Login takes over. The pending timer and a running validation stop too, so neither opens
		// Home or Login after the user has left; onResume starts the validation again.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		myHandler.removeCallbacksAndMessages(null);
		if (myTask != null)
			myTask.cancel(true);
		paused = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On the first resume the delayed timer is still pending, so starting here too would run
		// two validations.
		if (paused) {
			paused = false;
			new MyTimer().run();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("Splashscreen");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private class MyTimer implements Runnable {
		public void run() {
			myTask = new ValidateTokenTask();
			myTask.execute();
		}
	}

	private class ValidateTokenTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(KmVantagensActivity.this, null,
					getString(R.string.wait), true, true,
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							cancel(true);
							KmVantagensActivity.this.finish();
						}
					});
		}

		@Override
		protected Boolean doInBackground(String... params) {
			SharedPreferences preferences = getSharedPreferences(
					Util.PREFERENCES, MODE_PRIVATE);
			String userCpf = preferences.getString("CPF", null);
			String userToken = preferences.getString("Token", null);
			// Both the CPF and Token preferences must exist. If either is missing, no validation
			// is attempted and the result is false, which leads to Login.
			if (userToken != null && userCpf != null) {
				User u = new User();
				return u.validate(KmVantagensActivity.this.getApplicationContext());
			}

			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// CLEAR_TOP with NEW_TASK plus finish() removes the splash, so Back from Home or Login
			// does not return to it.
			if (success) {
				Intent i = new Intent(KmVantagensActivity.this, Home.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
			} else {
				Intent i = new Intent(KmVantagensActivity.this, Login.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
			}
		}

	}

}
