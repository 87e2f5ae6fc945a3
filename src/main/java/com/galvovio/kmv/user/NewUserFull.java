/*
 * Shows a form for completing the current user's profile, filled in the background from the User
 * singleton. The save button packs the fields and the singleton's preferred station into a new
 * User, which a second background task sends with update. While that save runs, it is tracked by
 * myTask and myUser, and on a configuration change the next instance gets the user and sends it
 * again. The station button opens a picker activity, and onResume rereads the station label when
 * the screen returns. A successful save finishes this screen and opens Home with seven transaction
 * messages as extras; a failure shows the transaction's errors joined in a toast.
 */
package com.galvovio.kmv.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.galvovio.kmv.Home;
import com.galvovio.kmv.R;
import com.galvovio.kmv.ws.Station;
import com.galvovio.kmv.ws.User;
import com.galvovio.kmv.ws.UserTransaction;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

public class NewUserFull extends Activity implements View.OnClickListener {

	private EditText edtFirstName;
	private EditText edtLastName;
	private DatePicker dtpBirth;
	private EditText edtEmail;
	private EditText edtMobile;
	private EditText edtMobileArea;
	private EditText edtLandline;
	private EditText edtLandlineArea;
	private RadioButton rdbMale;
	private RadioButton rdbFemale;
	private Spinner spnMaritalStatus;
	private EditText edtZipCode;
	private EditText edtState;
	private EditText edtCity;
	private EditText edtAddress;
	private EditText edtNumber;
	private EditText edtMore;
	private TextView txtFavoriteStation;
	private ArrayAdapter<CharSequence> adpMarital;
	private Button btnSave;
	private Button btnSetStation;
	/**
	 * The save in progress, or null. It is set just before execute and cleared in onPostExecute,
	 * so non-null means a save is in flight; both onRetainNonConfigurationInstance and onDestroy
	 * test it.
	 */
	private EditUserTask myTask;
	/**
	 * The user built for the latest save; this is the object handed across a configuration change.
	 */
	private User myUser;

	@Override
	protected void onStart() {
		super.onStart();
		// The session opens in onStart and closes in onStop, so it spans the time the screen is
		// visible; the event is logged on each start.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("Cadastro completo.");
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
		setContentView(R.layout.user_edit);

		// Wire appropriate widgets with their properties
		edtFirstName = (EditText) findViewById(R.id.edtEditUserFirstName);
		edtLastName = (EditText) findViewById(R.id.edtEditUserLastName);
		dtpBirth = (DatePicker) findViewById(R.id.dtpEditUserBirth);
		edtEmail = (EditText) findViewById(R.id.edtEditUserEmail);
		edtMobile = (EditText) findViewById(R.id.edtEditUserMobile);
		edtMobileArea = (EditText) findViewById(R.id.edtEditUserMobileArea);
		edtLandline = (EditText) findViewById(R.id.edtEditUserLandline);
		edtLandlineArea = (EditText) findViewById(R.id.edtEditUserLandlineArea);
		rdbMale = (RadioButton) findViewById(R.id.rdbMale);
		rdbFemale = (RadioButton) findViewById(R.id.rdbFemale);
		spnMaritalStatus = (Spinner) findViewById(R.id.spnEditUserMarital);
		edtZipCode = (EditText) findViewById(R.id.edtEditUserZipCode);
		edtState = (EditText) findViewById(R.id.edtEditUserState);
		edtCity = (EditText) findViewById(R.id.edtEditUserCity);
		edtAddress = (EditText) findViewById(R.id.edtEditUserAddress);
		edtNumber = (EditText) findViewById(R.id.edtEditUserNumber);
		edtMore = (EditText) findViewById(R.id.edtEditUserMore);
		txtFavoriteStation = (TextView) findViewById(R.id.txtSetFavorite);

		// The spinner entries come from the marital_statuses array, and LoadUserInfoTask searches
		// that same array to preselect the stored status, so both must use one resource.
		adpMarital = ArrayAdapter.createFromResource(this,
				R.array.marital_statuses, android.R.layout.simple_spinner_item);
		adpMarital
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnMaritalStatus.setAdapter(adpMarital);

		btnSave = (Button) findViewById(R.id.btnEditUserSave);
		btnSave.setOnClickListener(this);

		btnSetStation = (Button) findViewById(R.id.btnEditUserSetStation);
		btnSetStation.setOnClickListener(this);

		// Loading runs as an AsyncTask, so the fields are filled only later, in its onPostExecute,
		// after onCreate has returned.
		loadUserInfo();

		/* Recover an already started task (e.g.: orientation change) */
		Object data = getLastNonConfigurationInstance();

		// Data is non-null only when the previous instance had a save running. That save, the
		// user it was sending, runs again; the widgets are not read here, since the load and the
		// restore of what they held come only after onCreate.
		if (data != null) {
			myUser = (User) data;
			myTask = new EditUserTask();
			myTask.execute(myUser);
		}
	}

