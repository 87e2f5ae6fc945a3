/*
 * Drives the sign-in, join, password-recovery, balance-refresh and password-confirmation screens
 * through the helpers of AppTest, checking for each refused input the toast it raises and that no
 * next screen is started. Tests that need a particular service answer register it with fault
 * before acting, and clearFaults drops it again. The rotation tests build the activity with a
 * Robolectric ActivityController and call recreate after the click, then check where the rebuilt
 * screen leads. The preference keys Token, CPF and LastAskPassword are seeded or read directly to
 * set up or check the session state.
 */
package com.galvovio.kmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;

import com.galvovio.kmv.coupons.PasswordConfirmation;
import com.galvovio.kmv.user.Login;
import com.galvovio.kmv.user.NewUserBasic;
import com.galvovio.kmv.user.PasswordRecovery;
import com.galvovio.kmv.ws.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rules and branches the session screens rest on: what each refusal shows and where it leaves
 * the user.
 */
public class UserRulesTest extends AppTest {

	/**
	 * Starts Login, fills both fields and presses Enter, returning the screen so callers can check
	 * what it started; passing an empty string leaves that field blank.
	 */
	private Login login(String cpf, String password) {
		Login login = start(Login.class);
		type(login, R.id.edtCPF, cpf);
		type(login, R.id.edtPassword, password);
		click(login, R.id.btnLoginEnter);
		return login;
	}

