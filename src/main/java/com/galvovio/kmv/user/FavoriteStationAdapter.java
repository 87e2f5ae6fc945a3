/*
 * Spinner adapter that shows each Station as its name plus an address line. The address has the
 * street number added when there is one.
 */
package com.galvovio.kmv.user;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.galvovio.kmv.R;
import com.galvovio.kmv.ws.Station;

import java.util.ArrayList;

public class FavoriteStationAdapter extends BaseAdapter implements
		SpinnerAdapter {
	
	private ArrayList<Station> stations;
	private Context ctx;
	
	public FavoriteStationAdapter(Context ctx, ArrayList<Station> stations) {
		this.stations = stations;
		this.ctx = ctx;
	}
	
	@Override
	public int getCount() {
		// A null list gives zero rows, so getView is never called on it.
		return (stations != null) ? stations.size() : 0;
	}
	
	@Override
	public Object getItem(int position) {
		return (stations != null) ? stations.get(position) : null;
	}
	
	@Override
	public long getItemId(int position) {
		// Every item has id 0.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// BaseAdapter's drop-down view uses this same method, so both the closed spinner and its
		// list are built here, with a new layout each time.
		Station s = stations.get(position);
		
		LinearLayout spinnerLayout = (LinearLayout) LayoutInflater.from(ctx)
				.inflate(R.layout.fuel_station_spinner_item, parent, false);
		
		TextView tvName = (TextView) spinnerLayout.findViewById(R.id.textStationName);
		TextView tvAddress = (TextView) spinnerLayout.findViewById(R.id.textStationAddress);
		tvName.setText(s.getName());
		// The number is left out when it is null, empty or the text "null" in any letter case. For
		// example, address "Rua A" with number "12" shows "Rua A, 12", and with number "NULL"
		// shows just "Rua A".
		if ((s.getNumber() == null) || (s.getNumber().length() == 0) || (s.getNumber().compareToIgnoreCase("null") == 0))
			tvAddress.setText(s.getAddress());
		else
			tvAddress.setText(new StringBuilder(String.valueOf(s.getAddress())).append(", ").append(s.getNumber()).toString());
		
		return spinnerLayout;
	}
}
