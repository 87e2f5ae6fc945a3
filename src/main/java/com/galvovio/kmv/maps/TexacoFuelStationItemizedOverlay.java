package com.galvovio.kmv.maps;

import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;

/**
 * Camada de marcos dos postos Texaco exibidos no mapa.
 */
public class TexacoFuelStationItemizedOverlay extends FuelStationItemizedOverlay {

	public TexacoFuelStationItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker, mapView);
	}
}
