package com.galvovio.kmv.maps;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.galvovio.kmv.ws.FuelStation;

import java.util.ArrayList;

/**
 * Camada de marcos de postos de combustível de uma distribuidora. O toque em um marco exibe o nome
 * e o endereço do posto.
 */
public class FuelStationItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	
	/**
	 * Marcos dos postos exibidos nesta camada.
	 */
	private ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();
	
	/**
	 * Mapa que contém a camada; o seu contexto (a atividade) exibe os detalhes do posto.
	 */
	private MapView mapView;
	
	public FuelStationItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(boundCenterBottom(defaultMarker));
		this.mapView = mapView;
	}
	
	/**
	 * Insere um marco na camada.
	 * 
	 * @param overlay Marco do posto; o snippet é o identificador usado em FindStation.getFuelStation.
	 */
	public void addOverlay(OverlayItem overlay) {
		overlays.add(overlay);
		populate();
	}
	
	@Override
	protected OverlayItem createItem(int i) {
		return overlays.get(i);
	}
	
	@Override
	public int size() {
		return overlays.size();
	}
	
	/**
	 * Exibe o nome e o endereço do posto correspondente ao marco tocado.
	 */
	@Override
	protected boolean onTap(int index) {
		OverlayItem item = getItem(index);
		FuelStation fs = FindStation.getFuelStation(Integer.parseInt(item.getSnippet()));
		
		String address = fs.getAddress();
		if (fs.getNumber() != null && fs.getNumber().length() > 0) {
			address = address + ", " + fs.getNumber();
		}
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(mapView.getContext());
		dialog.setTitle(item.getTitle());
		dialog.setMessage(fs.getName() + "\n" + address);
		dialog.setPositiveButton(android.R.string.ok, null);
		dialog.show();
		return true;
	}
}
