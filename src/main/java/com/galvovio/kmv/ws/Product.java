/*
 * Fetches the signed-in user's partner catalogue from the server's /partners endpoint and flattens
 * it into one list of products, downloading each partner and product image along the way.
 * loadExchange reads the saved token, builds an authenticated GET, parses the JSON array of
 * partners and then each partner's nested products. Each product gets its partner, the partner's
 * rule and info links, and a Share built from the product's social fields. The static list and the
 * single selected product are set and read by callers through their static accessors; loadExchange
 * returns its list without storing it there.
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

public class Product {
	
	/**
	 * Filled by loadExchange from the "product_*" keys; the string fields hold null where the
	 * server sent JSON null.
	 */
	private String description;
	private String headline;
	private Bitmap thumbnail;
	private String value;
	private String id;
	private String limitMessage;
	
	private String howItWorksURL;
	private String rulesURL;

	/**
	 * Every product built from one partner entry points to the same Partner object.
	 */
	private Partner partner;
	
	/**
	 * Parsed from product_max_quantity; 0 when the server sends null.
	 */
	private int maxQuantity;
	
	private Share share;
	
	/**
	 * Process-wide list set through setProducts; null until a caller stores one.
	 */
	private static ArrayList<Product> products;
	/**
	 * One product held through setInstanceOf, read back with getInstanceOf.
	 */
	private static Product product;
	
	/**
	 * Returns the stored list as is, or null if none was set.
	 */
	public static ArrayList<Product> getProducts(){
		if(products != null)
			return products;
		else
			return null;
	}
	
	/**
	 * Keeps a reference to the caller's list, not a copy, so later changes to that list show
	 * through getProducts; passing null clears it.
	 */
	public static void setProducts(ArrayList<Product> prods){
		if(products == null){
			products  = new ArrayList<Product>();
		}
		products = prods;
	}

	/**
	 * Returns products from every partner in server order, or an empty list when the body is empty
	 * or absent. It returns null when no token is saved, the status is not 200, or a network,
	 * protocol or JSON error occurs, so a half-parsed list is never returned. All requests, image
	 * downloads included, block the calling thread.
	 */
	public static ArrayList<Product> loadExchange(Context ctx){
		
		ArrayList<Product> products = new ArrayList<Product>();
		
		SharedPreferences preferences = ctx.getSharedPreferences(
				Util.PREFERENCES, Context.MODE_PRIVATE);
		// No saved token means no request is made and null is returned.
		String token = preferences.getString("Token", null);

		if (token == null)
			products = null;
		else {
			HttpClient httpclient = new DefaultHttpClient();
			String httpParams = "authentication_token=" + token;
			String version = Util.getVersion(ctx);
			// The version is put first only when known: version 2.1 and token abc give
			// app_version=2.1&authentication_token=abc, otherwise just authentication_token=abc.
			if(version != null)
				httpParams = "app_version=" + version + "&" + httpParams;
			HttpGet httpget = new HttpGet(Util.HTTP_SERVER + "/partners?"
					+ httpParams);
			// Basic Authorization built from the fixed API user and password in Util, sent
			// together with the per-user token in the query.
			String credentials = Util.HTTP_USER + ":" + Util.HTTP_PASSWORD;
			httpget.addHeader("Authorization",
					"Basic "
							+ new String(Base64.encodeBytes(credentials
									.getBytes())));
			HttpResponse response;
			try {
				response = httpclient.execute(httpget);

				int returnCode = response.getStatusLine().getStatusCode();
				// Any status other than 200, such as 401, yields null rather than an empty list.
				if (returnCode != HttpStatus.SC_OK)
					products = null;
				else {
					HttpEntity entity = response.getEntity();
					// With no entity the empty list is returned as a success.
					if (entity != null) {
						InputStream instream = entity.getContent();

						String result = Util.convertStreamToString(instream);
						// drop the trailing newline added by convertStreamToString; an empty body
						// has none and lists no partner
						result = result.length() == 0 ? "[]" : result.substring(0, result.length()-1);
						
						JSONArray jsonArray = new JSONArray(result);
						
						for(int i=0; i<jsonArray.length(); i++) {
							JSONObject json = jsonArray.getJSONObject(i);
							
							Partner p = new Partner();
							// For a JSON null, org.json returns the text "null", so each field is
							// compared with it, ignoring case, and Java null is stored instead; a
							// missing key throws JSONException and the whole result becomes null.
							p.setId(json.getString("id").compareToIgnoreCase("null") == 0 ? null : json.getString("id"));
							p.setImage(json.getString("image").compareToIgnoreCase("null") == 0 ? null : json.getString("image"));
							p.setTitle(json.getString("title").compareToIgnoreCase("null") == 0 ? null : json.getString("title"));
							p.setRules(json.getString("rules").compareToIgnoreCase("null") == 0 ? null : json.getString("rules"));
							p.setMoreInfo(json.getString("more_info").compareToIgnoreCase("null") == 0 ? null : json.getString("more_info"));
							// The image text is passed on unmapped; "null" is not a valid URL, so
							// the download fails and the thumbnail stays null.
							p.setThumbnail(getBitmapFromURL(json.getString("image")));
						
							JSONArray jprod = json.getJSONArray("products");
							for(int j=0; j<jprod.length(); j++) {
								JSONObject jp = jprod.getJSONObject(j);
								
								Product prod = new Product();
								prod.setPartner(p);
								prod.setDescription(jp.getString("product_description").compareToIgnoreCase("null") == 0 ? null : jp.getString("product_description"));
								prod.setHeadline(jp.getString("product_title").compareToIgnoreCase("null") == 0 ? null : jp.getString("product_title"));
								prod.setId(jp.getString("product_id").compareToIgnoreCase("null") == 0 ? null : jp.getString("product_id"));
								// A null limit becomes 0; a non-numeric string throws
								// NumberFormatException, which is not among the exceptions caught
								// below.
								prod.setMaxQuantity(jp.getString("product_max_quantity").compareToIgnoreCase("null") == 0 ? 0 : Integer.parseInt(jp.getString("product_max_quantity")));
								prod.setLimitMessage(jp.getString("product_limit_message").compareToIgnoreCase("null") == 0 ? null : jp.getString("product_limit_message"));
								prod.setValue(jp.getString("product_value").compareToIgnoreCase("null") == 0 ? null : jp.getString("product_value"));
								prod.setThumbnail(getBitmapFromURL(jp.getString("product_image")));
								// Both links come from the partner, so all products of one partner
								// share the same rules and more-info links.
								prod.setRulesURL(p.getRules());
								prod.setHowItWorksURL(p.getMoreInfo());
							
								// The share texts are stored exactly as sent, so a JSON null
								// arrives here as the string "null".
								prod.setShare(new Share());
								prod.getShare().setTwitterMessage(jp.getString("product_twitter_message"));
								JSONObject jf = jp.getJSONObject("product_facebook_message");
								prod.getShare().setFacebookCaption(jf.getString("caption"));
								prod.getShare().setFacebookLink(jf.getString("link"));
								prod.getShare().setFacebookPicture(jf.getString("picture"));
								prod.getShare().setFacebookName(jf.getString("name"));
								prod.getShare().setFacebookDescription(jf.getString("description"));
								
								products.add(prod);
							}  
						}
						instream.close();
					}
				}
			} catch (ClientProtocolException e) {
				products = null;
			} catch (IOException e) {
				products = null;
			} catch (JSONException e) {
				products = null;
			}
		}
		return products;
	}
	
	/**
	 * Opens a connection to src, decodes the body with BitmapFactory and returns the image. It
	 * returns null when the URL is malformed or the transfer fails, and also when the bytes are
	 * not a decodable image, since decodeStream gives null then.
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
	 * Returns the product last stored with setInstanceOf, or null if none was.
	 */
	public static Product getInstanceOf() {
		return product;
	}
	
	public static void setInstanceOf(Product prod) {
		product = prod;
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
	public Partner getPartner() {
		return partner;
	}
	public void setPartner(Partner partner) {
		this.partner = partner;
	}
	public int getMaxQuantity() {
		return maxQuantity;
	}
	public void setMaxQuantity(int maxQuantity) {
		this.maxQuantity = maxQuantity;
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
