/*
 * Menu screen with two buttons: one opens the list of partners' coupons and the other opens the
 * list of promotion tickets. The screen opens with a fade and is counted as one analytics session
 * between onStart and onStop.
 */
package com.galvovio.kmv.coupons;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.galvovio.kmv.R;

/**
 * "Meus cupons": the partners' coupons bought with km, or the entries in promotions.
 */
public class CouponsCategories extends Activity implements View.OnClickListener {

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("Meus cupons: categorias.");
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
		setContentView(R.layout.coupons_categories);

		TextView txtTitle = (TextView) findViewById(R.id.textViewTitle);
		txtTitle.setText(getString(R.string.coupons));

		((Button) findViewById(R.id.btn1)).setOnClickListener(this);
		((Button) findViewById(R.id.btn2)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the two buttons registered in onCreate send clicks here. Any other id falls through
		// the switch and does nothing.
		switch (v.getId()) {
		case R.id.btn1:
			// Each choice starts a new activity on top of this one, so Back returns to this menu.
			startActivity(new Intent(this, PartnersList.class));
			break;
		case R.id.btn2:
			startActivity(new Intent(this, PromoTicketsList.class));
			break;
		}
	}
}
