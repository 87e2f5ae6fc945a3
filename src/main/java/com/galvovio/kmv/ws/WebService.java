package com.galvovio.kmv.ws;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvovio.kmv.R;
import com.galvovio.kmv.utils.Base64;
import com.galvovio.kmv.utils.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call to the web service, made as every loader of this package makes it: Basic
 * authentication, app_version and the stored token first in the query string, and the call's own
 * parameters in the query (GET) or in a form-encoded body (POST, PUT).
 */
class WebService {

	/** The answer's HTTP status; 0 when the call failed. */
	int status;

	/** The answer's body without the trailing newline; null when there was none. */
	String body;

	/**
	 * With a null context no app_version or token is sent.
	 */
	static WebService call(Context ctx, String method, String path, List<NameValuePair> params) {
		WebService answer = new WebService();
		String query = "";
		if (ctx != null) {
			SharedPreferences preferences = ctx.getSharedPreferences(Util.PREFERENCES, Context.MODE_PRIVATE);
			String token = preferences.getString("Token", null);
			if (token != null)
				query = "authentication_token=" + token;
			String version = Util.getVersion(ctx);
			if (version != null)
				query = "app_version=" + version + "&" + query;
		}
		if (method.equals("GET") && !params.isEmpty())
			query += (query.length() > 0 ? "&" : "") + URLEncodedUtils.format(params, "UTF-8");

		String url = Util.HTTP_SERVER + path + "?" + query;
		HttpRequestBase request;
		try {
			if (method.equals("GET")) {
				request = new HttpGet(url);
			} else {
				HttpEntityEnclosingRequestBase send = method.equals("PUT") ? new HttpPut(url) : new HttpPost(url);
				send.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				request = send;
			}
			String credentials = Util.HTTP_USER + ":" + Util.HTTP_PASSWORD;
			request.addHeader("Authorization", "Basic "
					+ new String(Base64.encodeBytes(credentials.getBytes())));

			HttpResponse response = new DefaultHttpClient().execute(request);
			answer.status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				String result = Util.convertStreamToString(entity.getContent());
				// drop the trailing newline added by convertStreamToString
				answer.body = result.length() > 0 ? result.substring(0, result.length() - 1) : result;
			}
		} catch (IOException e) {
			answer.status = 0;
		} catch (IllegalArgumentException e) {
			// an address that is not a valid URL
			answer.status = 0;
		}
		return answer;
	}

	boolean isOk() {
		return status == HttpStatus.SC_OK && body != null;
	}

	/**
	 * The texts of a refusal's "errors"; null when the answer holds none that can be read.
	 */
	ArrayList<String> errors() {
		try {
			return body == null ? null : list(new JSONObject(body).getJSONArray("errors"));
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * The refusal's texts, or the network error text when there are none to show.
	 */
	ArrayList<String> errors(Context ctx) {
		ArrayList<String> errors = errors();
		if (errors == null) {
			errors = new ArrayList<String>();
			errors.add(ctx.getString(R.string.network_error_try_again));
		}
		return errors;
	}

	static ArrayList<String> list(JSONArray array) throws JSONException {
		ArrayList<String> texts = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++)
			texts.add(array.getString(i));
		return texts;
	}

	/**
	 * A JSON null comes back from getString as the text "null", which is stored as Java null.
	 */
	static String text(JSONObject json, String key) throws JSONException {
		String value = json.getString(key);
		return value.compareToIgnoreCase("null") == 0 ? null : value;
	}
}