	@Test
	public void signInWithoutCpfAsksForIt() {
		Login login = login("", PASSWORD);
		assertEquals(app.getString(R.string.invalid_cpf), toast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void signInWithoutPasswordAsksForIt() {
		Login login = login(CPF, "");
		assertEquals(app.getString(R.string.invalid_password), toast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void refusedCredentialsShowTheServiceText() {
		// 9999 differs from PASSWORD, so the service refuses; its own error text is shown word for
		// word and no Token is saved in the preferences.
		Login login = login(CPF, "9999");
		assertEquals("CPF ou senha inválidos.", toast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(prefs().getString("Token", null));
	}

	@Test
	public void signInNetworkFailureShowsNetworkError() {
		// A 500 on /users/sign_in must give the screen's own network_error_try_again text, not the
		// answer body.
		fault("/users/sign_in", 500, "oops");
		Login login = login(CPF, PASSWORD);
		assertEquals(app.getString(R.string.network_error_try_again), toast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void joinWithDifferentPasswordsClearsThemAndSaysSo() {
		NewUserBasic form = start(NewUserBasic.class);
		// The two passwords differ by one digit; both fields are emptied so the user types them
		// again.
		SessionJobsTest.fillJoinForm(form, SessionJobsTest.newCpf(), "5678", "5679");
		click(form, R.id.btnNewUserJoin);
		assertEquals(app.getString(R.string.passwords_not_match), toast());
		assertEquals("", text(form, R.id.edtNewUserPassword));
		assertEquals("", text(form, R.id.edtNewUserPasswordConfirm));
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void joinWithAnEmptyFieldAsksToFillAllWithoutCallingTheService() {
		// Were the service called, this fault would show the network error instead.
		fault("/users", 500, "oops");
		NewUserBasic form = start(NewUserBasic.class);
		SessionJobsTest.fillJoinForm(form, SessionJobsTest.newCpf(), "5678", "5678");
		// Blanking only the e-mail after a complete fill leaves exactly one empty field.
		type(form, R.id.edtNewUserEmail, "");
		click(form, R.id.btnNewUserJoin);
		assertEquals(app.getString(R.string.fill_all_fields), toast());
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void joinWithTakenCpfShowsTheServiceText() {
		NewUserBasic form = start(NewUserBasic.class);
		// CPF is already registered, unlike newCpf in the other join tests; the form must stay
		// open for correction.
		SessionJobsTest.fillJoinForm(form, CPF, "5678", "5678");
		click(form, R.id.btnNewUserJoin);
		assertEquals("CPF já cadastrado.", toast());
		assertNull(shadowOf(form).getNextStartedActivity());
		assertFalse(form.isFinishing());
	}

	@Test
	public void loginRunningWhenRotatedIsSentAgainWithTheTypedFields() {
		ActivityController<Login> controller = Robolectric.buildActivity(Login.class).setup();
		type(controller.get(), R.id.edtCPF, CPF);
		type(controller.get(), R.id.edtPassword, PASSWORD);
		// recreate rebuilds the activity as a rotation would right after this click, so reaching
		// Home shows the request was sent again from the restored fields.
		controller.get().findViewById(R.id.btnLoginEnter).performClick();
		controller.recreate();
		next(controller.get(), Home.class);
	}

	@Test
	public void joinRunningWhenRotatedIsSentAgainWithTheTypedFields() {
		ActivityController<NewUserBasic> controller = Robolectric.buildActivity(NewUserBasic.class).setup();
		SessionJobsTest.fillJoinForm(controller.get(), SessionJobsTest.newCpf(), "5678", "5678");
		fault("/users", 500, "oops"); // this first request is lost with the rotation
		controller.get().findViewById(R.id.btnNewUserJoin).performClick();
		// Clearing the fault before recreate lets only the request sent again after the rotation
		// succeed, so Home can come only from that one.
		clearFaults();
		controller.recreate();
		next(controller.get(), Home.class);
	}

	@Test
	public void recoveryIsSentAgainOnRotationOnlyWhileRunning() {
		Intent intent = new Intent(app, PasswordRecovery.class).putExtra("cpf", CPF);
		ActivityController<PasswordRecovery> controller = Robolectric.buildActivity(PasswordRecovery.class, intent).setup();
		((DatePicker) controller.get().findViewById(R.id.dtpForgotPasswordBirth)).updateDate(1980, 4, 7);
		// With the date just set (DatePicker months count from zero, so 7 May 1980), Send starts
		// the recovery before the first recreate.
		controller.get().findViewById(R.id.btnForgotPasswordSend).performClick();
		controller.recreate();
		idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// By the second recreate the recovery has finished; were it sent again, this 404 body
		// would appear as a toast, so a null toast shows it was not.
		fault("/users/password", 404, "{\"errors\":[\"enviado de novo\"]}");
		controller.recreate();
		idle();
		assertNull(toast());
	}

	/**
	 * Passes when no alert was ever built or the latest one is no longer showing.
	 */
	private static void assertNoMessageShown() {
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog(); // may be the dismissed progress
		assertTrue(shown == null || !shown.isShowing());
	}

	@Test
	public void recoveryWithoutCpfAsksForIt() {
		// No cpf extra is given, so the screen has no CPF and refuses before any request.
		PasswordRecovery recovery = start(PasswordRecovery.class);
		click(recovery, R.id.btnForgotPasswordSend);
		assertEquals(app.getString(R.string.invalid_cpf), toast());
		assertNoMessageShown();
	}

	@Test
	public void recoveryWithWrongBirthShowsTheServiceText() {
		Intent intent = new Intent(app, PasswordRecovery.class).putExtra("cpf", CPF);
		PasswordRecovery recovery = start(PasswordRecovery.class, intent);
		((DatePicker) recovery.findViewById(R.id.dtpForgotPasswordBirth)).updateDate(1980, 4, 8);
		// 8 May 1980 is one day off the 7 May that succeeds in the rotation test, so the service
		// refuses with its own text.
		click(recovery, R.id.btnForgotPasswordSend);
		assertEquals("CPF ou data de nascimento não conferem.", toast());
		assertNoMessageShown();
	}

	@Test
	public void validateWithoutStoredTokenIsFalseWithoutACall() throws Exception {
		// Were the service called, this answer would make the validation succeed.
		fault("/users/me", 200, SessionJobsTest.meAnswer("Maria", "4321"));
		// Only the CPF is stored, no Token; validate must return false from that alone.
		prefs().edit().putString("CPF", CPF).commit();
		assertFalse(new User().validate(app));
		// A null first name on the shared user shows the /users/me answer was never applied.
		assertNull(User.getInstanceOf().getFirstName());
	}

	@Test
	public void refusedBalanceRefreshSendsToLogin() {
		signIn();
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
		fault("/users/me", 401, "{\"errors\":[\"Sessão expirada ou inválida. Entre novamente.\"]}");
		User.getInstanceOf().setToBeUpdated(true);
		// With setToBeUpdated(true), resuming makes Home refresh and get the 401; it must then
		// open Login, finish itself and clear the shared user's data.
		controller.pause().resume();
		next(controller.get(), Login.class);
		assertTrue(controller.get().isFinishing());
		assertNull(User.getInstanceOf().getFirstName());
	}

	private PasswordConfirmation confirmation() {
		Intent intent = new Intent(app, PasswordConfirmation.class).putExtra("message", "Confirma?");
		return start(PasswordConfirmation.class, intent);
	}

	@Test
	public void emptyPasswordConfirmationAsksAgain() {
		PasswordConfirmation screen = confirmation();
		// OK with the field empty is refused with invalid_password and the screen stays open.
		click(screen, R.id.btnPasswordConfirmationOk);
		assertEquals(app.getString(R.string.invalid_password), toast());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void recentConfirmationSkipsThePassword() {
		// 29 minutes is 1,740,000 ms before now; that counts as recent, so the field is hidden and
		// OK returns RESULT_OK with an empty password.
		prefs().edit().putLong("LastAskPassword", System.currentTimeMillis() - 29 * 60 * 1000L).commit();
		PasswordConfirmation screen = confirmation();
		assertEquals(View.GONE, screen.findViewById(R.id.edtPasswordConfirmation).getVisibility());
		click(screen, R.id.btnPasswordConfirmationOk);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("", shadowOf(screen).getResultIntent().getStringExtra("password"));
	}

	@Test
	public void cancelledConfirmationReturnsCanceled() {
		PasswordConfirmation screen = confirmation();
		type(screen, R.id.edtPasswordConfirmation, PASSWORD);
		// Even with a password typed, Cancel returns RESULT_CANCELED and no intent, so nothing
		// typed is passed back.
		click(screen, R.id.btnPasswordConfirmationCancel);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertNull(shadowOf(screen).getResultIntent());
	}
}
