package com.galvovio.kmv.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Static helpers and shared constants for the web-service classes.
 */
public class Util {
	
	public final static String HTTP_SERVER = System.getProperty("kmv.server", "https://loyalty.example");
	public final static String HTTP_USER = "api-user";
	public final static String HTTP_PASSWORD = "YOUR_HTTP_PASSWORD";
	public final static String PREFERENCES = "KmvPrefs";
	public final static int SHARE_FROM_JOIN = 5546;
	
	/**
	 * Numeric promotion types. Promo.loadSales stores 0 (INVALIDO) when the server sends no type.
	 */
	public class PromoType {
		public final static int INVALIDO = 0;
		public final static int INFORMATIVO = 1;
		public final static int LUBRIFICANTES = 2;
		public final static int DEBITO_KM = 3;
		public final static int DEBITO_KM_LUBRIFICANTES = 4;
		public final static int SORTEIO = 6;
	}

	/**
	 * Converts an InputStream object to String.
	 * 
	 * @param inputStream
	 * @return Stream converted
	 */
	public static String convertStreamToString(
			InputStream inputStream) {
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(inputStream));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Each line, including the last, gets "\n" appended, so a non-empty stream always
				// yields text ending in a newline. "\r\n" line endings come out as "\n".
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			// On a read error, the text read so far is returned.
			e.printStackTrace();
		} finally {
			try {
				// The stream is closed here whether or not reading succeeded.
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	/**
	 * Retrieves version for this application by looking at package.
	 * 
	 * @param c
	 *            Context used to look up the package
	 * @return Version for this application, or <code>null</code> if it was not
	 *         possible to retrieve version (like if package was not found).
	 */
	public static String getVersion(Context c) {
		final String packageName = c.getPackageName();
		String versionName = null;
		try {
			PackageManager pm = c.getPackageManager();

			PackageInfo info = pm.getPackageInfo(packageName,
					PackageManager.GET_META_DATA);
			versionName = info.versionName;

		} catch (PackageManager.NameNotFoundException e) {
		}

		// Stays null when the package name is not found.
		return versionName;
	}
	
	public static String insertDash(String text){
		// Splits at length/2, so "123456" becomes "123-456" and the odd "12345" becomes "12-345".
		// Input that already has a dash is returned unchanged.
		if(!text.contains("-"))
			text = text.substring(0, text.length()/2) + "-" + text.substring(text.length()/2, text.length());
		return text;
	}
	
	public static String removeDash(String text){
		// Only the first dash is removed, so "12-3-4" becomes "123-4".
		int index = text.indexOf("-");
		if(index == -1)
			return text;
		else{
			return (text.substring(0, index) + text.substring(index + 1, text.length()));
		}
	}
}
