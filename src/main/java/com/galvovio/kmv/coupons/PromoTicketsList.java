/*
 * Lists the user's promotion coupons. On first creation LoadPromoTicketsTask fetches them in the
 * background behind a cancelable progress dialog and installs a PromoTicketsListAdapter. After a
 * configuration change the adapter handed over by onRetainNonConfigurationInstance is reused, so
 * no new fetch starts.
 */
package com.galvovio.kmv.coupons;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.galvovio.kmv.R;
import com.galvovio.kmv.ws.PromoTicket;

import java.util.ArrayList;

public class PromoTicketsList extends ListActivity {

	private PromoTicketsListAdapter adapter;
	private LoadPromoTicketsTask myTask;
	
	@Override
    protected void onStart()
    {
       super.onStart();
       FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
       FlurryAgent.onEvent("Meus cupons: lista de cupons de promoções.");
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

        adapter = null;
        
        // Non-null only after a configuration change, when it holds the previous instance's
        // adapter.
        Object data = getLastNonConfigurationInstance();
        if (data == null)
        {
        	myTask = new LoadPromoTicketsTask();
        	myTask.execute();
        } else {
        	adapter = (PromoTicketsListAdapter)data;
        	getListView().setAdapter(adapter);
        }
    }
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// This is still null while the load is running, so a recreation before the load finishes
		// starts a new load.
		return adapter;
	}
	
	@Override
	protected void onDestroy()
	{
		// Cancels a pending load so its result is not delivered to a destroyed activity, and
		// dismisses its progress dialog, which onPostExecute then never does.
		if (myTask != null) {
			myTask.cancel(true);
			myTask.dialog.dismiss();
		}
		
		super.onDestroy();
	}
	
	private class LoadPromoTicketsTask extends AsyncTask<Void, Void, ArrayList<PromoTicket>>
	{
		
		/**
		 * Created in onPreExecute; dismissed in onPostExecute or, if the activity goes away first,
		 * in onDestroy.
		 */
		ProgressDialog dialog;
		
		@Override
	    protected void onPreExecute()
		{
			// Backing out of the dialog cancels the fetch and closes the activity.
			dialog = ProgressDialog.show(PromoTicketsList.this, null, getString(R.string.wait),
					true, true, new DialogInterface.OnCancelListener() {
			        public void onCancel(DialogInterface dialog) {
			        	LoadPromoTicketsTask.this.cancel(true);
			        	finish();
			        }
			    });
			
	    }

		@Override
		protected ArrayList<PromoTicket> doInBackground(Void... params) {
			return PromoTicket.loadPromoTickets(getApplicationContext());
		}
		
		@Override
	    protected void onPostExecute(ArrayList<PromoTicket> myPromoTickets)
		{
			if (dialog.isShowing())
				dialog.dismiss();
	    	
	    	// A null result is treated as a network failure and shown as a toast; no adapter is
	    	// set, so the list stays empty.
	    	if(myPromoTickets != null) {
	    		adapter = new PromoTicketsListAdapter(getApplicationContext(), myPromoTickets);
	    		getListView().setAdapter(adapter);
	    	}else {
	    		Toast.makeText(getApplicationContext(), getString(R.string.network_error_try_again), Toast.LENGTH_SHORT).show();
	    	}
		}		
	}	
}
