package com.galvovio.kmv.ws;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fuel station near the user, as the map shows it: a pin of its brand at its coordinates, and its
 * name and address when the pin is tapped.
 */
public class FuelStation {

	private String name;
	private String address;
	private String number;
	private String brand;
	private String latitude;
	private String longitude;

	/**
	 * The stations the service finds around the point, nearest first; null when the call or its
	 * JSON fails.
	 */
	public static ArrayList<FuelStation> getNearbyFuelStationsData(double latitude, double longitude) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("latitude", String.valueOf(latitude)));
		params.add(new BasicNameValuePair("longitude", String.valueOf(longitude)));
		WebService answer = WebService.call(null, "GET", "/fuel_stations", params);
		try {
			if (answer.isOk()) {
				ArrayList<FuelStation> stations = new ArrayList<FuelStation>();
				JSONArray array = new JSONArray(answer.body);
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					FuelStation fs = new FuelStation();
					fs.name = WebService.text(json, "name");
					fs.address = WebService.text(json, "address");
					fs.number = WebService.text(json, "number");
					fs.brand = WebService.text(json, "brand");
					fs.latitude = WebService.text(json, "latitude");
					fs.longitude = WebService.text(json, "longitude");
					stations.add(fs);
				}
				return stations;
			}
		} catch (JSONException e) {
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getNumber() {
		return number;
	}

	public String getBrand() {
		return brand;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}
}
