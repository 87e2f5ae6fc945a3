// Stand-in for the Google Maps add-on's ItemizedOverlay: a layer of pins; a tap on a pin's
// position (MapView.dispatchTap) reaches onTap(int index). Nothing is drawn.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private volatile List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		List<Item> built = new ArrayList<Item>();
		for (int i = 0; i < size(); i++) {
			built.add(createItem(i));
		}
		items = built;
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		List<Item> current = items;
		for (int i = current.size() - 1; i >= 0; i--) {
			// A tap hits a pin here only at exactly its position, whereas the add-on hit-tests it
			// against the marker's drawn bounds.
			if (current.get(i).getPoint().equals(p)) {
				return onTap(i);
			}
		}
		return false;
	}

	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}
}