	@Override
	protected void onDestroy() {
		// A running task is cancelled on every destroy, including rotation, and its dialog
		// dismissed. The retained user is what makes the new instance send the save again.
		if (myTask != null) {
			myTask.cancel(true);
			myTask.dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The user being saved, while its save is running, for onCreate to send it again.
		if (myTask != null) {
			return myUser;
		}
		return null;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnEditUserSetStation: {
			// If there is a current preferred station, its state, city, neighborhood and name are
			// passed to the picker; with none, the intent carries no extras. When this screen
			// comes back, onResume rereads the station from the singleton.
			Station prefStation = User.getInstanceOf().getPrefferedStation();
			Intent i = new Intent(this, FavoriteStationState.class);

			if (prefStation != null) {
				i.putExtra("state", prefStation.getState());
				i.putExtra("city", prefStation.getCity());
				i.putExtra("neighborhood", prefStation.getNeighborhood());
				i.putExtra("station", prefStation.getName());
			}

			startActivityForResult(i, 0);
			break;
		}

		case R.id.btnEditUserSave: {
			try {
				// DatePicker months are zero-based, hence the +1, and no part is zero-padded: 5
				// March 1990 gives "1990-3-5T12:00:00-00:00".
				String strBirth = dtpBirth.getYear() + "-"
						+ (dtpBirth.getMonth() + 1) + "-"
						+ dtpBirth.getDayOfMonth() + "T12:00:00-00:00";

				// The station values are read from the singleton, not from the label. With no
				// preferred station, getPrefferedStation() is null and getState() throws, and the
				// catch below shows the fill-all-fields toast. The rules flag is passed as true.
				editNewUser(
						User.getInstanceOf().getCpf(),
						edtFirstName.getText().toString(),
						edtLastName.getText().toString(),
						strBirth,
						edtEmail.getText().toString(),
						edtMobile.getText().toString(),
						edtMobileArea.getText().toString(),
						edtLandline.getText().toString(),
						edtLandlineArea.getText().toString(),
						rdbMale.isChecked(),
						spnMaritalStatus.getSelectedItem().toString(),
						edtZipCode.getText().toString(),
						edtState.getText().toString(),
						edtCity.getText().toString(),
						edtAddress.getText().toString(),
						edtNumber.getText().toString(),
						edtMore.getText().toString(),
						User.getInstanceOf().getPrefferedStation()
								.getState(),
						User.getInstanceOf().getPrefferedStation().getCity(),
						User.getInstanceOf().getPrefferedStation()
								.getNeighborhood(),
						User.getInstanceOf().getPrefferedStation().getName(),
						User.getInstanceOf().getPrefferedStation().getId(),
						true);
			} catch (Exception e) {
				Toast.makeText(this, getString(R.string.fill_all_fields),
						Toast.LENGTH_SHORT).show();
			}

			break;
		}
		}
	}

	private void loadUserInfo() {
		new LoadUserInfoTask().execute();
	}

