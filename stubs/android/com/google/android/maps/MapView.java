// Stand-in for the Google Maps add-on's MapView: a plain coloured FrameLayout that keeps the
// overlays, zoom and centre. dispatchTap(GeoPoint) stands for a finger tap on the map.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapView extends FrameLayout {
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = Collections.synchronizedList(new ArrayList<Overlay>());
	private boolean builtInZoomControls;

	public MapView(Context context) {
		super(context);
		setBackgroundColor(0xFFE5E3DF);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFE5E3DF);
	}

	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public int getZoomLevel() {
		return controller.getZoom();
	}

	public GeoPoint getMapCenter() {
		return controller.getCenter();
	}

	/** A tap at the given position: offered to the overlays from the top one down. */
	public boolean dispatchTap(GeoPoint p) {
		Overlay[] current;
		synchronized (overlays) {
			current = overlays.toArray(new Overlay[0]);
		}
		for (int i = current.length - 1; i >= 0; i--) {
			if (current[i].onTap(p, this)) {
				return true;
			}
		}
		return false;
	}
}
