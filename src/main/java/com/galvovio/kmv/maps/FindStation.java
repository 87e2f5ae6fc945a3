package com.galvovio.kmv.maps;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.galvovio.kmv.R;
import com.galvovio.kmv.ws.FuelStation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Atividade responsável por fornecer ao usuário um mapa contendo a sua posição atual e dos postos da região.
 */
public class FindStation extends MapActivity implements View.OnClickListener {
	/**
	 * Fator de multiplicação de milionésimos de graus de latitude/longitude.
	 */
	public static final int FACTOR = 1000000;
	
	/**
	 * Posições dos postos de gasolina correspondente a pesquisa. 
	 */
	public static HashMap<String, GeoPoint> fuelStationsPositions;
	
	/**
	 * Marcos que identificam os postos do ipiranga exibidos no mapa sobre a camada mapOverlays.
	 */
	private IpirangaFuelStationItemizedOverlay ipirangafuelStationOverlay;
	
	/**
	 * Marcos que identificam os postos da texaco exibidos no mapa sobre a camada mapOverlays.
	 */
	private TexacoFuelStationItemizedOverlay texacofuelStationOverlay;
	
	/**
	 * Nível de zoom para exibição inicial do mapa.
	 */
	private static final int ZOOM_LEVEL = 15;
	
	/**
	 * Objeto que representa um mapa baseado no serviço do Google Maps junto a diversas ferramentas utilizadas o mapa.
	 */
	private MapView mapView;
	
	/**
	 * Objeto utilizado para customizações no mapa (zoom, centralização), como nas requisições de postos de gasolina.
	 */
	private MapController mapController;
	
	private int currentZoomLevel; 
	
	/**
	 * Camadas correspondentes aos componentes que serão exibidos sobre o mapa.
	 */
	private List<Overlay> mapOverlays;
	
	/**
	 * Tipos de originadoras de combustível (distribuidoras).
	 */
	public enum FuelBrand {
		IPP, TEXACO,	
	}
	
	private GalvovioMyLocationOverlay myLocationOverlay;
	
