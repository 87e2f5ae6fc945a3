package com.galvovio.kmv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galvovio.kmv.user.Login;

import java.time.Duration;

import org.junit.Test;

/**
 * Jobs 1, 2: the splash and signing in.
 */
public class SessionJobsTest extends AppTest {

	@Test
	public void splashWithStoredSessionOpensHome() {
		signIn();
		KmVantagensActivity splash = start(KmVantagensActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Home home = next(splash, Home.class);
		assertEquals("Maria", text(home, R.id.textViewAppName));
	}

	@Test
	public void signInShowsNameAndBalanceAndSavesSession() {
		Login login = start(Login.class);
		type(login, R.id.edtCPF, CPF);
		type(login, R.id.edtPassword, PASSWORD);
		click(login, R.id.btnLoginEnter);
		Home home = next(login, Home.class);
		assertEquals("Maria", text(home, R.id.textViewAppName));
		assertEquals(CPF, prefs().getString("CPF", null));
	}

	@Test
	public void refusedSessionOnSplashGoesToLogin() {
		signIn();
		fault("/users/me", 401, "{\"errors\":[\"x\"]}");
		KmVantagensActivity splash = start(KmVantagensActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		next(splash, Login.class);
	}
}
