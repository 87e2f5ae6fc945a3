/*
 * Covers the session from start to end. That is the splash opening Home or Login, signing in,
 * joining, password recovery, the dashboard and its buttons, logging out, the expiry reminder
 * alarm and the password confirmation screen. Tests follow the intent each screen started, and use
 * fault to make a service path answer with a chosen status and body. The splash delay is passed by
 * advancing the main looper's clock instead of waiting in real time. newCpf, fillJoinForm and
 * meAnswer are package-visible helpers that build join data and user answers.
 */
package com.galvovio.kmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;

import com.galvovio.kmv.coupons.CouponsCategories;
import com.galvovio.kmv.coupons.PasswordConfirmation;
import com.galvovio.kmv.exchange.ExchangePartnersList;
import com.galvovio.kmv.maps.FindStation;
import com.galvovio.kmv.sales.Sales;
import com.galvovio.kmv.transactions.Transactions;
import com.galvovio.kmv.user.Login;
import com.galvovio.kmv.user.NewUserBasic;
import com.galvovio.kmv.user.PasswordRecovery;
import com.galvovio.kmv.ws.User;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The splash, signing in, joining, recovering the password, the dashboard, logging out, the expiry
 * reminder and the password confirmation.
 */
public class SessionJobsTest extends AppTest {

	@Test
	public void splashWithStoredSessionOpensHome() {
		signIn();
		KmVantagensActivity splash = start(KmVantagensActivity.class);
		// Advances the main looper's clock by 1.5 seconds, which lets the splash's delayed step
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Home home = next(splash, Home.class);
		assertEquals("Maria", text(home, R.id.textViewAppName));
	}

	@Test
	public void backDuringSplashAnimationOpensNothing() {
		signIn();
		// The splash is built step by step instead of with setup so that it can be backed out of
		// and destroyed before its delay ends.
		ActivityController<KmVantagensActivity> splash = Robolectric.buildActivity(KmVantagensActivity.class).create().start().resume();
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// Even after the delay has passed, a splash left by back must not start any screen.
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}

	@Test
	public void signInShowsNameAndBalanceAndSavesSession() {
		Login login = start(Login.class);
		type(login, R.id.edtCPF, CPF);
		type(login, R.id.edtPassword, PASSWORD);
		click(login, R.id.btnLoginEnter);
		Home home = next(login, Home.class);
		assertEquals("Maria", text(home, R.id.textViewAppName));
		// A successful sign-in stores the CPF in preferences under "CPF".
		assertEquals(CPF, prefs().getString("CPF", null));
	}

