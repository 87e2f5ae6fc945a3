/*
 * Lists the coupons of one partner, named by the "partnerName" extra, and opens GeneratedCode with
 * the tapped coupon's code. It fetches nothing itself; it filters the list that PartnersList
 * stored through Coupon.setCoupons.
 */
package com.galvovio.kmv.coupons;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.galvovio.kmv.R;
import com.galvovio.kmv.sales.GeneratedCode;
import com.galvovio.kmv.ws.Coupon;

import java.util.ArrayList;

public class TicketsList extends ListActivity {

	private TicketsListAdapter adapter;
	
	@Override
    protected void onStart()
    {
       super.onStart();
       FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
       FlurryAgent.onEvent("Meus cupons: lista de cupons de parceiros.");
    }
    
	@Override
    protected void onStop()
    {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.tickets_main);

        String partnerName = getIntent().getStringExtra("partnerName");
        TextView txtTitle = (TextView) findViewById(R.id.textViewAppName);
        txtTitle.setText(partnerName);
        
        ArrayList<Coupon> myCoupons = new ArrayList<Coupon>();
        if (Coupon.getCoupons().size() > 0)
        {
        	for (Coupon cp : Coupon.getCoupons())
    		{
        		// Partner names match ignoring case, so "Shop" and "SHOP" select the same coupons.
        		if (cp.getPartner().compareToIgnoreCase(partnerName) == 0)
        		{
        			try 
        			{
						// If cloning fails the activity is asked to finish, but the loop and
						// adapter setup still run, since finish only schedules the close.
						myCoupons.add((Coupon)cp.clone());
					} catch (CloneNotSupportedException e) 
					{
						finish();
					}
        		}
    		}
        }
        
        adapter = new TicketsListAdapter(getApplicationContext(), myCoupons);
    	getListView().setAdapter(adapter);
    }
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
    {
        
        // Items are Coupon objects from the filtered list; only their code is passed on.
        Coupon item = (Coupon) adapter.getItem(position);
        
        Intent intent = new Intent(TicketsList.this, GeneratedCode.class);
        intent.putExtra("code", item.getCode());

        startActivity(intent);
    }
}
