/*
 * This is the city step of choosing a favorite station. It copies the state, city, neighborhood
 * and station extras into a Station and loads that state's cities on a background thread into a
 * spinner, preselecting the incoming city. Next opens FavoriteStationNeighborhood with the chosen
 * city. When that screen returns 123, it writes the chosen city into the user's preferred station,
 * passes 123 back and finishes. If the load fails or the wait dialog is cancelled, the activity
 * closes.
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

public class FavoriteStationCity extends Activity implements View.OnClickListener {
	
	private Spinner spnCity;
	private Button btnNext;
	/**
	 * The same list object backs the spinner. Each load clears and refills it.
	 */
	private ArrayList<CharSequence> arlCities = new ArrayList<CharSequence>();
	private Station station;
	private ArrayAdapter<CharSequence> adpCity;
	
	@Override
	protected void onStart()
	{
	    super.onStart();
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	    FlurryAgent.onEvent("Posto favorito: seleção de cidade.");
	}
	@Override
	protected void onStop()
	{
	   super.onStop();
	   FlurryAgent.onEndSession(this);
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorite_station_city);
		
		station = new Station();
		station.setState(getIntent().getStringExtra("state"));
		station.setCity(getIntent().getStringExtra("city"));
		station.setNeighborhood(getIntent().getStringExtra("neighborhood"));
		station.setName(getIntent().getStringExtra("station"));
		
		this.spnCity = (Spinner) findViewById(R.id.spnEditUserCity);
		
		new LoadCitiesTask().execute();
		
		this.btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(this);
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNext:
            	Intent intent = new Intent(this, FavoriteStationNeighborhood.class);
				intent.putExtra("state", getStation().getState());
				// The spinner holds plain strings, so the text of the selected entry is the city
				// name.
				intent.putExtra("city", spnCity.getSelectedItem().toString());
				intent.putExtra("neighborhood", getStation().getNeighborhood());
				intent.putExtra("station", getStation().getName());
				// The request code is not checked on return; only the result code is.
				startActivityForResult(intent, 0);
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 123 is the code FavoriteStation sets after it saves the preferred station. Any other
		// result leaves this screen open for another choice.
		if (resultCode == 123)
		{
	        // This assumes a preferred station has already been stored. The city is taken from the
	        // spinner again, so it is the one that was sent to the next screen.
	        User.getInstanceOf().getPrefferedStation().setCity(spnCity.getSelectedItem().toString());
			this.setResult(123);
	        this.finish();
		}
	}
	
	
	/////////////////////////////////////////////////////////////////
	// async workers
	/////////////////////////////////////////////////////////////////
	
	private class LoadCitiesTask extends AsyncTask<Void, Void, ArrayList<String>> {
		private ProgressDialog dialog;
		
		public LoadCitiesTask() {
			super();
			// This dialog is replaced in onPreExecute by one that can be cancelled.
			this.dialog = new ProgressDialog(FavoriteStationCity.this);
		}
		
		@Override
		protected void onPreExecute() {
			// Cancelling the wait cancels the task and closes the activity, so onPostExecute does
			// not run.
			dialog = ProgressDialog.show(FavoriteStationCity.this, null, getString(R.string.wait), true, true, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
					finish();
				}
			});
		}
		
		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			// Runs off the main thread and uses the state set from the extras in onCreate.
			return station.getCities();
		}
		
		@Override
		protected void onPostExecute(ArrayList<String> cities) {
			if (dialog.isShowing()) dialog.dismiss();
			
			if (cities != null) {
				arlCities.clear();
				arlCities.addAll(cities);
				
				adpCity = new ArrayAdapter<CharSequence>(FavoriteStationCity.this, android.R.layout.simple_spinner_item, arlCities);
				adpCity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spnCity.setAdapter(adpCity);
				
				if ((getStation().getCity() == null) || (getStation().getCity().length() == 0))
				{
					// With no incoming city, the first city is preselected.
					spnCity.setSelection(0);
				}
				else
				{
					// The incoming city is matched by exact string equality with the loaded
					// entries; the first one is selected when it is absent.
					spnCity.setSelection(Math.max(0, arlCities.indexOf(getStation().getCity())));
				}
				spnCity.forceLayout();
			}
			else {
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.station_info_retrieval_failed),
						Toast.LENGTH_SHORT).show();
				// No result was set, so the caller gets the default cancelled result.
				finish();
			}
		}
	}
}
