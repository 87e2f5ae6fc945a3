package com.galvovio.kmv.pdfviewer;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.galvovio.kmv.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Shows the document at the "PDFPath" extra under the "PDFTitle" extra. WebView shows no PDF
 * itself, so the document opens in an online document viewer page.
 */
public class PDFViewer extends Activity {

	static final String VIEWER_URL = "https://docs.google.com/viewer?embedded=true&url=";

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("Documento: " + getIntent().getStringExtra("PDFTitle"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		setContentView(R.layout.pdf_viewer);

		TextView txtTitle = (TextView) findViewById(R.id.txtPDFViewerTitle);
		txtTitle.setText(getIntent().getStringExtra("PDFTitle"));

		WebView wbvPDF = (WebView) findViewById(R.id.wbvPDF);
		wbvPDF.getSettings().setJavaScriptEnabled(true);
		// The viewer's own links stay in this WebView.
		wbvPDF.setWebViewClient(new WebViewClient());
		try {
			wbvPDF.loadUrl(VIEWER_URL + URLEncoder.encode(getIntent().getStringExtra("PDFPath"), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			finish();
		}
	}
}
