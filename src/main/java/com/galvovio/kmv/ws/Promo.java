/*
 * Fetches the signed-in user's promotions from the /promotions endpoint and turns each JSON object
 * into a Promo with its image, links, limits and share texts. loadSales sends the saved token, the
 * app version when known and a Basic Authorization header. It maps JSON null fields to Java null,
 * or to 0 for the two numeric ones, and shuts the client's connection manager down before
 * returning. The static list and selected promotion are set and read by callers; loadSales returns
 * its list without storing it there.
 */
package com.galvovio.kmv.ws;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galvovio.kmv.utils.Base64;
import com.galvovio.kmv.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Promo {

	private String description;
	private String headline;
	private Bitmap thumbnail;
	private String value;
	private String id;
	private String limitMessage;
	
	private String howItWorksURL;
	private String rulesURL;
	/**
	 * From "winners"; null when the server sends null.
	 */
	private String winnersURL;
	
	/**
	 * Kept as the server's text; nothing here interprets it.
	 */
	private String status;
	/**
	 * From "kms_quantity", kept as text rather than parsed.
	 */
	private String kmQuantity;
	/**
	 * Parsed from "type"; a null type becomes 0, the value of Util.PromoType.INVALIDO.
	 */
	private int type;
	private int maxQuantity;
	
	private Share share;
	
	/**
	 * Process-wide list set through setPromos; null until a caller stores one.
	 */
	private static ArrayList<Promo> promos;
	/**
	 * One promotion held through setInstanceOf, read back with getInstanceOf.
	 */
	private static Promo promo;
	
	/**
	 * Returns the stored list as is, or null if none was set.
	 */
	public static ArrayList<Promo> getPromos() {
		if(promos != null)
			return promos;
		else
			return null;
	}

	/**
	 * Keeps a reference to the caller's list, not a copy; passing null clears it.
	 */
	public static void setPromos(ArrayList<Promo> list) {
		if (promos == null) {
			promos = new ArrayList<Promo>();
		}
		promos = list;
	}
	
	/**
	 * Returns promotions in server order, or an empty list when the body is empty or absent. It
	 * returns null when no token is saved, the status is not 200, or a network, protocol or JSON
	 * error occurs, so a partial list is never returned. Every image is downloaded on the calling
	 * thread before this returns.
	 */
	public static ArrayList<Promo> loadSales(Context ctx) {

		ArrayList<Promo> myPromos = new ArrayList<Promo>();

		SharedPreferences preferences = ctx.getSharedPreferences(Util.PREFERENCES, Context.MODE_PRIVATE);
		String token = preferences.getString("Token", null);

		// No saved token means no request is made and null is returned.
		if (token == null)
			myPromos = null;
		else {
			
			HttpClient httpclient = new DefaultHttpClient();
			String httpParams = "authentication_token=" + token;
			String version = Util.getVersion(ctx);
			// With version 2.1 and token abc the query is
			// app_version=2.1&authentication_token=abc; with no version only the token is sent.
			if(version != null)
				httpParams = "app_version=" + version + "&" + httpParams;
			HttpGet httpget = new HttpGet(Util.HTTP_SERVER
					+ "/promotions?"
					+ httpParams);
			
			String credentials = Util.HTTP_USER + ":" + Util.HTTP_PASSWORD;
			httpget.addHeader("Authorization", "Basic "
					+ new String(Base64.encodeBytes(credentials.getBytes())));
			HttpResponse response;

			try {
				response = httpclient.execute(httpget);
				int returnCode = response.getStatusLine().getStatusCode();
				// Any status other than 200 yields null rather than an empty list.
				if (returnCode != HttpStatus.SC_OK)
					myPromos = null;
				else {
					HttpEntity entity = response.getEntity();
					// With no entity the empty list is returned as a success.
					if (entity != null) {
						InputStream instream = entity.getContent();

						String result = Util.convertStreamToString(instream);
						// drop the trailing newline added by convertStreamToString; an empty body
						// has none and lists no promotion
						result = result.length() == 0 ? "[]" : result.substring(0, result.length() - 1);

						JSONArray jsonArray = new JSONArray(result);
						for (int i = 0; i < jsonArray.length(); i++) {

							JSONObject json = jsonArray.getJSONObject(i);

							Promo myPromo = new Promo();
							// The Share is attached first so the getShare calls below have an
							// object to fill.
							myPromo.setShare(new Share());
							// org.json returns the text "null" for a JSON null, so each field
							// compares against it, ignoring case, and stores Java null; a missing
							// key throws JSONException and the whole list becomes null.
							myPromo.setId(json.getString("id").compareToIgnoreCase("null") == 0 ? null : json.getString("id"));
							myPromo.setHeadline(json.getString("title").compareToIgnoreCase("null") == 0 ? null : json.getString("title"));
							myPromo.setDescription(json.getString("description").compareToIgnoreCase("null") == 0 ? null : json.getString("description"));
							// A null maximum becomes 0; a non-numeric string throws
							// NumberFormatException, which is not among the exceptions caught
							// below.
							myPromo.setMaxQuantity(json.getString("max_quantity").compareToIgnoreCase("null") == 0 ? 0 : Integer.parseInt(json.getString("max_quantity")));
							myPromo.setValue(json.getString("value").compareToIgnoreCase("null") == 0 ? null : json.getString("value"));
							myPromo.setStatus(json.getString("status").compareToIgnoreCase("null") == 0 ? null : json.getString("status"));
							// "6" parses to 6, the value of Util.PromoType.SORTEIO; null becomes
							// 0.
							myPromo.setType(json.getString("type").compareToIgnoreCase("null") == 0 ? 0 : Integer.parseInt(json.getString("type")));
							// The image text is used unmapped; "null" is not a valid URL, so the
							// thumbnail stays null.
							myPromo.setThumbnail(getBitmapFromURL(json.getString("image")));
							myPromo.setWinnersURL(json.getString("winners").compareToIgnoreCase("null") == 0 ? null : json.getString("winners"));
							myPromo.setRulesURL(json.getString("rules").compareToIgnoreCase("null") == 0 ? null : json.getString("rules"));
							myPromo.setHowItWorksURL(json.getString("how_it_works").compareToIgnoreCase("null") == 0 ? null : json.getString("how_it_works"));
							myPromo.setKmQuantity(json.getString("kms_quantity").compareToIgnoreCase("null") == 0 ? null : json.getString("kms_quantity"));
							myPromo.setLimitMessage(json.getString("limit_message").compareToIgnoreCase("null") == 0 ? null : json.getString("limit_message"));
							
							// Unlike the product loader, the share texts here are mapped, so a
							// JSON null is stored as Java null.
							myPromo.getShare().setTwitterMessage(json.getString("twitter_message").compareToIgnoreCase("null") == 0 ? null : json.getString("twitter_message"));
							// facebook_message must be a JSON object; if it is missing or null,
							// JSONException discards the whole list.
							JSONObject jp = json.getJSONObject("facebook_message");
							myPromo.getShare().setFacebookCaption(jp.getString("caption").compareToIgnoreCase("null") == 0 ? null : jp.getString("caption"));
							myPromo.getShare().setFacebookLink(jp.getString("link").compareToIgnoreCase("null") == 0 ? null : jp.getString("link"));
							myPromo.getShare().setFacebookPicture(jp.getString("picture").compareToIgnoreCase("null") == 0 ? null : jp.getString("picture"));
							myPromo.getShare().setFacebookName(jp.getString("name").compareToIgnoreCase("null") == 0 ? null : jp.getString("name"));
							myPromo.getShare().setFacebookDescription(jp.getString("description").compareToIgnoreCase("null") == 0 ? null : jp.getString("description"));
							
							myPromos.add(myPromo);
						}
						instream.close();
					}
				}
			} catch (ClientProtocolException e) {
				myPromos = null;
			} catch (IOException e) {
				myPromos = null;
			} catch (JSONException e) {
				myPromos = null;
			}
			// Runs after success and after any caught failure, releasing the client's connections
			// before the result is returned.
			httpclient.getConnectionManager().shutdown();

		}
		return myPromos;
	}

	/**
	 * Opens a connection to src and decodes the body with BitmapFactory; returns null when the URL
	 * is malformed, the transfer fails, or the bytes are not a decodable image.
	 */
	private static Bitmap getBitmapFromURL(String src) {
		Bitmap m = null;
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			m = BitmapFactory.decodeStream(input);
			input.close();
			connection.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return m;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getHeadline() {
		return headline;
	}

	public void setHeadline(String headline) {
		this.headline = headline;
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Returns the promotion last stored with setInstanceOf, or null if none was.
	 */
	public static Promo getInstanceOf() {
		return promo;
	}

	public static void setInstanceOf(Promo selected) {
		promo = selected;
	}

	public String getHowItWorksURL() {
		return howItWorksURL;
	}

	public void setHowItWorksURL(String howItWorksURL) {
		this.howItWorksURL = howItWorksURL;
	}

	public String getRulesURL() {
		return rulesURL;
	}

	public void setRulesURL(String rulesURL) {
		this.rulesURL = rulesURL;
	}

	public int getMaxQuantity() {
		return maxQuantity;
	}

	public void setMaxQuantity(int maxQuantity) {
		this.maxQuantity = maxQuantity;
	}

	public String getWinnersURL() {
		return winnersURL;
	}

	public void setWinnersURL(String winnersURL) {
		this.winnersURL = winnersURL;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getKmQuantity() {
		return kmQuantity;
	}

	public void setKmQuantity(String kmQuantity) {
		this.kmQuantity = kmQuantity;
	}

	public Share getShare() {
		return share;
	}

	public void setShare(Share share) {
		this.share = share;
	}

	public String getLimitMessage() {
		return limitMessage;
	}

	public void setLimitMessage(String limitMessage) {
		this.limitMessage = limitMessage;
	}
}
