/*
 * Checks the rules beneath the user flows. These include the profile form refusing to save with an
 * empty field or no favorite station, a save resent after rotation, and the station lists
 * narrowing by the earlier choice. They also cover failing station lists, how the statement signs
 * and filters rows, and the map with no station near. Statement answers are built as JSON strings
 * with row and quote, and place builds the extras each station step reads. Some tests make a path
 * fail on purpose, so a call that should not happen shows up as a wrong toast.
 */
package com.galvovio.kmv;

import static com.galvovio.kmv.ProfileMapJobsTest.items;
import static com.galvovio.kmv.ProfileMapJobsTest.selected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.Spinner;

import com.galvovio.kmv.maps.FindStation;
import com.galvovio.kmv.maps.GalvovioMyLocationOverlay;
import com.galvovio.kmv.transactions.Transactions;
import com.galvovio.kmv.user.FavoriteStation;
import com.galvovio.kmv.user.FavoriteStationCity;
import com.galvovio.kmv.user.FavoriteStationNeighborhood;
import com.galvovio.kmv.user.FavoriteStationState;
import com.galvovio.kmv.user.NewUserFull;
import com.galvovio.kmv.ws.FuelStation;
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
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The rules under the profile, the favorite station, the statement and the map: the profile
 * form's checks, the station-list cascade, the statement's signs, periods and failures, and the map
 * far from every station.
 */
public class StatementStationRulesTest extends AppTest {

	/** Any PUT /users that slips through answers this refusal, which would then be the toast. */
	private static final String CALLED = "{\"errors\":[\"chamada indevida\"]}";

	private NewUserFull profileForm() {
		signIn();
		// If the form did call PUT /users, the toast would be this refusal instead of
		// fill_all_fields.
		fault("/users", 422, CALLED);
		return start(NewUserFull.class);
	}