	private void editNewUser(String cpf, String strFirstName,
			String strLastName, String strBirth, String strEmail,
			String strMobile, String strMobileArea, String strLandline,
			String strLandlineArea, boolean isMale, String strMaritalStatus,
			String strZipCode, String strState, String strCity,
			String strAddress, String strNumber, String strMore,
			String strStationState, String strStationCity,
			String strStationNeighborhood, String strStationName,
			String strStationId, boolean blnRulesAccepted) {
		// Every text field except edtMore must be non-empty, and the station values are not
		// checked. Only length is tested, so text made only of spaces passes.
		if (cpf == null || cpf.length() == 0 || strFirstName == null
				|| strFirstName.length() == 0 || strLastName == null
				|| strLastName.length() == 0 || strEmail == null
				|| strEmail.length() == 0 || strMobile == null
				|| strMobile.length() == 0 || strMobileArea == null
				|| strMobileArea.length() == 0 || strLandline == null
				|| strLandline.length() == 0 || strLandlineArea == null
				|| strLandlineArea.length() == 0 || strMaritalStatus == null
				|| strMaritalStatus.length() == 0 || strZipCode == null
				|| strZipCode.length() == 0 || strState == null
				|| strState.length() == 0 || strCity == null
				|| strCity.length() == 0 || strAddress == null
				|| strAddress.length() == 0 || strNumber == null
				|| strNumber.length() == 0) {
			Toast.makeText(this, getString(R.string.fill_all_fields),
					Toast.LENGTH_SHORT).show();
		} else if (!blnRulesAccepted) {
			Toast.makeText(this, getString(R.string.fill_rules_accepted),
					Toast.LENGTH_SHORT).show();
		} else {
			String strGender;

			// A male button that is not checked means "F", even when neither radio button is
			// selected.
			if (isMale) {
				strGender = "M";
			} else {
				strGender = "F";
			}

			String strFormattedZipCode = strZipCode;

			// An eight-character zip gets a hyphen after its fifth character, so "12345678"
			// becomes "12345-678"; any other length is sent as typed. LoadUserInfoTask removes
			// this hyphen again.
			if (strZipCode.length() == 8) {
				strFormattedZipCode = strZipCode.substring(0, 5) + "-"
						+ strZipCode.substring(5);
			}
			
			// A new User is built instead of changing the singleton; its Station is made from the
			// preferred-station values read in onClick.
			myUser = new User(cpf, strFirstName, strLastName,
					strGender, strBirth, strEmail, strMobile, strMobileArea,
					strLandline, strLandlineArea, strMaritalStatus,
					strFormattedZipCode, strState, strCity, strAddress,
					strNumber, strMore, new Station(strStationId,
							strStationState, strStationCity,
							strStationNeighborhood, strStationName),
					blnRulesAccepted);

			// myTask stays set while the save runs, so that a configuration change in that time
			// makes the new instance send it again.
			myTask = new EditUserTask();
			myTask.execute(myUser);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on first show and on each return from the station picker. A null station and a null
		// or empty name both show the no_favorite_station text.
		if (User.getInstanceOf().getPrefferedStation() != null) {
			if (User.getInstanceOf().getPrefferedStation().getName() != null
					&& User.getInstanceOf().getPrefferedStation().getName()
							.length() != 0) {
				txtFavoriteStation.setText(User.getInstanceOf()
						.getPrefferedStation().getName());
			} else {
				txtFavoriteStation
						.setText(getString(R.string.no_favorite_station));
			}
		} else {
			txtFavoriteStation.setText(getString(R.string.no_favorite_station));
		}
	}

	/* Classes */
	private class EditUserTask extends AsyncTask<User, Void, UserTransaction> {
		/**
		 * Shown in onPreExecute, and also dismissed from the activity's onDestroy through myTask.
		 */
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and can be cancelled; backing out of it cancels the task
			// and finishes the activity, so the save is dropped.
			dialog = ProgressDialog.show(NewUserFull.this, null,
					getString(R.string.wait), true, true,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							cancel(true);
							NewUserFull.this.finish();
						}
					});
		}

		@Override
		protected UserTransaction doInBackground(User... params) {
			User user = params[0];
			// Only the first argument is read; both calls to execute pass exactly one user.
			return user.update(getApplicationContext());
		}

		@Override
		protected void onPostExecute(UserTransaction transaction) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// Cleared before the result is handled, so a rotation after this point no longer keeps
			// the user or sends it again.
			myTask = null;

			// The errors of a failed transaction are joined with single spaces, so ["a", "b"]
			// gives "a b". With an empty list, error stays null.
			if (!transaction.isSuccess()) {
				String error = null;

				Iterator<String> iterator = transaction.getErrors().iterator();

				while (iterator.hasNext()) {
					String tempError = iterator.next();

					if (error == null) {
						error = tempError;
					} else {
						error += " " + tempError;
					}
				}

				Toast.makeText(getApplicationContext(), error,
						Toast.LENGTH_SHORT).show();
			} else {
				// This screen finishes first. CLEAR_TOP then brings back an existing Home and
				// removes any activities above it.
				NewUserFull.this.finish();

				// Success
				Intent intent = new Intent(getApplicationContext(), Home.class);

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Messages 0 to 6 are read by position into the named extras, so the list must
				// hold at least seven; with fewer, get throws IndexOutOfBoundsException here.
				intent.putExtra("showJoinSuccessMessage",
						transaction.getMessages().get(0));
				intent.putExtra("twitterShareMessage",
						transaction.getMessages().get(1));
				intent.putExtra("facebookPictureShareMessage",
						transaction.getMessages().get(2));
				intent.putExtra("facebookLinkShareMessage",
						transaction.getMessages().get(3));
				intent.putExtra("facebookCaptionShareMessage",
						transaction.getMessages().get(4));
				intent.putExtra("facebookNameShareMessage",
						transaction.getMessages().get(5));
				intent.putExtra("facebookDescriptionShareMessage",
						transaction.getMessages().get(6));

				startActivity(intent);
			}
		}
	}

	/**
	 * Gets the singleton user in the background and copies its fields into the form. A null user
	 * gives a failure toast and closes the screen.
	 */
	private class LoadUserInfoTask extends AsyncTask<Void, Void, User> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(NewUserFull.this, null,
					getString(R.string.wait), true, true,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							cancel(true);
							NewUserFull.this.finish();
						}
					});
		}

		@Override
		protected User doInBackground(Void... params) {
			// Only returns the singleton, so whatever work getInstanceOf does happens off the main
			// thread.
			return User.getInstanceOf();
		}

		@Override
		protected void onPostExecute(User user) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			if (user != null) {
				edtFirstName.setText(user.getFirstName());
				edtLastName.setText(user.getLastName());
				String[] strDateParts;
				int intMonth, intDay, intYear;

				// A stored birth is split on hyphens, so "1990-03-05T12:00:00" gives ["1990",
				// "03", "05T12:00:00"]. Without one, today's date in yyyy-MM-dd form is used.
				if (user.getBirth() != null && user.getBirth().length() != 0) {
					strDateParts = user.getBirth().split("-");
				} else {
					strDateParts = new SimpleDateFormat("yyyy-MM-dd")
							.format(new Date(System.currentTimeMillis()))
							.split("-");
				}

				// The month goes back to zero-based, so "03" gives 2. Only the first two
				// characters of the third part are parsed, which drops any time suffix:
				// "05T12:00:00" gives day 5.
				intMonth = Integer.parseInt(strDateParts[1]) - 1;
				intDay = Integer.parseInt(strDateParts[2].substring(0, 2));
				intYear = Integer.parseInt(strDateParts[0]);

				// No change listener is set; the picker's values are read only when saving.
				dtpBirth.init(intYear, intMonth, intDay, null);

				edtEmail.setText(user.getEmail());
				edtMobile.setText(user.getMobile());
				edtMobileArea.setText(user.getMobileArea());
				edtLandline.setText(user.getLandline());
				edtLandlineArea.setText(user.getLandlineArea());

				// Any gender other than "M" (case ignored) checks female, and a null gender leaves
				// both buttons as they are.
				if (user.getGender() != null) {
					if (user.getGender().equalsIgnoreCase("M")) {
						rdbMale.setChecked(true);
					} else {
						rdbFemale.setChecked(true);
					}
				}

				if (user.getMaritalStatus() != null) {
					String[] strMaritalStatuses = getResources().getStringArray(
							R.array.marital_statuses);

					// Matching ignores case. The loop runs from the end, so among duplicate
					// entries the last one is chosen, and a status with no match leaves the
					// spinner where it was.
					for (int i = strMaritalStatuses.length - 1; i >= 0; i--) {
						if (strMaritalStatuses[i]
								.compareToIgnoreCase(user.getMaritalStatus()) == 0) {
							spnMaritalStatus.setSelection(i, true);
							break;
						}
					}
				}

				// This reverses the save-side format by removing the first hyphen, so "12345-678"
				// becomes "12345678". A stored zip without a hyphen is shown as stored.
				if (user.getZipCode() != null && user.getZipCode().length() > 0) {
					int intZipCodeFormatter = user.getZipCode().indexOf('-');

					if (intZipCodeFormatter != -1) {
						edtZipCode.setText(user.getZipCode().substring(0,
								intZipCodeFormatter)
								+ user.getZipCode().substring(
										intZipCodeFormatter + 1));
					} else {
						edtZipCode.setText(user.getZipCode());
					}
				}

				edtState.setText(user.getState());
				edtCity.setText(user.getCity());
				edtAddress.setText(user.getAddress());
				edtNumber.setText(user.getNumber());
				edtMore.setText(user.getMore());

				// Unlike onResume, this shows an empty or null name as it is.
				if (user.getPrefferedStation() != null) {
					txtFavoriteStation.setText(user.getPrefferedStation()
							.getName());
				}
			} else {
				Toast.makeText(getApplicationContext(),
						getString(R.string.user_info_retrieval_failed),
						Toast.LENGTH_SHORT).show();
				// Finishing here means the form is never left open without user data.
				NewUserFull.this.finish();
			}
		}
	}
}
