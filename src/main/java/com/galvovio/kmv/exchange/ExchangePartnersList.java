/*
 * Loads the exchange product catalogue in the background and lists the distinct partners found in
 * it. The loaded list is kept in the shared Product.getProducts() store, which ExchangeKm and
 * ExchangeKmItem read. It is handed back across configuration changes, so a rotation reuses it
 * instead of loading again. Tapping a partner opens its single product directly, or otherwise the
 * product list for that partner.
 */
package com.galvovio.kmv.exchange;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.galvovio.kmv.R;
import com.galvovio.kmv.ws.Product;

import java.util.ArrayList;

public class ExchangePartnersList extends ListActivity {
	private TextView txtTitle;
	private ExchangePartnersListAdapter adapter;
	
	private LoadProductsTask myTask;
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("Troque seus Km: lista de parceiros.");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		setContentView(R.layout.partners_main);
        
		txtTitle = (TextView)findViewById(R.id.textViewTitle);
		txtTitle.setText(getString(R.string.exchange_km));
	
        adapter = null;
        
        // Non-null only after a configuration change, when it is the list returned by
        // onRetainNonConfigurationInstance; myTask then stays null.
        Object data = getLastNonConfigurationInstance();
        
        if (data == null) {
			myTask = new LoadProductsTask();
			myTask.execute();
        } else {
			@SuppressWarnings("unchecked")
			ArrayList<Product> storedProducts = (ArrayList<Product>) data;
        	
			adapter = new ExchangePartnersListAdapter(getApplicationContext(), storedProducts);
			getListView().setAdapter(adapter);
			// The shared store is restored as well, because the other exchange screens read
			// products from it rather than from this adapter.
			Product.setProducts(storedProducts);
        }
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int partnerProductsQuantity = 0;
		
		String item = (String) adapter.getItem(position);
		
		// Each match overwrites the shared product, so afterwards it holds the last match; with
		// exactly one match that is the partner's only product.
		for (Product prod : Product.getProducts()) {
			if (prod.getPartner().getTitle().compareToIgnoreCase(item) == 0) {
				partnerProductsQuantity++;
				
				Product.setInstanceOf(prod);
			}
		}

		Intent intent;
				
		// Zero matches and several matches both open ExchangeKm, which filters by the same
		// case-insensitive title.
		if (partnerProductsQuantity == 1) {
			intent = new Intent(this, ExchangeKmItem.class);
		}
		else {
			intent = new Intent(this, ExchangeKm.class);
			intent.putExtra("partnerName", item);
		}
		
		startActivity(intent);
	}

	
	@Override
	public Object onRetainNonConfigurationInstance() {
		return Product.getProducts();
	}
	
	@Override
	protected void onDestroy() {
		// myTask stays null when the products came from a retained instance. A cancelled task
		// never reaches onPostExecute, so its progress dialog is dismissed here.
		if (myTask != null) {
			myTask.cancel(true);
			myTask.dialog.dismiss();
		}
		
		super.onDestroy();
	}
	
	private class LoadProductsTask extends AsyncTask<Void, Void, ArrayList<Product>> {
		private ProgressDialog dialog;

		protected void onPreExecute() {
			// Indeterminate and cancelable; cancelling stops the task and closes the screen, so
			// the user does not stay on an empty list.
			dialog = ProgressDialog.show(ExchangePartnersList.this, null, getString(R.string.wait), true, true, 
					new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					LoadProductsTask.this.cancel(true);

					finish();
				}
			});
		}
		
		@Override
		protected ArrayList<Product> doInBackground(Void... params) {
    		// Runs off the main thread; onPostExecute treats a null result as a network error.
    		return Product.loadExchange(ExchangePartnersList.this.getApplicationContext());
		}

		protected void onPostExecute(ArrayList<Product> retrievedProducts) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			
			// On failure a toast is shown and the screen closes, since there is nothing to list.
			if (retrievedProducts != null) {
				adapter = new ExchangePartnersListAdapter(getApplicationContext(), retrievedProducts);
				getListView().setAdapter(adapter);
				Product.setProducts(retrievedProducts);
			}
			else {
				Toast.makeText(ExchangePartnersList.this, getString(R.string.network_error_try_again), Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
}