	/**
	 * Lista de postos obtida com a requisição FuelStation.getNearbyFuelStationsData.
	 */
	private static ArrayList<FuelStation> fuelStations;
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("Encontre um posto: mapa");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Executa a criação e configuração da interface de mapa (com camadas e ferramentas) da atividade, como também carrega 
	 * os dados da posição do usuário, preparando a atividade para exibição.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fuelstationsmap);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		
		currentZoomLevel = ZOOM_LEVEL;
		// This list is static and shared by all instances. getFuelStation needs a finished
		// request; until then the list is null.
		fuelStations = null;
		
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);		
		mapController = mapView.getController();
    	mapOverlays = mapView.getOverlays();
    	    	
    	// This map is static, so every onCreate replaces the positions collected by an earlier
    	// instance.
    	fuelStationsPositions = new HashMap<String, GeoPoint>();
    	fuelStationsPositions.clear();
    	
    	Drawable drawable = getResources().getDrawable(R.drawable.pin_ipiranga);
    	ipirangafuelStationOverlay = new IpirangaFuelStationItemizedOverlay(drawable, mapView);
    	
    	drawable = getResources().getDrawable(R.drawable.pin_texaco);
    	texacofuelStationOverlay = new TexacoFuelStationItemizedOverlay(drawable, mapView);
    	    	
		initMyPosition();
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	public void onClick(View v) {		
		
	}
	
	/**
	 * Insere um objeto ao itemizedOverlay representando um posto de combustível no mapa. 
	 * 
	 * @param latitude Latitude do posto de gasolina
	 * @param longitude Longitude do posto de gasolina
	 * @param label Rótulo do posto de gasolina
	 * @param name Identificador do posto de gasolina
	 * @param brand Distribuidora do posto de gasolina
	 */
	public void insertFuelStation(double latitude, double longitude, String label, String name, FuelBrand brand) {
		// The cast truncates toward zero rather than rounding. For example, -23.5505199 * FACTOR =
		// -23550519.9, which is stored as -23550519 microdegrees.
		GeoPoint position = new GeoPoint((int)(latitude * FACTOR), (int)(longitude * FACTOR)); 
		
		// Duplicates are detected by position, compared with GeoPoint.equals, not by name. A
		// second station at identical coordinates is dropped, so it never gets a pin.
		if(fuelStationsPositions.containsValue(position) == false) {
			// The key is the list index built in getFuelStations. A repeated name with a new
			// position replaces the map entry, but the earlier pin stays on its overlay.
			fuelStationsPositions.put(name, position);
			OverlayItem overlayitem = new OverlayItem(position, label, name);
			
			// There is no default branch. A brand constant added to FuelBrand without a case here
			// would never be shown.
			switch(brand) {
				case IPP:
					ipirangafuelStationOverlay.addOverlay(overlayitem);
					break;
				case TEXACO:
					texacofuelStationOverlay.addOverlay(overlayitem);
					break;
			}
		}
	}
	
	/**
	 * Executa inicialização e posicionamento relativo ao pin representativo da posição do usuário (GalvovioMyLocationOverlay), adicionando o 
	 * componente a camada mapOverlays.
	 */
	private void initMyPosition() {
		myLocationOverlay = new GalvovioMyLocationOverlay(getApplicationContext(), mapView);
		myLocationOverlay.enableMyLocation();
		
		// Updates stop after the first fix, so the search runs once per creation rather than on
		// every location change. The first fix may arrive on a background thread: the search runs
		// there, and the map is changed on the UI thread.
		myLocationOverlay.runOnFirstFix(new Runnable() {
			public void run() {
				final GeoPoint myPos = myLocationOverlay.getMyLocation();
				runOnUiThread(new Runnable() {
					public void run() {
						mapController.setZoom(currentZoomLevel);
						mapController.animateTo(myPos);	//posiciona o mapa relativo a nossa posição
					}
				});
				
				myLocationOverlay.disableMyLocation();
				
				// 1.0 * FACTOR forces floating-point division. For example, -23550500 / 1000000.0
				// = -23.5505, whereas integer division would give -23.
				double latitude = myPos.getLatitudeE6() / (1.0 * FACTOR);
				double longitude = myPos.getLongitudeE6() / (1.0 * FACTOR);
				
				getFuelStations(latitude, longitude);				
			}
		});
		
		mapOverlays.add(myLocationOverlay);
	}
	
	/**
	 * Execução da requisição de postos na região de acordo com a sua coordenada, preenchendo fuelStations com os dados obtidos. 
	 * 
	 * @param latitude
	 * @param longitude
	 */
	protected void getFuelStations(double latitude, double longitude) {
		fuelStations = FuelStation.getNearbyFuelStationsData(latitude, longitude);
		
		runOnUiThread(new Runnable() {
			public void run() {
				if(fuelStations == null || fuelStations.isEmpty()) {
					return;
				}
		
				for(FuelStation fs : fuelStations) {
					// The index is the identifier that getFuelStation(int) later resolves. indexOf returns
					// the first equal element, so equal entries share one index.
					String menuIdString = String.valueOf(fuelStations.indexOf(fs));
			
			
					// A null or unrecognised brand falls back to IPP.
					FuelBrand brand = FuelBrand.IPP;			
					String brandString = fs.getBrand();
					if(brandString != null) {
						if(brandString.equals("IPP")) {
							brand = FuelBrand.IPP;
						}
						else if(brandString.equals("TEXACO")) {
							brand = FuelBrand.TEXACO;
						}
					}
			
					// Both coordinate strings must parse as numbers. Otherwise parseDouble throws and the
					// remaining stations are not inserted.
					insertFuelStation(Double.parseDouble(fs.getLatitude()), Double.parseDouble(fs.getLongitude()), getString(R.string.info_title), menuIdString, brand);
				}
		
				// Each overlay is attached only once, and only when it holds at least one pin.
				if(ipirangafuelStationOverlay.size() != 0 && mapOverlays.contains(ipirangafuelStationOverlay) == false) {
					mapOverlays.add(ipirangafuelStationOverlay);
				}
		
				if(texacofuelStationOverlay.size() != 0 && mapOverlays.contains(texacofuelStationOverlay) == false) {
					mapOverlays.add(texacofuelStationOverlay);
				}
			
				// Overlays are drawn in list order. Moving the user's pin to the end keeps it on top of
				// the station pins.
				mapOverlays.remove(myLocationOverlay);
				mapOverlays.add(myLocationOverlay);
		
				// More than 20 stations zooms in one level from the current value, and this accumulates
				// across calls. For example, 21 stations raise 15 to 16. Otherwise the zoom resets to 15.
				if(fuelStations.size() > 20) {
					currentZoomLevel = currentZoomLevel+1;
				}
				else {
					currentZoomLevel = ZOOM_LEVEL;
				}
		
				mapController.setZoom(currentZoomLevel);
			}
		});
	}
	
	/**
	 * Obtém os dados do posto de gasolina de acordo com identificador informado.
	 * 
	 * @param identifier Identificador do posto a ser consultado.
	 * @return Posto de gasolina requisitado.
	 */
	public static FuelStation getFuelStation(int identifier) {
		return fuelStations.get(identifier);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Disabling again here covers the case where no fix arrived before the activity was
		// destroyed.
		myLocationOverlay.disableMyLocation();
	 }
	
	@Override
	protected void onPause() {
		super.onPause();
	}
}
