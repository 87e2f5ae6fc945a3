/*
 * Shows the distinct coupon partners and opens TicketsList for the one tapped. On first creation
 * LoadCouponsTask fetches coupons in the background behind a cancelable progress dialog. On
 * success the list goes both to the adapter and to Coupon.setCoupons, which is where TicketsList
 * reads it back. After a configuration change the list returned by
 * onRetainNonConfigurationInstance is reused, so no new load starts.
 */
package com.galvovio.kmv.coupons;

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
import com.galvovio.kmv.ws.Coupon;
import com.galvovio.kmv.ws.CouponListTransaction;

import java.util.ArrayList;

public class PartnersList extends ListActivity {
	
	private PartnersListAdapter adapter;
	private TextView txtTitle;
	private LoadCouponsTask myTask;
	
	@Override
    protected void onStart()
    {
       super.onStart();
       FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
       FlurryAgent.onEvent("Troque seus Km: lista de parceiros.");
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
        setContentView(R.layout.partners_main);

        txtTitle = (TextView) findViewById(R.id.textViewTitle);
        txtTitle.setText(getString(R.string.coupons));
        
        adapter = null;
        
        // Non-null only when the activity is recreated after a configuration change; it then holds
        // the coupon list from onRetainNonConfigurationInstance.
        Object data = getLastNonConfigurationInstance();
        if (data == null)
        {
        	myTask = new LoadCouponsTask();
        	myTask.execute();
        } else {
        	ArrayList<Coupon> storedCoupons = (ArrayList<Coupon>)data;
        	adapter = new PartnersListAdapter(getApplicationContext(), storedCoupons);
        	getListView().setAdapter(adapter);
        	// Coupon's list is set again so TicketsList finds the same coupons after recreation.
        	Coupon.setCoupons(storedCoupons);
        }
    }
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
    {
		// The adapter's items are partner name strings, so a name, not a Coupon, is passed to
		// TicketsList.
		String item = (String) adapter.getItem(position);
		
        Intent intent = new Intent(PartnersList.this, TicketsList.class);
        intent.putExtra("partnerName", item);

        startActivity(intent);
    }
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Hands the coupon list last stored in Coupon to the next instance, which reuses it
		// instead of loading again.
		return Coupon.getCoupons();
	}
	
	@Override
	protected void onDestroy()
	{
		// Cancelling the load keeps onPostExecute from running against a destroyed activity, so
		// its progress dialog is dismissed here.
		if (myTask != null) {
			myTask.cancel(true);
			myTask.dialog.dismiss();
		}
		
		super.onDestroy();
	}
	
	private class LoadCouponsTask extends AsyncTask<Void, Void, CouponListTransaction>
	{
		/**
		 * Created in onPreExecute; dismissed either in onPostExecute or, if the activity is
		 * destroyed first, in onDestroy.
		 */
		ProgressDialog dialog;
		
		@Override
	    protected void onPreExecute()
		{
			// Indeterminate and cancelable: backing out of the dialog cancels the load and closes
			// the activity.
			dialog = ProgressDialog.show(PartnersList.this, null, getString(R.string.wait),
					true, true, new DialogInterface.OnCancelListener() {
			        public void onCancel(DialogInterface dialog) {
			        	LoadCouponsTask.this.cancel(true);
			        	finish();
			        }
			    }); 
	    }

		@Override
		protected CouponListTransaction doInBackground(Void... arg0) {
			return Coupon.load(getApplicationContext());
		}
		
		@Override
	    protected void onPostExecute(CouponListTransaction myCoupons)
		{
			if (dialog.isShowing())
				dialog.dismiss();
			
			// A null coupon list marks failure. The errors are joined with single spaces, so ["a",
			// "b"] gives "a b", and shown as a short toast while the list is left untouched.
			if (myCoupons.getCoupons() == null)
			{
	        	String msg = null;
	        	
	        	for (String err : myCoupons.getErrors())
	        	{
	        		if (msg != null)
	        			msg += " " + err;
	        		else
	        			msg = err;
	        	}
	        	
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				return;
			}
			
			adapter = new PartnersListAdapter(getApplicationContext(), myCoupons.getCoupons());
	    	getListView().setAdapter(adapter);
	    	Coupon.setCoupons(myCoupons.getCoupons());
		}
	}
}
