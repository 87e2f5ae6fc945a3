/*
 * Fetches the user's promotion ticket counts from the /users/promotion_tickets endpoint and
 * returns one PromoTicket per entry. It sends the saved token, the app version when known and a
 * Basic Authorization header. The response is a single JSON object, not an array: each key becomes
 * a ticket description and its value, read as text, the quantity.
 */
package com.galvovio.kmv.ws;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvovio.kmv.utils.Base64;
import com.galvovio.kmv.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoTicket {

	private String description;
	private String quantity;

	/**
	 * Both values are stored as given; the quantity stays a string.
	 */
	public PromoTicket(String description, String quantity) {
		this.description = description;
		this.quantity = quantity;
	}
	
	/**
	 * Used by the loader, which fills the fields through the setters.
	 */
	public PromoTicket(){
		
	}


	/**
	 * Returns the tickets, or an empty list for an empty body, an empty object or no entity. It
	 * returns null when no token is saved, the status is not 200, or a network, protocol or JSON
	 * error occurs.
	 */
	public static ArrayList<PromoTicket> loadPromoTickets(Context ctx) {

		ArrayList<PromoTicket> promoTickets = new ArrayList<PromoTicket>();

		SharedPreferences preferences = ctx.getSharedPreferences(Util.PREFERENCES, Context.MODE_PRIVATE);
		String token = preferences.getString("Token", null);

		if (token == null)
			promoTickets = null;
		else {
			
			HttpClient httpclient = new DefaultHttpClient();
			String httpParams = "authentication_token=" + token;
			String version = Util.getVersion(ctx);
			if(version != null)
				httpParams = "app_version=" + version + "&" + httpParams;
			HttpGet httpget = new HttpGet(Util.HTTP_SERVER
					+ "/users/promotion_tickets?"
					+ httpParams);
			
			String credentials = Util.HTTP_USER + ":" + Util.HTTP_PASSWORD;
			httpget.addHeader("Authorization", "Basic "
					+ new String(Base64.encodeBytes(credentials.getBytes())));
			HttpResponse response;

			try {
				response = httpclient.execute(httpget);
				int returnCode = response.getStatusLine().getStatusCode();
				// The entity is fetched before the status check but only read when the status is
				// 200.
				HttpEntity entity = response.getEntity();
				if (returnCode != HttpStatus.SC_OK)
					promoTickets = null;
				else {
					if (entity != null) {
						InputStream instream = entity.getContent();

						String result = Util.convertStreamToString(instream);
						// drop the trailing newline added by convertStreamToString; an empty body
						// has none and holds no ticket
						result = result.length() == 0 ? "{}" : result.substring(0, result.length() - 1);

						// each key is a ticket description, its value the quantity
						JSONObject json = new JSONObject(result);
						// For a body {"A": 3}, one ticket is made with description A and quantity
						// "3", since getString turns the number into text.
						Iterator<String> iter = json.keys();
						while (iter.hasNext()) {
							PromoTicket promoTicket  = new PromoTicket();
							String myKey = iter.next();
							promoTicket.setDescription(myKey);
							promoTicket.setQuantity(json.getString(myKey));
							promoTickets.add(promoTicket);
						}
						instream.close();
					}
				}
			} catch (ClientProtocolException e) {
				promoTickets = null;
			} catch (IOException e) {
				promoTickets = null;
			} catch (JSONException e) {
				promoTickets = null;
			}

		}
		return promoTickets;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}
}
