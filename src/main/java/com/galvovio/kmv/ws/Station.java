/*
 * Holds one station's location fields and asks the service for the lists that narrow a choice
 * down: states, then cities, then neighborhoods, then stations. Each request sends as filters only
 * the fields that come before it in that order, taken from this object's current values, so
 * callers set state, city and neighborhood in turn. The calls pass no context, so no token or app
 * version goes with them.
 */
package com.galvovio.kmv.ws;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A station of the programme. The favorite-station screens fill state, city and neighborhood step
 * by step, and each list is asked for with the fields filled so far.
 */
public class Station {

	private String id;
	private String state;
	private String city;
	private String neighborhood;
	private String name;
	private String address;
	private String number;

	public Station() {
	}

	/**
	 * Address and number are left null here; getStations sets them afterwards.
	 */
	public Station(String id, String state, String city, String neighborhood, String name) {
		this.id = id;
		this.state = state;
		this.city = city;
		this.neighborhood = neighborhood;
		this.name = name;
	}

	/**
	 * Each list below is null when the call or its JSON fails.
	 */
	public ArrayList<String> getStates() {
		// filter(0) sends no filter, so every state is asked for.
		return names("/stations/states", filter(0));
	}

	public ArrayList<String> getCities() {
		// Example: filter(1) sends only state, so a city or neighborhood already set is ignored.
		return names("/stations/cities", filter(1));
	}

	public ArrayList<String> getNeighborhoods() {
		return names("/stations/neighborhoods", filter(2));
	}

	public ArrayList<Station> getStations() {
		// filter(3) sends all three location fields.
		WebService answer = WebService.call(null, "GET", "/stations", filter(3));
		try {
			if (answer.isOk()) {
				ArrayList<Station> stations = new ArrayList<Station>();
				JSONArray array = new JSONArray(answer.body);
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					// Each result copies this object's state, city and neighborhood rather than
					// reading them from the JSON, so the filters that were used become the
					// station's location.
					Station st = new Station(WebService.text(json, "id"), state, city, neighborhood,
							WebService.text(json, "name"));
					st.setAddress(WebService.text(json, "address"));
					st.setNumber(WebService.text(json, "number"));
					stations.add(st);
				}
				return stations;
			}
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * The first count of state, city and neighborhood, as query parameters.
	 */
	private ArrayList<NameValuePair> filter(int count) {
		// The order of this table fixes which fields a given count includes, so count must be
		// between 0 and 3.
		String[][] fields = { { "state", state }, { "city", city }, { "neighborhood", neighborhood } };
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < count; i++)
			params.add(new BasicNameValuePair(fields[i][0], fields[i][1] == null ? "" : fields[i][1]));
		return params;
	}

	/**
	 * Returns null when the status isn't 200, the body is missing, or the body isn't a JSON array.
	 * Each array item becomes a string.
	 */
	private static ArrayList<String> names(String path, ArrayList<NameValuePair> params) {
		WebService answer = WebService.call(null, "GET", path, params);
		try {
			if (answer.isOk())
				return WebService.list(new JSONArray(answer.body));
		} catch (JSONException e) {
		}
		return null;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getNeighborhood() {
		return neighborhood;
	}

	public void setNeighborhood(String neighborhood) {
		this.neighborhood = neighborhood;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
