/*
 * Shows a coupon code handed in through the launching intent and closes when the OK button is
 * pressed. onCreate builds a Coupon from the intent extras and shows the code only when a "code"
 * extra is present. onStart and onStop open and close an analytics session around the time the
 * screen is visible.
 */
package com.galvovio.kmv.sales;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.galvovio.kmv.R;
import com.galvovio.kmv.ws.Coupon;
import com.galvovio.kmv.ws.User;

/**
 * Atividade que apresenta o código de um cupom.
 */
public class GeneratedCode extends Activity implements View.OnClickListener {
	private Button btnOk;
	private TextView txtCode;
	private Coupon coupon;
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("Apresentação de cupom.");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Ao carregar a atividade, o código do cupom recebido é apresentado na tela.
	 * Um botão permite ao usuário voltar à atividade anterior. 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.generated_code);

		btnOk = (Button) findViewById(R.id.btnCodeOk);
		btnOk.setOnClickListener(this);
		txtCode = (TextView) findViewById(R.id.txtCode);

		coupon = new Coupon();
		coupon.setPartner(getIntent().getStringExtra("partner"));		
		coupon.setProductId(getIntent().getStringExtra("productId"));
		// An absent "quantity" extra yields 0.
		coupon.setQuantity(getIntent().getIntExtra("quantity", 0));
		coupon.setUser(User.getInstanceOf());
		
		String code = getIntent().getStringExtra("code");		
		// Without a "code" extra, the text view keeps its layout text and the coupon gets no code.
		if(code != null) {
			coupon.setCode(code);
			txtCode.setText(code);
		}		
	}

	@Override
	public void onClick(View v) {
		// Only btnOk is given this listener in onCreate, so its case is the one reached here.
		switch (v.getId()) {
		case R.id.btnCodeOk:
			finish();
			break;
		}
	}
}
