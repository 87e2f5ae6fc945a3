package com.galvovio.kmv.maps;

import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;

/**
 * Camada de marcos dos postos Ipiranga exibidos no mapa.
 */
public class IpirangaFuelStationItemizedOverlay extends FuelStationItemizedOverlay {

	public IpirangaFuelStationItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker, mapView);
	}
}
