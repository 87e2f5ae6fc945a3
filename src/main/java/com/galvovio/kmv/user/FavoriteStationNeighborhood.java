/*
 * Lets the user pick a neighborhood while choosing a favorite station. onCreate copies the state,
 * city, neighborhood and station name from the starting intent into a new Station.
 * LoadNeighborhoodsTask then fetches the neighborhood list on a worker thread behind a cancelable
 * progress dialog, fills the spinner and preselects the neighborhood that was passed in. Next
 * opens FavoriteStation with the chosen neighborhood. If that screen returns result code 123, the
 * choice is stored in the user's preferred station and 123 is passed back before this screen
 * finishes.
 */
package com.galvovio.kmv.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.galvovio.kmv.R;
import com.galvovio.kmv.ws.Station;
import com.galvovio.kmv.ws.User;

import java.util.ArrayList;

public class FavoriteStationNeighborhood extends Activity implements View.OnClickListener {
    
    private Button btnNext;
    private Spinner spnNeighborhood;
    /**
     * Backing list of the spinner adapter. It is cleared and refilled in place, and the adapter is
     * built over it afterwards in onPostExecute, so the adapter sees the loaded entries.
     */
    private ArrayList<CharSequence> arlNeighborhoods = new ArrayList<CharSequence>();
    private ArrayAdapter<CharSequence> adpNeighborhood;
    private Station station;
        
    @Override
    protected void onStart() {
    	super.onStart();
    	
		// Flurry Agent
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    	FlurryAgent.onEvent("Posto favorito: sele\u00e7\u00e3o de bairro.");
    }
    
    @Override
	protected void onStop() {
    	super.onStop();
    	
    	// Flurry Agent
    	FlurryAgent.onEndSession(this);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set main view
        setContentView(R.layout.favorite_station_neighborhood);
        
        // Initialize empty station object
        this.setStation(new Station());

        // set passed location as filter
    	this.getStation().setState(this.getIntent().getStringExtra("state"));
    	// getStringExtra gives null for an extra that was not passed, so any of these fields may
    	// be null. The neighborhood is tested for null or empty before it is preselected.
    	this.getStation().setCity(this.getIntent().getStringExtra("city"));
    	this.getStation().setNeighborhood(this.getIntent().getStringExtra("neighborhood"));
    	this.getStation().setName(this.getIntent().getStringExtra("station"));
                
        // Get user interface objects
        spnNeighborhood = (Spinner) findViewById(R.id.spnEditUserNeighborhood);
        
        // Load data
        new LoadNeighborhoodsTask().execute();
		
        // Initialize listeners and buttons states
    	btnNext = (Button) findViewById(R.id.btnNext);
    	btnNext.setOnClickListener(this);
    }

		
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case(R.id.btnNext):
			// Move on to the station selection with the chosen neighborhood
			Intent intent = new Intent(this, FavoriteStation.class);
			intent.putExtra("state", this.getStation().getState());
			intent.putExtra("city", this.getStation().getCity());
			// Only the neighborhood comes from this screen's spinner; state, city and station name
			// are passed on as they arrived.
			intent.putExtra("neighborhood", spnNeighborhood.getSelectedItem().toString());
			intent.putExtra("station", this.getStation().getName());
			// Request code 0 is not checked on return, because onActivityResult looks only at the
			// result code.
			this.startActivityForResult(intent, 0);
			break;
	    }
	}

	
        
    public Station getStation() {
		return station;
	}


	public void setStation(Station station) {
		this.station = station;
	}


	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// Finish activity stack
    	finishFromChild(this);
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	// Only result code 123 from the next screen is acted on. The selected neighborhood is
    	// written to the user's preferred station, and 123 is handed to this screen's own caller,
    	// so each screen that handles 123 this way closes in turn.
    	if (resultCode == 123) {
    		User.getInstanceOf().getPrefferedStation().setNeighborhood(spnNeighborhood.getSelectedItem().toString());
    		this.setResult(123);
    		this.finish();
    	}
    }
    
    private class LoadNeighborhoodsTask extends AsyncTask<Void, Void, ArrayList<String>> {
    	/**
    	 * Placeholder that onPreExecute replaces with the shown dialog before doInBackground runs,
    	 * so onPostExecute always has a dialog to check.
    	 */
    	ProgressDialog dialog = new ProgressDialog(FavoriteStationNeighborhood.this);

    	protected void onPreExecute() {
    		// The dialog is indeterminate and cancelable. Backing out cancels the task, which then
    		// skips onPostExecute, and it also closes the activity.
    		dialog = ProgressDialog.show(FavoriteStationNeighborhood.this, null, getString(R.string.wait), true, true, new DialogInterface.OnCancelListener() {
    			public void onCancel(DialogInterface dialog) {
    				cancel(true);
    				finish();
    			}
    		});
    	}

    	@Override
    	protected ArrayList<String> doInBackground(Void... params) {
    		// Runs on a worker thread and queries the station that holds the location fields
    		// copied from the intent in onCreate.
    		return FavoriteStationNeighborhood.this.getStation().getNeighborhoods();
    	}

    	@Override
    	protected void onPostExecute(ArrayList<String> neighborhoods) {
    		if (dialog.isShowing()) {
    			dialog.dismiss();
    		}
    		
    		// A null list is the failure case: it shows a toast and closes the screen rather than
    		// leaving the spinner empty.
    		if (neighborhoods != null) {
    			// clear previous neighborhoods list
    			arlNeighborhoods.clear();
    			arlNeighborhoods.addAll(neighborhoods);
    			
    	        // Populate neighborhood list
    			adpNeighborhood = new ArrayAdapter<CharSequence>(FavoriteStationNeighborhood.this, android.R.layout.simple_spinner_item, arlNeighborhoods);
    			adpNeighborhood.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    			spnNeighborhood.setAdapter(adpNeighborhood);
    			
    			// If user station is already set, get his current neighborhood
    			if (FavoriteStationNeighborhood.this.getStation().getNeighborhood() == null || FavoriteStationNeighborhood.this.getStation().getNeighborhood().length() == 0) {
        			// With no stored neighborhood, either null or empty, the first entry is
        			// selected.
        			spnNeighborhood.setSelection(0);    				
    			} else {
        			// Preselects the stored neighborhood by its position in the loaded list,
        			// matched with equals against the list entries; the first one when it is absent.
        			spnNeighborhood.setSelection(Math.max(0, arlNeighborhoods.indexOf(FavoriteStationNeighborhood.this.getStation().getNeighborhood())));
    			}

    	        // Repaint spinner programmatically
    			spnNeighborhood.forceLayout();
    		} else {
    			// Show error
    			Toast.makeText(getApplicationContext(), getString(R.string.station_info_retrieval_failed), Toast.LENGTH_SHORT).show();
    			// Close activity so that user don't see empty fields
    			FavoriteStationNeighborhood.this.finish();
    		}
    	}
    }

}
