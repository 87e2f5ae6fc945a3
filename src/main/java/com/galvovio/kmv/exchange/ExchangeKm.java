/*
 * Lists the products of one partner, whose name arrives in the "partnerName" intent extra and also
 * becomes the screen title. It picks those products out of the shared Product.getProducts() list
 * that ExchangePartnersList loaded. A tap stores the chosen product with Product.setInstanceOf
 * before opening ExchangeKmItem, which reads it back, and Flurry sessions open in onStart and
 * close in onStop.
 */
package com.galvovio.kmv.exchange;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.galvovio.kmv.R;
import com.galvovio.kmv.ws.Product;

import java.util.ArrayList;

public class ExchangeKm extends ListActivity {
	private ExchangeAdapter adapter;
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("Troque seus Km: lista de produtos de parceiro.");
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
		setContentView(R.layout.exchange_main);
		
		String partnerName = getIntent().getStringExtra("partnerName");		
		
		TextView txtTitle = (TextView)findViewById(R.id.textViewAppName);
		txtTitle.setText(partnerName);
		
		ArrayList<Product> prods = new ArrayList<Product>();
        if (Product.getProducts().size() > 0) {
        	for (Product product : Product.getProducts()) {
        		// Titles are compared ignoring case, so "Shell" and "SHELL" select the same
        		// products, and matches keep the order of the shared list.
        		if (product.getPartner().getTitle().compareToIgnoreCase(partnerName) == 0) {
        			prods.add(product);
        		}
        	}
        }
        
		adapter = new ExchangeAdapter(getApplicationContext(), prods);
		getListView().setAdapter(adapter);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Must run before startActivity, because ExchangeKmItem reads Product.getInstanceOf() in
		// its onCreate.
		Product.setInstanceOf((Product) adapter.getItem(position));
		
		Intent intent = new Intent(this, ExchangeKmItem.class);
		startActivity(intent);
	}
}
