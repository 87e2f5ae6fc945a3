/*
 * Lets the user pick a state while choosing a favorite station. onCreate copies the state, city,
 * neighborhood and station name from the starting intent into a new Station. LoadStatesTask then
 * fetches the states on a worker thread behind a cancelable progress dialog, fills the spinner and
 * preselects the state that was passed in. Next opens FavoriteStationCity with the chosen state
 * and the other fields unchanged. If that screen returns result code 123, the chosen state is
 * stored in the user's preferred station and 123 is passed back before this screen finishes.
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

public class FavoriteStationState extends Activity implements View.OnClickListener {
    
    private Button btnNext;
    private Spinner spnState;
    /**
     * Backing list of the spinner adapter. It is cleared and refilled in place before the adapter
     * is built over it in onPostExecute.
     */
    private ArrayList<CharSequence> arlStates = new ArrayList<CharSequence>();
    private ArrayAdapter<CharSequence> adpState;
    private Station station;
        
    @Override
    protected void onStart() {
    	super.onStart();
    	
		// Flurry Agent
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    	FlurryAgent.onEvent("Posto favorito: sele\u00e7\u00e3o de estado.");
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
        setContentView(R.layout.favorite_station_state);
        
        // Initialize empty station object
        this.setStation(new Station());

        // set passed location as filter
    	this.getStation().setState(this.getIntent().getStringExtra("state"));
    	// getStringExtra gives null for an extra that was not passed, so these fields may be null.
    	// The state is tested for null or empty before it is preselected.
    	this.getStation().setCity(this.getIntent().getStringExtra("city"));
    	this.getStation().setNeighborhood(this.getIntent().getStringExtra("neighborhood"));
    	this.getStation().setName(this.getIntent().getStringExtra("station"));
                
        // Get user interface objects
        spnState = (Spinner) findViewById(R.id.spnEditUserState);
        
        // Load data
        new LoadStatesTask().execute();
		
        // Initialize listeners and buttons states
    	btnNext = (Button) findViewById(R.id.btnNext);
    	btnNext.setOnClickListener(this);
    }

		
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case(R.id.btnNext):
			// Move on to the city selection with the chosen state
			Intent intent = new Intent(this, FavoriteStationCity.class);
			// Only the state comes from the spinner; city, neighborhood and station name are
			// forwarded as they arrived.
			intent.putExtra("state", spnState.getSelectedItem().toString());
			intent.putExtra("city", this.getStation().getCity());
			intent.putExtra("neighborhood", this.getStation().getNeighborhood());
			intent.putExtra("station", this.getStation().getName());
			// Request code 0 is never read back, because onActivityResult checks only the result
			// code.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	// Only result code 123 is acted on. The selected state goes into the user's preferred
    	// station, and 123 is returned to this screen's caller, so the screens that handle 123
    	// this way close one after another.
    	if (resultCode == 123) {
    		User.getInstanceOf().getPrefferedStation().setState(spnState.getSelectedItem().toString());
    		this.setResult(123);
    		this.finish();
    	}
    }
    
    private class LoadStatesTask extends AsyncTask<Void, Void, ArrayList<String>> {
    	/**
    	 * Placeholder that onPreExecute replaces with the shown dialog before the background work
    	 * starts.
    	 */
    	ProgressDialog dialog = new ProgressDialog(FavoriteStationState.this);

    	protected void onPreExecute() {
    		// Backing out of the dialog cancels the task, so onPostExecute is skipped, and it also
    		// finishes the activity.
    		dialog = ProgressDialog.show(FavoriteStationState.this, null, getString(R.string.wait), true, true, new DialogInterface.OnCancelListener() {
    			public void onCancel(DialogInterface dialog) {
    				cancel(true);
    				finish();
    			}
    		});
    	}

    	@Override
    	protected ArrayList<String> doInBackground(Void... params) {
    		// Runs on a worker thread and returns the station's states list. A null result marks a
    		// failed load.
    		return FavoriteStationState.this.getStation().getStates();
    	}

    	@Override
    	protected void onPostExecute(ArrayList<String> states) {
    		if (dialog.isShowing()) {
    			dialog.dismiss();
    		}
    		
    		// A null list shows a toast and closes the screen instead of leaving the spinner
    		// empty.
    		if (states != null) {
    			// clear previous states list
    			arlStates.clear();
    			arlStates.addAll(states);
    			
    	        // Populate state list
    			adpState = new ArrayAdapter<CharSequence>(FavoriteStationState.this, android.R.layout.simple_spinner_item, arlStates);
    			adpState.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    			spnState.setAdapter(adpState);
    			
    			// If user station is already set, get his current state
    			if (FavoriteStationState.this.getStation().getState() == null || FavoriteStationState.this.getStation().getState().length() == 0) {
        			// With no stored state, either null or empty, the first entry is selected.
        			spnState.setSelection(0);    				
    			} else {
        			spnState.setSelection(arlStates.indexOf(FavoriteStationState.this.getStation().getState()));
    			}

    	        // Repaint spinner programmatically
    			spnState.forceLayout();
    		} else {
    			// Show error
    			Toast.makeText(getApplicationContext(), getString(R.string.station_info_retrieval_failed), Toast.LENGTH_SHORT).show();
    			// Close activity so that user don't see empty fields
    			FavoriteStationState.this.finish();
    		}
    	}
    }

}
