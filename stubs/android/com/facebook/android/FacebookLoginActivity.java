// Stand-in for the Facebook Android SDK's sign-in screen: no account or network is used.
// "Entrar" (id android.R.id.button1) returns RESULT_OK; back returns RESULT_CANCELED.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FacebookLoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView text = new TextView(this);
		text.setText("Entrada substituta do Facebook: nenhuma conta real é usada.");
		layout.addView(text);

		Button login = new Button(this);
		login.setId(android.R.id.button1);
		login.setText("Entrar");
		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		layout.addView(login);

		setContentView(layout);
	}
}
