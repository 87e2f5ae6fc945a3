package com.galvovio.kmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.galvovio.kmv.ws.User;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import loyaltyservice.LoyaltyService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The app in Robolectric against the service replacement, which the first test of the run starts
 * on 127.0.0.1 (as the README's start command does) behind a front that can answer a path with a
 * fault, and every later one shares: tests that change the seed user's data compare with what they
 * read before.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static final String CPF = "12345678909";
	protected static final String PASSWORD = "1234";

	/** Canned answers by path ("status body"), for the faults the service never makes. */
	private static final Map<String, String> FAULTS = new ConcurrentHashMap<String, String>();

	static {
		if (System.getProperty("kmv.server") == null) {
			try {
				LoyaltyService service = LoyaltyService.start(0, "stubs/service/seed.json");
				HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
				front.createContext("/", exchange -> forward(exchange, service.getPort()));
				front.start();
				System.setProperty("kmv.server", "http://127.0.0.1:" + front.getAddress().getPort());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Passes a call on to the service, unless a test made its path answer a fault. */
	private static void forward(HttpExchange exchange, int port) throws IOException {
		String fault = FAULTS.get(exchange.getRequestURI().getPath());
		int status;
		byte[] body;
		if (fault != null) {
			status = Integer.parseInt(fault.substring(0, 3));
			body = fault.substring(4).getBytes(StandardCharsets.UTF_8);
		} else {
			HttpURLConnection call = (HttpURLConnection) new URL("http://127.0.0.1:" + port
					+ exchange.getRequestURI()).openConnection();
			call.setRequestMethod(exchange.getRequestMethod());
			for (String header : new String[] { "Authorization", "Content-Type" })
				if (exchange.getRequestHeaders().getFirst(header) != null)
					call.setRequestProperty(header, exchange.getRequestHeaders().getFirst(header));
			byte[] request = exchange.getRequestBody().readAllBytes();
			if (request.length > 0) {
				call.setDoOutput(true);
				call.getOutputStream().write(request);
			}
			status = call.getResponseCode();
			body = (status < 400 ? call.getInputStream() : call.getErrorStream()).readAllBytes();
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** Makes calls to the path answer the status and body until the test ends. */
	protected static void fault(String path, int status, String body) {
		FAULTS.put(path, status + " " + body);
	}

	@After
	public void clearFaults() {
		FAULTS.clear();
	}

	protected KmvApplication app;

	@Before
	public void setUpHost() {
		app = (KmvApplication) RuntimeEnvironment.getApplication();
		// A screen's background task runs as soon as it is started; its result waits for idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Signs the seed user in as Login does, making the session user. */
	protected void signIn() {
		assertNull(new User(CPF, PASSWORD).login(app));
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences("KmvPrefs", 0);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static <T extends Activity> T start(Class<T> screen) {
		return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	/** Opens the screen that the given one started last, which must be of the expected class. */
	protected static <T extends Activity> T next(Activity from, Class<T> expected) {
		idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return start(expected, intent);
	}

	/** Hands the result that a screen started for result finished with back to its caller. */
	protected static void returnResult(Activity caller, Activity called) {
		Intent request = shadowOf(caller).peekNextStartedActivityForResult().intent;
		shadowOf(caller).receiveResult(request, shadowOf(called).getResultCode(),
				shadowOf(called).getResultIntent());
		idle();
	}

	protected static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	protected static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
