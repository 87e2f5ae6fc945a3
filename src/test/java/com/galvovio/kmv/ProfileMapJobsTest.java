/*
 * Drives a signed-in user from Home into profile editing, the four-step favorite-station chain,
 * the km statement, the station map and the instructions page, and checks each screen's fields,
 * dialogs and results. Tests reach each screen through the intent the previous one started, read
 * with next or the shadow's started intent, so the navigation itself is checked too. The statement
 * tests compare list sizes with within, which recounts the loaded transactions by date. The map
 * test polls the map's overlay list until the pins and the location overlay appear. openMap, items
 * and selected are package-visible and are reused by the rules test.
 */
package com.galvovio.kmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvovio.kmv.maps.FindStation;
import com.galvovio.kmv.maps.FuelStationItemizedOverlay;
import com.galvovio.kmv.maps.GalvovioMyLocationOverlay;
import com.galvovio.kmv.maps.IpirangaFuelStationItemizedOverlay;
import com.galvovio.kmv.maps.TexacoFuelStationItemizedOverlay;
import com.galvovio.kmv.transactions.Transactions;
import com.galvovio.kmv.user.FavoriteStation;
import com.galvovio.kmv.user.FavoriteStationCity;
import com.galvovio.kmv.user.FavoriteStationNeighborhood;
import com.galvovio.kmv.user.FavoriteStationState;
import com.galvovio.kmv.user.NewUserFull;
import com.galvovio.kmv.ws.Station;
import com.galvovio.kmv.ws.Transaction;
import com.galvovio.kmv.ws.TransactionResponse;
import com.galvovio.kmv.ws.User;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Edit profile, favorite station, statement, find a station, instructions.
 */
public class ProfileMapJobsTest extends AppTest {

	private Home home() {
		// Signing in must come before Home starts so that Home opens with a stored session.
		signIn();
		return start(Home.class);
	}

