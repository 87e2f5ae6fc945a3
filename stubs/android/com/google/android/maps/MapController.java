// Stand-in for the Google Maps add-on's MapController: keeps the zoom level and centre.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;
	private volatile int zoom = 1;
	private volatile GeoPoint center = new GeoPoint(0, 0);

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		zoom = zoomLevel;
		mapView.postInvalidate();
		return zoom;
	}

	public void animateTo(GeoPoint point) {
		center = point;
		mapView.postInvalidate();
	}

	int getZoom() {
		return zoom;
	}

	GeoPoint getCenter() {
		return center;
	}
}