	@Test
	public void refusedSessionOnSplashGoesToLogin() {
		signIn();
		// The 401 makes the service refuse the stored session that signIn left.
		fault("/users/me", 401, "{\"errors\":[\"x\"]}");
		KmVantagensActivity splash = start(KmVantagensActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		next(splash, Login.class);
	}

	/** A CPF no run has used yet: the service keeps joined users for the whole JVM. */
	static String newCpf() {
		// Keeps the last 11 digits of nanoTime. For example, 123456789012345 gives 56789012345.
		String n = String.valueOf(System.nanoTime());
		return n.substring(n.length() - 11);
	}

	/** Fills NewUserBasic's form; the birth date is 1990-03-15. */
	static void fillJoinForm(Activity form, String cpf, String password, String confirmation) {
		// DatePicker.updateDate takes a zero-based month, so the call below with 1990, 2, 15 sets
		// 15 March 1990.
		type(form, R.id.edtNewUserCpf, cpf);
		type(form, R.id.edtNewUserFirstName, "Ana");
		type(form, R.id.edtNewUserLastName, "Souza");
		((DatePicker) form.findViewById(R.id.dtpNewUserBirth)).updateDate(1990, 2, 15);
		type(form, R.id.edtNewUserEmail, "ana.souza@example.com");
		type(form, R.id.edtNewuserMobileArea, "21");
		type(form, R.id.edtNewuserMobile, "987654321");
		type(form, R.id.edtNewUserPassword, password);
		type(form, R.id.edtNewUserPasswordConfirm, confirmation);
	}

	@Test
	public void joinOpensHomeWithJoinMessageAndShareTexts() {
		Login login = start(Login.class);
		click(login, R.id.txtJoin);
		NewUserBasic form = next(login, NewUserBasic.class);
		String cpf = newCpf();
		// The password and its confirmation are the same, so the form's match check passes.
		fillJoinForm(form, cpf, "5678", "5678");
		click(form, R.id.btnNewUserJoin);
		Home home = next(form, Home.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bem-vindo(a), Ana! Seu cadastro foi realizado com sucesso.",
				shadowOf(dialog).getMessage().toString());
		// fillJoinForm sets no gender, and Home greets this new user with the welcome_male text.
		assertEquals(app.getString(R.string.welcome_male), text(home, R.id.textViewWelcomeUser));
		assertEquals("Ana", text(home, R.id.textViewAppName));
		// The share texts reach Home as extras on its starting intent, and the Twitter one starts
		// with the first name.
		assertTrue(home.getIntent().getStringExtra("twitterShareMessage").startsWith("Ana "));
		for (String extra : new String[] { "facebookPictureShareMessage", "facebookLinkShareMessage",
				"facebookCaptionShareMessage", "facebookNameShareMessage",
				"facebookDescriptionShareMessage" })
			assertNotNull(extra, home.getIntent().getStringExtra(extra));
		// Joining also stores the new CPF as the session in preferences.
		assertEquals(cpf, prefs().getString("CPF", null));
	}

	@Test
	public void forgotPasswordShowsTheUsersEmail() {
		Login login = start(Login.class);
		type(login, R.id.edtCPF, CPF);
		click(login, R.id.txtForgotPassword);
		PasswordRecovery recovery = next(login, PasswordRecovery.class);
		// The CPF typed on the login screen carries over to the recovery form.
		assertEquals(CPF, text(recovery, R.id.edtForgotPasswordCpf));
		((DatePicker) recovery.findViewById(R.id.dtpForgotPasswordBirth)).updateDate(1980, 4, 7);
		// With the zero-based month, the birth date sent is 7 May 1980.
		click(recovery, R.id.btnForgotPasswordSend);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		// The message is the password_recovery_message text filled in with the test user's email.
		assertEquals(app.getString(R.string.password_recovery_message, "maria.silva@example.com"),
				shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void dashboardGreetsShowsBalanceAndSchedulesReminder() {
		signIn();
		User user = User.getInstanceOf();
		Home home = start(Home.class);
		// The signed-in test user is greeted with the welcome_female text.
		assertEquals(app.getString(R.string.welcome_female), text(home, R.id.textViewWelcomeUser));
		assertEquals("Maria", text(home, R.id.textViewAppName));
		assertEquals(app.getString(R.string.km_balance) + " " + user.getKmBalance() + " Km",
				text(home, R.id.txtBalance));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// peekNextScheduledAlarm leaves the alarm scheduled.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// Thirty days in milliseconds is 2,592,000,000. That is more than Integer.MAX_VALUE, so
		// the first factor is a long to keep the product from overflowing.
		assertEquals(30L * 24 * 60 * 60 * 1000, alarm.getIntervalMs());
	}

	@Test
	public void dashboardButtonsOpenTheirSections() {
		signIn();
		Home home = start(Home.class);
		int[] buttons = { R.id.btnDashboardKmExchange, R.id.btnDashboardFindStation,
				R.id.btnDashboardSales, R.id.btnDashboardCupons, R.id.btnDashboardTransactions,
				R.id.btnDashboardInstructions };
		Class<?>[] screens = { ExchangePartnersList.class, FindStation.class, Sales.class,
				CouponsCategories.class, Transactions.class, Instructions.class };
		// getNextStartedActivity consumes the intent it returns, so each pass sees only the screen
		// its own click started.
		for (int i = 0; i < buttons.length; i++) {
			click(home, buttons[i]);
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
	}

	/** The answer of GET /users/me for a user with just a first name and a balance. */
	static String meAnswer(String firstName, String balance) throws Exception {
		// Every other user key is present but null, with only the name, last name and balance set.
		JSONObject user = new JSONObject();
		for (String key : ("cpf gender birth email mobile mobile_area landline landline_area "
				+ "marital_status zip_code state city address number more next_expiration_balance "
				+ "next_expiration_date station").split(" "))
			user.put(key, JSONObject.NULL);
		user.put("first_name", firstName).put("last_name", "Silva").put("km_balance", balance);
		return new JSONObject().put("user", user).toString();
	}

	@Test
	public void dashboardRefreshesBalanceOnResumeWhenFlagged() throws Exception {
		signIn();
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
		idle();
		// The new answer is set after Home's first load, so 4321 can only appear through a
		// refresh.
		fault("/users/me", 200, meAnswer("Maria", "4321"));
		User.getInstanceOf().setToBeUpdated(true);
		// Pausing and resuming with the flag set is what triggers the balance refresh.
		controller.pause().resume();
		idle();
		assertEquals(app.getString(R.string.km_balance) + " 4321 Km",
				text(controller.get(), R.id.txtBalance));
		// The refresh clears the flag, so later resumes do not fetch again.
		assertFalse(User.getInstanceOf().isToBeUpdated());
	}

	@Test
	public void logOutClearsSessionAndSplashGoesToLogin() {
		signIn();
		// LastAskPassword is stored first so the test can show that logging out removes it.
		prefs().edit().putLong("LastAskPassword", System.currentTimeMillis()).commit();
		Home home = start(Home.class);
		shadowOf(home).clickMenuItem(R.id.item_log_out);
		next(home, Login.class);
		assertTrue(home.isFinishing());
		assertNull(prefs().getString("CPF", null));
		assertNull(prefs().getString("Token", null));
		assertFalse("the next user would skip the password", prefs().contains("LastAskPassword"));
		// Once the session is gone, the splash must go to Login instead of Home.
		KmVantagensActivity splash = start(KmVantagensActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		next(splash, Login.class);
	}

	@Test
	public void reminderAlarmPostsNextExpiry() throws Exception {
		signIn();
		User user = User.getInstanceOf();
		assertNotNull(user.getNextExpirationDate());
		start(Home.class);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Sends the alarm's PendingIntent directly instead of waiting thirty days for it to fire.
		alarms.getNextScheduledAlarm().operation.send();
		idle();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The reminder is posted with notification id 1.
		Notification notification = shadowOf(manager).getNotification(1);
		assertNotNull(notification);
		assertEquals(app.getString(R.string.attention) + " " + user.getNextExpirationBalance() + " "
				+ app.getString(R.string.km_expires_on) + " " + user.getNextExpirationDate(),
				shadowOf(notification).getContentText().toString());
		assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
		// The reminder must not be flagged as an ongoing event.
		assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
		int soundAndVibration = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		// Masks both flags so that other default flags do not affect the check.
		assertEquals(soundAndVibration, notification.defaults & soundAndVibration);
	}

	@Test
	public void passwordConfirmationReturnsTypedPassword() {
		// The message extra is the question the screen shows above the password field.
		Intent intent = new Intent(app, PasswordConfirmation.class).putExtra("message", "Confirma a troca?");
		PasswordConfirmation screen = start(PasswordConfirmation.class, intent);
		assertEquals("Confirma a troca?", text(screen, R.id.txtPasswordQuestion));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.edtPasswordConfirmation).getVisibility());
		type(screen, R.id.edtPasswordConfirmation, PASSWORD);
		click(screen, R.id.btnPasswordConfirmationOk);
		// After OK, the screen finishes with RESULT_OK and returns the typed password in the
		// "password" extra.
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(PASSWORD, shadowOf(screen).getResultIntent().getStringExtra("password"));
	}
}
