package com.galvovio.kmv.maps;

import android.content.Context;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

/**
 * Camada que exibe no mapa a posição atual do usuário.
 */
public class GalvovioMyLocationOverlay extends MyLocationOverlay {

	public GalvovioMyLocationOverlay(Context context, MapView mapView) {
		super(context, mapView);
	}
}
