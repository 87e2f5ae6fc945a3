/*
 * Asks for a CPF and a birth date and sends a password recovery request for them in a background
 * task. The CPF field starts with the "cpf" intent extra. While a request runs, it is tracked by
 * myTask and myUser, and on a configuration change the next instance gets the user and sends the
 * request again. Errors returned by the request are joined into a toast; a null result shows a
 * dialog built from password_recovery_message and the user's email, and its OK button closes the
 * screen.
 */
package com.galvovio.kmv.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.galvovio.kmv.R;
import com.galvovio.kmv.ws.User;

import java.util.ArrayList;
import java.util.Iterator;

public class PasswordRecovery extends Activity implements View.OnClickListener {
	/* Components */
	private Button btnSend;
	private EditText edtCpf;
	private DatePicker dtpBirth;

	/* Global stuff */
	private PasswordRecoveryTask myTask;
	private User myUser;

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("Esqueci minha senha");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		setContentView(R.layout.forgot_password);

		btnSend = (Button) findViewById(R.id.btnForgotPasswordSend);
		edtCpf = (EditText) findViewById(R.id.edtForgotPasswordCpf);
		dtpBirth = (DatePicker) findViewById(R.id.dtpForgotPasswordBirth);
		btnSend.setOnClickListener(this);

		Intent intent = getIntent();
		String cpf = intent.getStringExtra("cpf");
		// A missing extra gives null, which leaves the field empty.
		edtCpf.setText(cpf);

		/* Recover an already started task (e.g.: orientation change) */
		Object data = getLastNonConfigurationInstance();

		// Data is non-null only when a request was running before the configuration change. It is
		// the user that request was for, sent again with its CPF and birth date: the fields are not
		// read here, since an edited CPF comes back only after onCreate, and the birth date picker
		// keeps none.
		if (data != null) {
			User user = (User) data;
			recoverPassword(user.getCpf(), user.getBirth());
		}
	}

	@Override
	protected void onDestroy() {
		if (myTask != null) {
			myTask.cancel(true);
			myTask.dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The user whose request is running, for onCreate to send it again.
		if (myTask != null) {
			return myUser;
		}
		return null;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnForgotPasswordSend: {
			int year, month, day;

			// Clearing focus commits any value still being typed into the picker's text fields
			// before they are read.
			dtpBirth.clearFocus();
			year = dtpBirth.getYear();
			month = dtpBirth.getMonth() + 1;
			day = dtpBirth.getDayOfMonth();

			// No padding and no time part here: 5 March 1990 gives "1990-3-5".
			String strBirth = year + "-" + month + "-" + day;

			recoverPassword(edtCpf.getText().toString(), strBirth);
			break;
		}
		}
	}

	/* Utilities */
	private void recoverPassword(String cpf, String birth) {
		// Only the CPF is checked; the birth date always has a value.
		if (cpf == null || cpf.length() == 0) {
			Toast.makeText(this, getString(R.string.invalid_cpf),
					Toast.LENGTH_SHORT).show();
			edtCpf.requestFocus();
		} else {
			try {
				// The new User holds only the CPF and birth date. myUser is set before execute, so
				// a rotation during the request can keep it, and any exception from building or
				// starting the task shows the network error toast.
				myUser = new User();
				myUser.setCpf(cpf);
				myUser.setBirth(birth);

				myTask = new PasswordRecoveryTask();
				myTask.execute();
			} catch (Exception e) {
				Toast.makeText(this, getString(R.string.network_error_try_again),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class PasswordRecoveryTask extends
			AsyncTask<Void, Void, ArrayList<String> > {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(PasswordRecovery.this, null,
					getString(R.string.wait), true, true,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							cancel(true);
							PasswordRecovery.this.finish();
						}
					});
		}

		@Override
		protected ArrayList<String>  doInBackground(Void... params) {
			// A null result means success; otherwise it is the list of error messages.
			return myUser.recoverPassword(getApplicationContext());
		}

		@Override
		protected void onPostExecute(ArrayList<String>  errors) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// Cleared first, so once the result is in, no user is kept across a rotation.
			myTask = null;
			if (errors != null) {
				String msg = null;

				Iterator<String> iterator = errors.iterator();

				while (iterator.hasNext()) {
					// Messages are joined with single spaces; an empty list leaves msg null.
					if (msg != null) {
						msg += " " + iterator.next();
					} else {
						msg = iterator.next();
					}
				}

				Toast.makeText(getApplicationContext(), msg,
						Toast.LENGTH_SHORT).show();
			} else {
				AlertDialog alertDialog = new AlertDialog.Builder(
						PasswordRecovery.this).create();

				alertDialog.setMessage(String.format(getString(R.string.password_recovery_message),
						myUser.getEmail()));
				alertDialog.setTitle(R.string.forgot_password);
				alertDialog.setIcon(R.drawable.icon);
				alertDialog.setButton(getResources().getText(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Only OK finishes the screen; closing the dialog any other way
								// leaves the form open.
								PasswordRecovery.this.finish();
							}
						});

				alertDialog.show();
			}
		}
	}
}