	@Test
	public void profileSaveWithEmptyFieldAsksToFillAllWithoutCall() {
		NewUserFull form = profileForm();
		// Only the landline field is emptied, so the check must catch a single blank field.
		type(form, R.id.edtEditUserLandline, "");
		click(form, R.id.btnEditUserSave);
		assertEquals(app.getString(R.string.fill_all_fields), toast());
		// No screen is started, so the form stays open.
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void profileSaveWithoutFavoriteStationAsksToFillAll() {
		signIn();
		// With no favorite station, the form shows no_favorite_station, and saving must stop at
		// the same fill_all_fields check.
		User.getInstanceOf().setPrefferedStation(null);
		fault("/users", 422, CALLED);
		NewUserFull form = start(NewUserFull.class);
		assertEquals(app.getString(R.string.no_favorite_station), text(form, R.id.txtSetFavorite));
		click(form, R.id.btnEditUserSave);
		assertEquals(app.getString(R.string.fill_all_fields), toast());
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void profileSaveRunningWhenRotatedIsSentAgain() {
		signIn();
		ActivityController<NewUserFull> controller = Robolectric.buildActivity(NewUserFull.class).setup();
		idle();
		fault("/users", 500, "oops"); // this first request is lost with the rotation
		// The click is sent directly and the screen is recreated before idling, so the first
		// request is still running when the screen is rebuilt.
		controller.get().findViewById(R.id.btnEditUserSave).performClick();
		// With the fault cleared, the request sent again after recreation succeeds.
		clearFaults();
		controller.recreate();
		next(controller.get(), Home.class);
		// The marital status reaching User shows that the request sent again went through.
		assertEquals("Casado(a)", User.getInstanceOf().getMaritalStatus());
	}

	@Test
	public void citiesFollowTheStateChosen() {
		FavoriteStationState states = start(FavoriteStationState.class);
		Spinner spinner = states.findViewById(R.id.spnEditUserState);
		// SP is chosen by its position in the spinner's own items.
		spinner.setSelection(items(states, R.id.spnEditUserState).indexOf("SP"));
		click(states, R.id.btnNext);
		FavoriteStationCity sp = next(states, FavoriteStationCity.class);
		// Sorted, so the order of the service's list does not matter.
		assertEquals(Arrays.asList("Campinas", "São Paulo"), sorted(items(sp, R.id.spnEditUserCity)));

		// Starts the city step directly with the extras the chain would pass, with no neighborhood
		// or station.
		FavoriteStationCity rj = start(FavoriteStationCity.class, place(FavoriteStationCity.class, "RJ", "Rio de Janeiro", null, null));
		assertEquals(Arrays.asList("Niterói", "Rio de Janeiro"), sorted(items(rj, R.id.spnEditUserCity)));
		assertEquals("Rio de Janeiro", selected(rj, R.id.spnEditUserCity));
	}

	@Test
	public void neighborhoodsAndStationsFollowStateCityAndNeighborhood() {
		FavoriteStationNeighborhood hoods = start(FavoriteStationNeighborhood.class,
				place(FavoriteStationNeighborhood.class, "RJ", "Rio de Janeiro", null, null));
		List<String> names = items(hoods, R.id.spnEditUserNeighborhood);
		assertEquals(Arrays.asList("Barra da Tijuca", "Botafogo", "Copacabana"), sorted(names));
		((Spinner) hoods.findViewById(R.id.spnEditUserNeighborhood)).setSelection(names.indexOf("Botafogo"));
		click(hoods, R.id.btnNext);
		FavoriteStation botafogo = next(hoods, FavoriteStation.class);
		Spinner stations = botafogo.findViewById(R.id.spnEditUserStation);
		// Botafogo has exactly one station, so the list narrows by neighborhood and not only by
		// city.
		assertEquals(1, stations.getCount());
		assertEquals("Posto Voluntários", ((Station) stations.getItemAtPosition(0)).getName());
	}

	@Test
	public void failingStationListsToastAndCloseEachStep() {
		String[] paths = { "/stations/states", "/stations/cities", "/stations/neighborhoods", "/stations" };
		List<Class<? extends Activity>> steps = Arrays.asList(FavoriteStationState.class,
				FavoriteStationCity.class, FavoriteStationNeighborhood.class, FavoriteStation.class);
		// All four list paths fail, so each step fails no matter which list it loads.
		for (String path : paths)
			fault(path, 500, "");
		for (Class<? extends Activity> step : steps) {
			// Every step gets the same extras, and each must toast and finish on its own.
			Activity screen = start(step, place(step, "RJ", "Rio de Janeiro", "Copacabana", null));
			assertEquals(app.getString(R.string.station_info_retrieval_failed), toast());
			assertTrue(step.getSimpleName(), screen.isFinishing());
		}
	}

	@Test
	public void statementSignsRedemptionsAndCreditsAndZeroes() {
		signIn();
		// Mixes types, a null description, a zero km, a null km and an upper-case type.
		fault("/users/transactions", 200, "{\"kms_to_expire\":\"300\",\"end_of_month\":\"2024-06-30\",\"transactions\":["
				+ row(null, "2024-06-05", "150", "Resgate") + "," + row("Abastecimento", "2024-06-04", "80", "Acúmulo") + ","
				+ row("Zero", "2024-06-03", "0", "Resgate") + "," + row("Nada", "2024-06-02", null, "Resgate") + ","
				+ row("Troca", "2024-06-01", "20", "RESGATE") + "]}");
		TransactionResponse data = Transaction.loadTransactions(app);
		List<String> kms = new ArrayList<String>();
		for (Transaction t : data.getTransactions())
			kms.add(t.getQuantity());
		// Resgate rows become negative and Acúmulo rows get a plus sign. A zero or null km shows
		// as plain 0. RESGATE still gives -20, so the type match ignores case.
		assertEquals(Arrays.asList("-150", "+80", "0", "0", "-20"), kms);
		// A null description stays null in the address.
		assertNull(data.getTransactions().get(0).getAddress());
		assertEquals("Abastecimento", data.getTransactions().get(1).getAddress());
		assertEquals("300", data.getKmsToExpire());
		assertEquals("2024-06-30", data.getEndOfMonth());
	}

	@Test
	public void statementPeriodsCountOnlyRowsNewerThanThePeriod() {
		// Ages sit on each side of the 7, 15 and 30 day limits.
		int[] daysAgo = { 0, 1, 6, 7, 14, 15, 29, 30, 31 };
		StringBuilder rows = new StringBuilder();
		for (int d : daysAgo)
			rows.append(rows.length() == 0 ? "" : ",").append(row("Abastecimento", daysAgo(d), "10", "Acúmulo"));
		Transactions screen = statement(rows.toString(), null);
		ListAdapter list = screen.getListView().getAdapter();
		// With 7 days, only rows aged 0, 1 and 6 are after the limit, giving 3. The row aged 7
		// falls on the limit and is left out.
		assertEquals(3, list.getCount());
		Spinner period = screen.findViewById(R.id.spnPeriod);
		period.setSelection(1);
		idle();
		// With 15 days, rows aged 0, 1, 6, 7 and 14 count, giving 5.
		assertEquals(5, list.getCount());
		period.setSelection(2);
		idle();
		// With 30 days, rows aged 15 and 29 are added, giving 7. Rows aged 30 and 31 stay out.
		assertEquals(7, list.getCount());
		// A null kms_to_expire fills the expiry text with an empty string.
		assertEquals(String.format(app.getString(R.string.transaction_km_to_expire), "30/06", ""),
				text(screen, R.id.txtTransactionKmToExpire));
	}

	@Test
	public void statementWithUnparseableDateCountsNoRows() {
		Transactions screen = statement(row("Abastecimento", daysAgo(1), "10", "Acúmulo") + ","
				+ row("Abastecimento", "ontem", "10", "Acúmulo"), "\"5\"");
		// One unparseable date leaves the whole list empty, not just that row missing.
		assertEquals(0, screen.getListView().getAdapter().getCount());
	}

	@Test
	public void statementFailureShowsNetworkErrorAndNoExpiryLine() {
		signIn();
		fault("/users/transactions", 500, "");
		Transactions screen = start(Transactions.class);
		assertEquals(app.getString(R.string.network_error_try_again), toast());
		// On a failed load the expiry line is hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.txtTransactionKmToExpire).getVisibility());
	}

	@Test
	public void loadTransactionsNullsOnNoTokenRefusalAndBadJson() {
		signIn();
		// Each of a refusal, truncated JSON and a missing token must make loadTransactions return
		// null.
		fault("/users/transactions", 500, "{\"errors\":[\"x\"]}");
		assertNull(Transaction.loadTransactions(app));
		fault("/users/transactions", 200, "{\"kms_to_expire\": 1, \"transactions\": [");
		assertNull(Transaction.loadTransactions(app));
		prefs().edit().remove("Token").commit();
		assertNull(Transaction.loadTransactions(app));
	}

	@Test
	public void loadTransactionsMapsJsonNullsToJavaNull() {
		signIn();
		fault("/users/transactions", 200,
				"{\"kms_to_expire\":null,\"end_of_month\":null,\"transactions\":[]}");
		TransactionResponse data = Transaction.loadTransactions(app);
		assertNull(data.getKmsToExpire());
		assertNull(data.getEndOfMonth());
		assertTrue(data.getTransactions().isEmpty());
	}

	@Test
	public void mapFarFromEveryStationAddsNoPins() throws Exception {
		// Searches directly first, to prove that no station is near these coordinates.
		assertTrue(FuelStation.getNearbyFuelStationsData(-3.7319, -38.5267).isEmpty());
		FindStation map = ProfileMapJobsTest.openMap(-3.7319, -38.5267);
		// Waits until the search has stored its answer, failing after ten seconds.
		for (long t = System.currentTimeMillis(); !loaded();) {
			assertTrue("no search after the fix", System.currentTimeMillis() - t < 10000);
			Thread.sleep(20);
		}
		List<Overlay> overlays = new ArrayList<Overlay>(((MapView) map.findViewById(R.id.mapview)).getOverlays());
		assertEquals(1, overlays.size());
		assertTrue(overlays.get(0) instanceof GalvovioMyLocationOverlay);
	}

	/** True once FindStation holds the search's answer (an empty list throws out of bounds). */
	private static boolean loaded() {
		try {
			// Before a search has stored a list this throws NullPointerException. With an empty
			// list it throws IndexOutOfBoundsException, which also means the search has finished.
			FindStation.getFuelStation(0);
			return true;
		} catch (IndexOutOfBoundsException e) {
			return true;
		} catch (NullPointerException e) {
			return false;
		}
	}

	private Transactions statement(String rows, String kmsToExpire) {
		signIn();
		// kmsToExpire goes into the JSON as it is, so callers pass JSON text such as null or
		// "\"5\"".
		fault("/users/transactions", 200, "{\"kms_to_expire\":" + kmsToExpire
				+ ",\"end_of_month\":\"2024-06-30\",\"transactions\":[" + rows + "]}");
		return start(Transactions.class);
	}

	private static String row(String description, String date, String kms, String type) {
		// kms goes in as a bare number, or as JSON null when it is null.
		return "{\"description\":" + quote(description) + ",\"date\":" + quote(date) + ",\"kms\":"
				+ (kms == null ? "null" : kms) + ",\"type\":" + quote(type) + "}";
	}

	private static String quote(String text) {
		// Adds no escaping, so the text must contain no double quotes.
		return text == null ? "null" : "\"" + text + "\"";
	}

	private static String daysAgo(int days) {
		// Uses UTC, the same day boundary that within uses.
		return LocalDate.now(ZoneOffset.UTC).minusDays(days).toString();
	}

	private static Intent place(Class<? extends Activity> step, String state, String city, String neighborhood,
			String station) {
		// Extras passed as null are still put on the intent, with a null value.
		return new Intent(RuntimeEnvironment.getApplication(), step)
				.putExtra("state", state).putExtra("city", city).putExtra("neighborhood", neighborhood)
				.putExtra("station", station);
	}

	private static List<String> sorted(List<String> items) {
		// Sorts a copy, so the list passed in keeps its order.
		List<String> copy = new ArrayList<String>(items);
		Collections.sort(copy);
		return copy;
	}
}