	/** NewUserFull as Home's menu starts it, kept under a controller for its pause and resume. */
	private ActivityController<NewUserFull> editProfile(Home home) {
		// clickMenuItem reports whether the item was handled, so asserting true fails if the menu
		// has no edit entry.
		assertTrue(shadowOf(home).clickMenuItem(R.id.item_edit_user));
		// Uses the intent Home actually started instead of building one, so the test checks which
		// screen the menu opens and keeps any extras Home put on it.
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(NewUserFull.class.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume. The controller is returned rather than the activity
		// so the chain test can pause and resume the editor around the results it gets back.
		ActivityController<NewUserFull> editor = Robolectric.buildActivity(NewUserFull.class, intent).setup();
		// Lets work the editor posted to the main looper finish before the form is read.
		idle();
		return editor;
	}

	@Test
	public void editProfileSavesAndReturnsHomeWithUpdateMessage() {
		NewUserFull editor = editProfile(home()).get();
		User user = User.getInstanceOf();
		assertEquals(user.getFirstName(), text(editor, R.id.edtEditUserFirstName));
		assertEquals(user.getEmail(), text(editor, R.id.edtEditUserEmail));
		// The expected mobile is a fixed value of the signed-in test user, not read from User.
		assertEquals("98765432", text(editor, R.id.edtEditUserMobile));
		assertEquals(user.getPrefferedStation().getName(), text(editor, R.id.txtSetFavorite));

		// nanoTime makes the address differ from anything an earlier save left in User, so the
		// later check proves this save changed it.
		String address = "Rua Teste " + System.nanoTime();
		type(editor, R.id.edtEditUserAddress, address);
		click(editor, R.id.btnEditUserSave);

		// The success dialog is checked only after control is back on Home.
		Home home = next(editor, Home.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cadastro atualizado com sucesso.", shadowOf(dialog).getMessage().toString());
		assertEquals(app.getString(R.string.joined_success_title), shadowOf(dialog).getTitle().toString());
		// User is read through its static instance, so the saved address must appear there after
		// the save.
		assertEquals(address, User.getInstanceOf().getAddress());
		assertEquals("Maria", text(home, R.id.textViewAppName));
	}

	@Test
	public void favoriteStationChainSetsChosenStation() {
		ActivityController<NewUserFull> editor = editProfile(home());
		// The editor is paused while the chain runs on top of it. The resume after the results
		// come back is what brings the chosen station into the form.
		click(editor.get(), R.id.btnEditUserSetStation);
		editor.pause();
		FavoriteStationState state = next(editor.get(), FavoriteStationState.class);
		// The state spinner must list exactly Station's states, in the same order.
		assertEquals(new Station().getStates(), items(state, R.id.spnEditUserState));
		assertEquals("RJ", selected(state, R.id.spnEditUserState));
		click(state, R.id.btnNext);
		FavoriteStationCity city = next(state, FavoriteStationCity.class);
		assertEquals("Rio de Janeiro", selected(city, R.id.spnEditUserCity));
		click(city, R.id.btnNext);
		FavoriteStationNeighborhood hood = next(city, FavoriteStationNeighborhood.class);
		assertEquals("Copacabana", selected(hood, R.id.spnEditUserNeighborhood));
		click(hood, R.id.btnNext);
		FavoriteStation pick = next(hood, FavoriteStation.class);
		Spinner stations = pick.findViewById(R.id.spnEditUserStation);
		// Selects by name rather than by position, so the order of the station list does not
		// matter.
		for (int i = 0; i < stations.getCount(); i++)
			if (((Station) stations.getItemAtPosition(i)).getName().equals("Posto Barata Ribeiro"))
				stations.setSelection(i);
		click(pick, R.id.btnNext);

		// Results go back innermost first, each step to the one that started it, so the chosen
		// station travels from the station list up to the editor.
		returnResult(hood, pick);
		returnResult(city, hood);
		returnResult(state, city);
		returnResult(editor.get(), state);
		editor.resume();
		Station chosen = User.getInstanceOf().getPrefferedStation();
		// The five fields are compared as one list, so a failure shows all of them at once.
		assertEquals(Arrays.asList("2", "RJ", "Rio de Janeiro", "Copacabana", "Posto Barata Ribeiro"),
				Arrays.asList(chosen.getId(), chosen.getState(), chosen.getCity(), chosen.getNeighborhood(), chosen.getName()));
		assertEquals("Posto Barata Ribeiro", text(editor.get(), R.id.txtSetFavorite));
	}

	@Test
	public void statementShowsBalanceExpiryAndRowsByPeriod() {
		Home home = home();
		click(home, R.id.btnDashboardTransactions);
		Transactions screen = next(home, Transactions.class);
		// Loads the same data the screen shows, so the expected strings can be built from it.
		TransactionResponse data = Transaction.loadTransactions(app);
		assertEquals(String.format(app.getString(R.string.transaction_km_balance), User.getInstanceOf().getKmBalance()),
				text(screen, R.id.txtTransactionBalance));
		// end_of_month comes as year-month-day and the screen shows day/month. For example,
		// 2024-06-30 splits into [2024, 06, 30] and is shown as 30/06.
		String[] end = data.getEndOfMonth().split("-");
		assertEquals(String.format(app.getString(R.string.transaction_km_to_expire), end[2] + "/" + end[1],
				data.getKmsToExpire()), text(screen, R.id.txtTransactionKmToExpire));

		ListAdapter rows = screen.getListView().getAdapter();
		// Before the period spinner is touched, the list holds the 7-day period.
		int week = rows.getCount();
		assertEquals(within(data, 7), week);
		View first = rows.getView(0, null, screen.getListView());
		assertEquals(data.getTransactions().get(0).getQuantity() + " km",
				((TextView) first.findViewById(R.id.txtTransactionValue)).getText().toString());
		((Spinner) screen.findViewById(R.id.spnPeriod)).setSelection(1);
		// Lets the spinner's selection handler run and refilter the list before it is counted.
		idle();
		int fortnight = rows.getCount();
		assertEquals(within(data, 15), fortnight);
		((Spinner) screen.findViewById(R.id.spnPeriod)).setSelection(2);
		idle();
		assertEquals(within(data, 30), rows.getCount());
		// Checks that the data really separates the three periods. Without this, equal counts
		// would let the period checks pass without telling the periods apart.
		assertTrue(week < fortnight && fortnight < rows.getCount());
	}

	@Test
	public void statementAfterRotationKeepsExpiryLineAndPeriodFilter() {
		Home home = home();
		click(home, R.id.btnDashboardTransactions);
		// Built through a controller so that the same screen can be recreated.
		ActivityController<Transactions> screen = Robolectric.buildActivity(Transactions.class,
				shadowOf(home).getNextStartedActivity()).setup();
		idle();
		String expiry = text(screen.get(), R.id.txtTransactionKmToExpire);
		// recreate destroys the activity and builds a new one, as a rotation does.
		Transactions rotated = screen.recreate().get();
		idle();
		assertEquals(View.VISIBLE, rotated.findViewById(R.id.txtTransactionKmToExpire).getVisibility());
		assertEquals(expiry, text(rotated, R.id.txtTransactionKmToExpire));
		((Spinner) rotated.findViewById(R.id.spnPeriod)).setSelection(2);
		idle();
		// The period filter must still work on the recreated screen's list.
		assertEquals(within(Transaction.loadTransactions(app), 30), rotated.getListView().getAdapter().getCount());
	}

	@Test
	public void findStationPinsNearbyStationsByBrandAndTapShowsDetails() throws Exception {
		FindStation map = openMap(-22.9711, -43.1822);
		MapView mapView = map.findViewById(R.id.mapview);
		// Polls until there are three overlays with the location overlay last, and fails after ten
		// seconds. The three are the two brand pin overlays and the location overlay.
		for (long t = System.currentTimeMillis(); !(last(mapView) instanceof GalvovioMyLocationOverlay
				&& mapView.getOverlays().size() == 3); idle()) {
			assertTrue("no pins after the fix", System.currentTimeMillis() - t < 10000);
			Thread.sleep(20);
			// The check runs after the sleep and before the next idle. If pins appear at that
			// point, the map was changed without going through the main looper.
			assertEquals("map changed off the UI thread", 1, mapView.getOverlays().size());
		}
		FuelStationItemizedOverlay ipp = overlay(mapView, IpirangaFuelStationItemizedOverlay.class);
		FuelStationItemizedOverlay texaco = overlay(mapView, TexacoFuelStationItemizedOverlay.class);
		assertEquals(new HashSet<String>(Arrays.asList("Posto Atlântica", "Posto Siqueira Campos", "Posto Voluntários")),
				names(ipp));
		assertEquals(new HashSet<String>(Arrays.asList("Posto Barata Ribeiro", "Posto Copacabana Sul")), names(texaco));

		// Each pin's snippet holds its station's index in FindStation's list, which getFuelStation
		// resolves to the station.
		for (int i = 0; i < texaco.size(); i++)
			if (FindStation.getFuelStation(Integer.parseInt(texaco.getItem(i).getSnippet())).getName()
					.equals("Posto Barata Ribeiro"))
				assertTrue(mapView.dispatchTap(texaco.getItem(i).getPoint()));
		// Lets the tap's handler show its dialog.
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.info_title), shadowOf(dialog).getTitle().toString());
		// The dialog message is the station name, a line break, then the address.
		assertEquals("Posto Barata Ribeiro\nRua Barata Ribeiro, 370", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void instructionsLoadTheBundledPage() {
		Home home = home();
		click(home, R.id.btnDashboardInstructions);
		Instructions screen = next(home, Instructions.class);
		WebView page = screen.findViewById(R.id.webviewInstructions);
		// The instructions page comes from the app's bundled assets, not from the network.
		assertEquals("file:///android_asset/instructions.html", shadowOf(page).getLastLoadedUrl());
	}

	/** Opens the map from Home and gives the device a first location fix there. */
	static FindStation openMap(double latitude, double longitude) {
		// Static so that the rules test can open the map at other coordinates.
		Context app = RuntimeEnvironment.getApplication();
		// Location permissions are granted before the map starts so that it can listen for fixes.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Signs in through User.login directly. A null return is what the test takes as success.
		assertNull(new User(CPF, PASSWORD).login(app));
		Home home = start(Home.class);
		click(home, R.id.btnDashboardFindStation);
		FindStation map = next(home, FindStation.class);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// The fix carries the current time, as a live fix would.
		fix.setTime(System.currentTimeMillis());
		LocationManager locations = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
		// The shadow LocationManager hands this fix to the listeners the map registered.
		shadowOf(locations).simulateLocation(fix);
		idle();
		return map;
	}

	private static Overlay last(MapView mapView) {
		// Works on a copy of the overlay list and returns null while the list is empty, which
		// keeps the wait loop polling.
		List<Overlay> overlays = new ArrayList<Overlay>(mapView.getOverlays());
		return overlays.isEmpty() ? null : overlays.get(overlays.size() - 1);
	}

	private static FuelStationItemizedOverlay overlay(MapView mapView, Class<?> brand) {
		for (Overlay o : new ArrayList<Overlay>(mapView.getOverlays()))
			if (brand.isInstance(o))
				return (FuelStationItemizedOverlay) o;
		// Fails with the brand's name when no overlay of that class is on the map.
		throw new AssertionError("no overlay " + brand.getSimpleName());
	}

	private static Set<String> names(FuelStationItemizedOverlay pins) {
		// A set, so the order of the pins and any repeats do not matter.
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < pins.size(); i++)
			names.add(FindStation.getFuelStation(Integer.parseInt(pins.getItem(i).getSnippet())).getName());
		return names;
	}

	/** Rows dated after today (UTC) minus the period, as the statement's rule counts them. */
	private static int within(TransactionResponse data, int days) {
		// A row counts only if its date is strictly after today in UTC minus the period. With 7
		// days, a row dated 6 days ago is kept and one dated exactly 7 days ago is left out.
		LocalDate limit = LocalDate.now(ZoneOffset.UTC).minusDays(days);
		int count = 0;
		for (Transaction t : data.getTransactions())
			if (LocalDate.parse(t.getDate()).isAfter(limit))
				count++;
		return count;
	}

	static List<String> items(Activity screen, int spinner) {
		Spinner view = screen.findViewById(spinner);
		// Items are compared by toString, so Station items appear as whatever their toString
		// gives.
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < view.getCount(); i++)
			items.add(view.getItemAtPosition(i).toString());
		return items;
	}

	static String selected(Activity screen, int spinner) {
		// Uses toString as items does, so the two results can be compared.
		return ((Spinner) screen.findViewById(spinner)).getSelectedItem().toString();
	}
}
