/*
 * Shows the text handed in as the "message" extra in an editable field and, when the post button
 * is clicked, opens the web tweet composer with that text URL-encoded into its query, then closes.
 * Each onStart opens an analytics session and logs an event, and onStop ends the session.
 */
package com.galvovio.socialnetworks.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.galvovio.kmv.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Share screen: shows the "message" extra and, on the post button, opens the tweet composer with
 * the field's text.
 */
public class GalvovioTwitter extends Activity implements View.OnClickListener {

	/**
	 * The encoded text goes straight after the trailing "text=".
	 */
	static final String TWEET_URL = "https://twitter.com/intent/tweet?text=";

	private EditText edtPost;

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		FlurryAgent.onEvent("Compartilhamento via Twitter");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter);

		Button btnPost = (Button) findViewById(R.id.btnPost);
		btnPost.setOnClickListener(this);

		edtPost = (EditText) findViewById(R.id.edtPost);
		edtPost.setText(getIntent().getStringExtra("message"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnPost:
			try {
				// UTF-8 form encoding turns spaces into "+" and reserved characters into percent
				// escapes, so "a b!" becomes "a+b%21".
				String text = URLEncoder.encode(edtPost.getText().toString(), "UTF-8");
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TWEET_URL + text)));
			} catch (UnsupportedEncodingException e) {
			}
			finish();
			break;
		}
	}
}
