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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.galvovio.kmv.Home;
import com.galvovio.kmv.R;
import com.galvovio.kmv.ws.User;

import java.util.ArrayList;
import java.util.Iterator;

/**	This activity provide user login validation.
 * 	If user is already registered move to main form. 
 * 	User is not remembered at front end.
 * 	
 */
public class Login extends Activity implements View.OnClickListener {
	
	private EditText edtCpf;
	private EditText edtPassword;
	private Button btnEnter;
	private TextView txtJoin;
	private TextView txtForgot;
	private LoginTask myTask;
	
    @Override
    protected void onStart() {
    	super.onStart();
    	
		// Flurry Agent
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    	FlurryAgent.onEvent("Autentica\u00e7\u00e3o de usu\u00e1rio");
    }
    
    @Override
	protected void onStop() {
    	super.onStop();
    	
    	// Flurry Agent
    	FlurryAgent.onEndSession(this);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		setContentView(R.layout.user_login);
		
		// Initialize titles and buttons
		btnEnter = (Button)findViewById(R.id.btnLoginEnter);
		txtJoin = (TextView)findViewById(R.id.txtJoin);
		txtForgot = (TextView)findViewById(R.id.txtForgotPassword);		
		btnEnter.setOnClickListener(this);
		txtJoin.setOnClickListener(this);
		txtForgot.setOnClickListener(this);
		
		// Initialize standard values
		edtCpf = (EditText) findViewById(R.id.edtCPF);
		edtPassword = (EditText) findViewById(R.id.edtPassword);
		
		// Password is all digits and hidden
		// Numeric input with masking means the password field accepts digits only.
		edtPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
		edtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
		// If a login was running before the activity was recreated, run it again
		Object data = getLastNonConfigurationInstance();
		// This is non-null only when a login task was still running at the recreation. The
		// returned value itself is never read, and the login runs again with the fields' text,
		// restored here first since the framework restores it only after onCreate.
		if (data != null) {
			onRestoreInstanceState(savedInstanceState);
			login(edtCpf.getText().toString(), edtPassword.getText().toString());
		}
	}
	
	@Override
	protected void onDestroy() {
		
		// Prevent memory leaks
		if (myTask != null) {
			// cancel(true) may interrupt the worker thread. A cancelled task does not run
			// onPostExecute, so it cannot touch this destroyed activity, and its dialog is
			// dismissed here.
			myTask.cancel(true);
			myTask.dialog.dismiss();
		}
		super.onDestroy();
	}

	public void onClick(View v) {
		switch(v.getId()) {
		case(R.id.txtJoin):
			join(edtCpf.getText().toString(), edtPassword.getText().toString());
			break;
		case(R.id.btnLoginEnter):
			login(edtCpf.getText().toString(), edtPassword.getText().toString());
			break;
		case(R.id.txtForgotPassword):
			forgotPassword(edtCpf.getText().toString());
			break;
		}	
	}
	
    @Override
    protected void onResume() {
     	super.onResume();
     	
     	// Focus on first field that need to be filled 
     	if (edtCpf.length() != 0) {
     		edtPassword.setText("");
     		edtPassword.requestFocus();
     	} else {
     		edtCpf.requestFocus();
     	}
     }

	private void login(String cpf, String password) {
		
		// Check if user data was provided
		if (cpf == null || cpf.length() == 0) {
			Toast.makeText(this, getString(R.string.invalid_cpf), Toast.LENGTH_SHORT).show();
			edtCpf.requestFocus();
		} else if (password == null || password.length() == 0) {
			Toast.makeText(this, getString(R.string.invalid_password), Toast.LENGTH_SHORT).show();
			edtPassword.requestFocus();
		} else {
			
		    try {			
		    	// If it is ok go to server and validate it
				User user = new User(cpf, password);
				
				// Create task
				myTask = new LoginTask();
				
				// Check user
				myTask.execute(user);
			    
			} catch (Exception e) {
				// Only exceptions thrown while building the user or starting the task land here.
				// Failures inside the task come back through onPostExecute.
				Toast.makeText(this, getString(R.string.network_error_try_again), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private class LoginTask extends AsyncTask<User, Void, ArrayList<String>> {
		
    	ProgressDialog dialog;

    	protected void onPreExecute() {
    		// Backing out of the dialog cancels the login and closes this screen.
    		dialog = ProgressDialog.show(Login.this, null, getString(R.string.wait), true, true, new DialogInterface.OnCancelListener() {
    			public void onCancel(DialogInterface dialog) {
    				cancel(true);
    				finish();
    			}
    		});
    	}
		
		@Override
		protected ArrayList<String> doInBackground(User... params) {
			User user = params[0];
			return user.login(getApplicationContext());
		}
		
		@Override
		protected void onPostExecute(ArrayList<String> errors) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			myTask = null;

			// A null list from login means success. A non-null list carries error messages, and
			// only the first is shown. An empty list shows a toast with no text.
			if (errors == null) {
				
				// Login succeeded. Pass user to main activity and clear current activity.
				Intent intent = new Intent(Login.this, Home.class);
				// If Home is already in the task, the screens above it are closed. Finishing Login
				// afterwards keeps it out of the back stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				Login.this.startActivity(intent);
				Login.this.finish();

			} else {

				String msg = null;
				// Show only the first error message
				Iterator<String> item = errors.iterator();
				if (item.hasNext()) {
					msg = item.next();
				}
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				
				
			}
		}
	}


	private void join(String cpf, String password) {
		Intent intent = new Intent(this, NewUserBasic.class);
		intent.putExtra("cpf", cpf);
		intent.putExtra("password", password);
		this.startActivity(intent);
	}
	
	private void forgotPassword(String cpf) {
		Intent intent = new Intent(this, PasswordRecovery.class);
		intent.putExtra("cpf", cpf);
		this.startActivity(intent);
	}
	
	
	/**	Keeps the typed CPF while a login task is running, so that the login is
	 * 	fired again when the activity is recreated.
	 */
    public Object onRetainNonConfigurationInstance() {
    	
    	// Only do that if a login task is running
    	if (myTask != null) {
    		// onCreate only checks whether this is null. The CPF text returned here is not read
    		// back.
    		return edtCpf.getText();
    	} else {
    		return null;
    	}
    }    
}
