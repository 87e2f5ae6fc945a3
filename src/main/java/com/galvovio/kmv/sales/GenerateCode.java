package com.galvovio.kmv.sales;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.galvovio.kmv.R;
import com.galvovio.kmv.coupons.PartnersList;
import com.galvovio.kmv.utils.Util;
import com.galvovio.kmv.utils.Util.PromoType;
import com.galvovio.kmv.ws.Coupon;
import com.galvovio.kmv.ws.CouponTransaction;
import com.galvovio.kmv.ws.User;

import java.util.Iterator;

/**
 * Uma vez identificado o desejo de compra do cupom por parte do
 * usuário, a atividade GenerateCode será apresentada. Esta atividade
 * é responsável efetuar a chamada ao webservice para gerar o cupom
 * e apresentar a mensagem retornada.
 */
public class GenerateCode extends Activity implements View.OnClickListener {
	private Button btnOk;
	private Button btnMyTickets;
	private TextView txtMessage;
	private Coupon coupon;
	private GenerateCodeTask myTask;
	private int promoType;
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("Geração de cupom");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Ao iniciar a atividade, preenchemos um objeto cupom com os dados
	 * passados pela chamada. Para promoções do tipo 2 é informado o
	 * código; para os tipos 3, 6 e 0 é informada a quantidade desejada.
	 * Efetua-se a requisição em tarefa assíncrona para que possamos
	 * usar um widget de progresso.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.generated_code2);

		btnOk = (Button) findViewById(R.id.btnCodeOk);
		btnOk.setOnClickListener(this);
		
		btnMyTickets = (Button) findViewById(R.id.btnCodeMyTickets);
		btnMyTickets.setOnClickListener(this);
		
		txtMessage = (TextView) findViewById(R.id.textViewMessage);

		// A missing extra gives 0, which selects createForProduct in the task.
		promoType = getIntent().getIntExtra("promoType", 0);
		
		coupon = new Coupon();
		coupon.setPartner(getIntent().getStringExtra("partner"));
		coupon.setProductId(getIntent().getStringExtra("productId"));
		coupon.setUser(User.getInstanceOf());
		coupon.setType(promoType);

		// Type 2 sends only a code; types 3, 6 and 0 send only a quantity, defaulting to 0. Any
		// other type sends neither.
		if (promoType == PromoType.LUBRIFICANTES) {
			coupon.setCode(getIntent().getStringExtra("enterCode"));
		} else if (promoType == PromoType.DEBITO_KM
				|| promoType == PromoType.SORTEIO
				|| promoType == 0) {
			coupon.setQuantity(getIntent().getIntExtra("quantity", 0));
		}
		
		myTask = new GenerateCodeTask();
		myTask.execute();
		
		// The screen stays hidden until a successful reply. On failure the activity finishes
		// without ever becoming visible.
		setVisible(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCodeOk:
			finish();			
			break;
		case R.id.btnCodeMyTickets:
			Intent intent = new Intent(this, PartnersList.class);
			startActivity(intent);
			finish();
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// A cancelled AsyncTask skips onPostExecute, so no UI is touched after destruction; its
		// progress dialog is dismissed here instead.
		if(myTask != null) {
			myTask.cancel(true);
			myTask.dialog.dismiss();
		}
		super.onDestroy();
	}
	
	private class GenerateCodeTask extends AsyncTask<Void, Void, CouponTransaction> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			// The dialog can be cancelled. Cancelling aborts the request and closes the activity.
			dialog = ProgressDialog.show(GenerateCode.this, null,
					getString(R.string.wait), true, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							cancel(true);
							finish();
						}
					});
		}
		
		@Override
		protected CouponTransaction doInBackground(Void... params) {
			return coupon.getType() == 0 ? coupon
					.createForProduct(getApplicationContext()) : coupon
					.createForSale(getApplicationContext());
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(CouponTransaction transaction) {
			// The dialog may already be gone if it was cancelled or the window was detached.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			/**
			 * Uma vez finalizada a requisição, verificamos se houve
			 * sucesso.
			 * Em caso de sucesso a mensagem retornada é apresentada e o
			 * botão de meus cupons é exibido conforme o tipo de promoção
			 * ou a indicação retornada.
			 * Caso tenha ocorrido algum erro este é informado através
			 * de uma mensagem e a atividade é finalizada.
			 */
			if (transaction.isSuccess()) {
				// Flags the shared user so its data is reloaded after the purchase.
				User.getInstanceOf().setToBeUpdated(true);
				GenerateCode.this.setVisible(true);
				
				SharedPreferences prefs = getApplicationContext()
					.getSharedPreferences(Util.PREFERENCES, Activity.MODE_PRIVATE);
				SharedPreferences.Editor prefEditor = prefs.edit();
				// The timestamp is written only on success, under the LastAskPassword key in
				// KmvPrefs.
				prefEditor.putLong("LastAskPassword", System.currentTimeMillis());
				prefEditor.commit();
				
				// The reply must carry at least two messages: index 0 is the text shown, and index
				// 1 is "1" when the My Tickets button should appear.
				txtMessage.setText(transaction.getMessages().get(0));
				
				boolean showMyTickets = false;
				if (transaction.getMessages().get(1).compareToIgnoreCase("1") == 0) {
					showMyTickets = true;
				}
				// Type 0 always shows the button, whatever the returned flag says.
				if(promoType == 0) {
					btnMyTickets.setVisibility(View.VISIBLE);
				}
				else if(showMyTickets) {
					btnMyTickets.setVisibility(View.VISIBLE);
				}
				else {
					btnMyTickets.setVisibility(View.GONE);
				}
			} else {
				if (transaction.getErrors() != null) {
					String error = null;
					// Only the first error is shown; the loop exits after one element. An empty
					// collection leaves the toast text null.
					Iterator<String> iter = transaction.getErrors().iterator();
					while (iter.hasNext()) {
						error = iter.next();
						break;
					}
					Toast.makeText(getApplicationContext(), error,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.network_error_try_again),
							Toast.LENGTH_SHORT).show();
				}
				finish();
			}
		}
	}
}
