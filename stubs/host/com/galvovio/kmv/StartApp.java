package com.galvovio.kmv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvovio.kmv.user.Login;

import java.time.Duration;

import loyaltyservice.LoyaltyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the program here, where Robolectric is the app's Android host: the web-service
 * replacement on 127.0.0.1 (port: -Dkmv.port, default 8765) with its seed data, then the app from
 * its launcher, KmVantagensActivity, printing each screen it reaches. With -Dkmv.cpf and
 * -Dkmv.password it also signs in on the Login screen, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		if (System.getProperty("kmv.server") == null) {
			LoyaltyService service = LoyaltyService.start(Integer.getInteger("kmv.port", 8765),
					"stubs/service/seed.json");
			System.setProperty("kmv.server", "http://127.0.0.1:" + service.getPort());
		}
		System.out.println("Service: " + System.getProperty("kmv.server"));
		// The screens' background tasks run as soon as they are started.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		Activity screen = Robolectric.buildActivity(KmVantagensActivity.class).setup().get();
		show(screen);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		screen = next(screen);

		String cpf = System.getProperty("kmv.cpf");
		if (screen instanceof Login && cpf != null) {
			((TextView) screen.findViewById(R.id.edtCPF)).setText(cpf);
			((TextView) screen.findViewById(R.id.edtPassword)).setText(System.getProperty("kmv.password", ""));
			screen.findViewById(R.id.btnLoginEnter).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			screen = next(screen);
		}
	}

	/** Opens the screen the given one started, if any, and prints it. */
	private static Activity next(Activity from) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
			return from;
		Activity screen = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
		show(screen);
		return screen;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void show(Activity screen) {
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder texts = new StringBuilder();
		collect(screen.getWindow().getDecorView(), texts);
		System.out.println("Screen " + screen.getClass().getSimpleName() + ":" + texts);
	}

	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append(" [").append(((TextView) view).getText()).append("]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
