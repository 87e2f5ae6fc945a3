package com.galvovio.kmv.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.galvovio.kmv.Home;
import com.galvovio.kmv.R;
import com.galvovio.kmv.ws.User;
import com.galvovio.kmv.ws.UserTransaction;

import java.util.Iterator;

/**	This activity add new user on front end. 
 * 	
 */
public class NewUserBasic extends Activity implements View.OnClickListener {
	
	private CreateUserTask myTask;
	private User myUser;
	
	private Button btnJoin;
	private DatePicker dtpBirth;
	private EditText edtCpf;
	private EditText edtPassword;
	private EditText edtPasswordConfirm;
	private EditText edtFirstName;
	private EditText edtLastName;
	private EditText edtEmail;
	private EditText edtArea;
	private EditText edtMobile;
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
		// Flurry Agent
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    	FlurryAgent.onEvent("Cadastro b\u00e1sico.");
    }
    
    @Override
	protected void onStop() {
    	super.onStop();
    	
    	// Flurry Agent
    	FlurryAgent.onEndSession(this);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_user_basic);
		this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		
		// Initialize elements
		edtCpf = (EditText) findViewById(R.id.edtNewUserCpf);
		edtFirstName = (EditText) findViewById(R.id.edtNewUserFirstName);
		edtLastName = (EditText) findViewById(R.id.edtNewUserLastName);
		dtpBirth = (DatePicker) findViewById(R.id.dtpNewUserBirth);
		edtEmail = (EditText) findViewById(R.id.edtNewUserEmail);
		edtMobile = (EditText) findViewById(R.id.edtNewuserMobile);
		edtArea = (EditText) findViewById(R.id.edtNewuserMobileArea);
		edtPassword = (EditText) findViewById(R.id.edtNewUserPassword);
		edtPasswordConfirm = (EditText) findViewById(R.id.edtNewUserPasswordConfirm);
		btnJoin = (Button) findViewById(R.id.btnNewUserJoin);
		
		// Set secret password hint
		edtPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
		edtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		edtPasswordConfirm.setInputType(InputType.TYPE_CLASS_NUMBER);
		edtPasswordConfirm.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
		// Set listeners
		btnJoin.setOnClickListener(this);
		
		// If a creation was running before the activity was recreated, run it again
		Object data = getLastNonConfigurationInstance();
		// This is non-null only when a creation task was still running at the recreation. It is the
		// user being created, sent again as it was: the fields are not read here, since their text
		// comes back only after onCreate, and the birth date picker keeps none.
		if (data != null) {
			myUser = (User) data;
			myTask = new CreateUserTask();
			myTask.execute(myUser);
		}
	}
	
	@Override
	protected void onDestroy() {
		
		// Prevent memory leaks
		if (myTask != null) {
			// cancel(true) may interrupt the worker thread. A cancelled task skips onPostExecute,
			// so it cannot touch this destroyed activity, and its dialog is dismissed here.
			myTask.cancel(true);
			myTask.dialog.dismiss();
		}

		super.onDestroy();
	}

	public void onClick(View v) {
		switch(v.getId()) {
		case(R.id.btnNewUserJoin):
			// The passwords are compared before any other check. A mismatch clears both fields and
			// never starts a task.
			if (edtPassword.getText().toString().equals(edtPasswordConfirm.getText().toString())) {
				try {
					dtpBirth.clearFocus();
					// get birthday
					String birthDate = dtpBirth.getYear() + "-" + (dtpBirth.getMonth() + 1) + "-" + dtpBirth.getDayOfMonth();
					// And than go ahead and save user
					createNewUser(edtCpf.getText().toString(), edtFirstName.getText().toString(), edtLastName.getText().toString(), birthDate, edtEmail.getText().toString(), edtArea.getText().toString(), edtMobile.getText().toString(), edtPassword.getText().toString());
				} catch (Exception e) {
					Toast.makeText(this, getString(R.string.network_error_try_again), Toast.LENGTH_SHORT).show();
				}
			} else {
				// Passwords differ: clear both and ask again
				edtPassword.setText("");
				edtPasswordConfirm.setText("");
				edtPassword.requestFocus();
				Toast.makeText(this, getString(R.string.passwords_not_match), Toast.LENGTH_SHORT).show();
			}
			break;
		}	
	}	
	
	private void createNewUser(String cpf, String firstName, String lastName, String birthDate, String email, String area, String mobile, String password) {

		// Check if user data was provided
		if (cpf == null || cpf.length() == 0 || firstName == null || firstName.length() == 0
				|| lastName == null || lastName.length() == 0 || email == null || email.length() == 0
				|| area == null || area.length() == 0 || mobile == null || mobile.length() == 0
				|| password == null || password.length() == 0) {
			Toast.makeText(this, getString(R.string.fill_all_fields), Toast.LENGTH_SHORT).show();
		} else {

			// Get half of mobile number
			int mid = (mobile.length() / 2);

			// Split mobile number in two halves with a dash
			mobile = mobile.substring(0, mid) + "-" + mobile.substring(mid);

			// Create new user
			myUser = new User(cpf, firstName, lastName, birthDate, email,
					mobile, area, password);

			// Post current user
			myTask = new CreateUserTask();
			myTask.execute(myUser);
		}
	}
	
	private class CreateUserTask extends AsyncTask<User, Void, UserTransaction> {
		
    	ProgressDialog dialog;

    	protected void onPreExecute() {
    		// Backing out of the dialog cancels the creation and closes the form.
    		dialog = ProgressDialog.show(NewUserBasic.this, null, getString(R.string.wait), true, true, new DialogInterface.OnCancelListener() {
    			public void onCancel(DialogInterface dialog) {
    				cancel(true);
    				finish();
    			}
    		});
    	}
		
		@Override
		protected UserTransaction doInBackground(User... params) {
			User user = params[0];
			return user.create(getApplicationContext());
		}
		
		@Override
		protected void onPostExecute(UserTransaction transaction) {
			
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			myTask = null;

			// transaction is used without a null check, so create must always return a transaction.
			if (transaction.isSuccess()) {

				// User creation succeeded. Close this form and show the main form
				NewUserBasic.this.finish();
				
				Intent intent = new Intent(getApplicationContext(), Home.class);
				
				// A successful transaction must carry at least seven messages in this fixed order.
				// Index 0 is the join message and indexes 1 to 6 are the share texts, each mapped
				// to the extra named beside it.
				intent.putExtra("showJoinSuccessMessage", transaction.getMessages().get(0));
				intent.putExtra("twitterShareMessage", transaction.getMessages().get(1));
				intent.putExtra("facebookPictureShareMessage", transaction.getMessages().get(2));
				intent.putExtra("facebookLinkShareMessage", transaction.getMessages().get(3));
				intent.putExtra("facebookCaptionShareMessage", transaction.getMessages().get(4));
				intent.putExtra("facebookNameShareMessage", transaction.getMessages().get(5));
				intent.putExtra("facebookDescriptionShareMessage", transaction.getMessages().get(6));
				
				NewUserBasic.this.startActivity(intent);
			} else {
				String msg = null;
				// Join all error messages into one
				Iterator<String> item = transaction.getErrors().iterator();
				// All error messages are joined with single spaces. An empty error list leaves msg
				// null and the toast empty.
				while (item.hasNext()) {
					if (msg == null) {
						msg = item.next();
					} else {
						msg += " " + item.next();
					}
				}
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
		
	/**	Keeps the user being created while a creation task is running, so that the
	 * 	creation is fired again when the activity is recreated.
	 */
    public Object onRetainNonConfigurationInstance() {
    	
    	// Only do that if a creation task is running
    	if (myTask != null) {
    		return myUser;
    	} else {
    		return null;
    	}
    }    
}
