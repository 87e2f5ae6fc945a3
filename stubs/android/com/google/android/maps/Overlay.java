// Stand-in for the Google Maps add-on's Overlay: a layer of the map; nothing is drawn.
package com.google.android.maps;

public abstract class Overlay {
	/** Called by MapView.dispatchTap, topmost overlay first; true consumes the tap. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
