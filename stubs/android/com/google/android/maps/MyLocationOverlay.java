// Stand-in for the Google Maps add-on's MyLocationOverlay: the device position from
// android.location.LocationManager (GPS and network providers, main looper); nothing is drawn.
// runOnFirstFix tasks run once each, on a new thread, at the first fix.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER };

	private final LocationManager locationManager;
	private final List<Runnable> firstFixTasks = new ArrayList<Runnable>();
	private volatile Location lastFix;

	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			onFix(location);
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		// The map view is ignored here; the add-on draws the position dot on it.
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean enableMyLocation() {
		boolean requested = false;
		List<String> existing = locationManager.getAllProviders();
		for (String provider : PROVIDERS) {
			if (!existing.contains(provider)) {
				continue;
			}
			try {
				locationManager.requestLocationUpdates(provider, 0, 0, listener,
						Looper.getMainLooper());
				requested = true;
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null && lastFix == null) {
					onFix(last);
				}
			} catch (SecurityException e) {
				return false;
			} catch (IllegalArgumentException e) {
				return false;
			}
		}
		return requested;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(listener);
	}

	public GeoPoint getMyLocation() {
		Location fix = lastFix;
		if (fix == null) {
			return null;
		}
		return new GeoPoint((int) (fix.getLatitude() * 1e6), (int) (fix.getLongitude() * 1e6));
	}

	public boolean runOnFirstFix(Runnable task) {
		synchronized (firstFixTasks) {
			if (lastFix == null) {
				firstFixTasks.add(task);
				return false;
			}
		}
		new Thread(task).start();
		return true;
	}

	private void onFix(Location location) {
		List<Runnable> tasks;
		synchronized (firstFixTasks) {
			lastFix = location;
			tasks = new ArrayList<Runnable>(firstFixTasks);
			firstFixTasks.clear();
		}
		for (Runnable task : tasks) {
			new Thread(task).start();
		}
	}
}
