/*
 * Shows a help page bundled with the app in a WebView and reports each visit as an analytics
 * event. The analytics session opens in onStart and closes in onStop, so each time the screen is
 * visible counts as one session.
 */
package com.galvovio.kmv;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.flurry.android.FlurryAgent;

/**
 * Shows the programme's instructions, a page bundled with the app.
 */
public class Instructions extends Activity {

	static final String INSTRUCTIONS_URL = "file:///android_asset/instructions.html";

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("Como funciona");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fade is set before the layout is inflated, so it applies to the transition into this
		// screen.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		setContentView(R.layout.instructions);

		WebView webView = (WebView) findViewById(R.id.webviewInstructions);
		// The page is read from the app's assets, so it loads without a network connection.
		webView.loadUrl(INSTRUCTIONS_URL);
	}
}
