/*
 * This is the last step of choosing a favorite station. It builds a Station from the state, city,
 * neighborhood and station-name extras and loads the matching stations on a background thread. The
 * stations go into a spinner through FavoriteStationAdapter, and one is preselected by name. Next
 * copies the name and id of the selected station into that Station and stores it as the user's
 * preferred station. It then finishes with result 123. If the load fails, a toast is shown and the
 * activity closes without setting a result.
 */
package com.galvovio.kmv.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.galvovio.kmv.R;
import com.galvovio.kmv.ws.Station;
import com.galvovio.kmv.ws.User;

import java.util.ArrayList;

public class FavoriteStation extends Activity implements View.OnClickListener {
	
	private Spinner spnStation;
	private Button btnNext;
	private Station station;
	private ArrayList<Station> stations;
	private FavoriteStationAdapter adpStation;
	
	@Override
	protected void onStart()
	{
	    super.onStart();
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	    FlurryAgent.onEvent("Posto favorito: seleção de posto.");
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
		setContentView(R.layout.favorite_station);
		
		// The background load reads this object, so the extras must be copied in before the task
		// starts.
		station = new Station();
		station.setState(getIntent().getStringExtra("state"));
		station.setCity(getIntent().getStringExtra("city"));
		station.setNeighborhood(getIntent().getStringExtra("neighborhood"));
		station.setName(getIntent().getStringExtra("station"));
		
		this.spnStation = (Spinner) findViewById(R.id.spnEditUserStation);
		
		new LoadStationsTask().execute();
		
		this.btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(this);
	}
	
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNext:
            	// The selected item comes from FavoriteStationAdapter.getItem, so it is a Station.
            	Station st = (Station) spnStation.getSelectedItem();
                station.setName(st.getName());
                station.setId(st.getId());
                User.getInstanceOf().setPrefferedStation(station);
                // FavoriteStationCity checks for 123 in onActivityResult. When it sees it, it
                // updates the preferred station's city and finishes with the same code.
                this.setResult(123);
                this.finish();
                break;
        }
    }
    
    public Station getStation() {
		return station;
	}

	public void setStation(Station station) {
		this.station = station;
	}

	public ArrayList<Station> getStations() {
		return stations;
	}

	public void setStations(ArrayList<Station> stations) {
		this.stations = stations;
	}	
	
	
	/////////////////////////////////////////////////////////////////
	// async workers
	/////////////////////////////////////////////////////////////////
	
	private class LoadStationsTask extends AsyncTask<Void, Void, ArrayList<Station>> {
		private ProgressDialog dialog;
		
		public LoadStationsTask() {
			super();
			// Created in the constructor so that onPreExecute only has to set the text and show
			// it.
			this.dialog = new ProgressDialog(FavoriteStation.this);
		}
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.wait));
			dialog.show();
		}
		
		@Override
		protected ArrayList<Station> doInBackground(Void... params) {
			// Runs off the main thread and uses the state, city, neighborhood and name set in
			// onCreate.
			return station.getStations();
		}
		
		@Override
		protected void onPostExecute(ArrayList<Station> stations) {
			if (dialog.isShowing()) dialog.dismiss();
			
			if (stations != null) {
				setStations(stations);
				
				adpStation = new FavoriteStationAdapter(FavoriteStation.this, stations);
				spnStation.setAdapter(adpStation);
				
				// With no current name, the first station is preselected. Otherwise the station
				// with the same name is preselected, the name being what the extras carry. If no
				// name matches, the spinner keeps its default selection.
				if ((getStation().getName() == null) || (getStation().getName().length() == 0))
				{
					spnStation.setSelection(0);
				}
				else
				{
					for (int i = 0; i < stations.size(); ++i)
					{
						Station st = stations.get(i);
						if (getStation().getName().equals(st.getName()))
						{
							spnStation.setSelection(i);
							break;
						}
					}
				}
				spnStation.forceLayout();
			}
			else {
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.station_info_retrieval_failed),
						Toast.LENGTH_SHORT).show();
				// No result was set, so the caller gets the default cancelled result and does not
				// treat the choice as done.
				finish();
			}
		}
	}

}
