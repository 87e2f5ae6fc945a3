/*
 * Asks the user to confirm an action, showing the question passed in the "message" extra, and
 * returns the entered password to the caller through setResult. If the "LastAskPassword" time
 * stored in preferences is within 30 minutes, the password field is hidden and OK returns an empty
 * password. Cancel returns RESULT_CANCELED with no data.
 */
package com.galvovio.kmv.coupons;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.galvovio.kmv.R;
import com.galvovio.kmv.utils.Util;

public class PasswordConfirmation extends Activity implements View.OnClickListener 
{
	private Button btnCancel;
	private Button btnOk;
	
	private EditText edtPassword;
	private TextView txtQuestion;
	
	@Override
    protected void onStart()
    {
       super.onStart();
       FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
       FlurryAgent.onEvent("Confirmação de senha");
    }
    
	@Override
    protected void onStop()
    {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.password_confirmation);
		
		edtPassword = (EditText) findViewById(R.id.edtPasswordConfirmation);
		
		btnCancel = (Button)findViewById(R.id.btnPasswordConfirmationCancel);
		btnOk = (Button)findViewById(R.id.btnPasswordConfirmationOk);
		
		btnCancel.setOnClickListener(this);
		btnOk.setOnClickListener(this);
		
		txtQuestion = (TextView)findViewById(R.id.txtPasswordQuestion);
		txtQuestion.setText(getIntent().getExtras().getString("message"));
		
		SharedPreferences settings = getSharedPreferences(Util.PREFERENCES, MODE_PRIVATE);
        // A missing entry reads as 0, which makes the elapsed time very large, so the password
        // field is shown.
        long askTime = settings.getLong("LastAskPassword", 0);
		
		// 30 * 60 * 1000 is 1,800,000 ms, and the long suffix keeps the arithmetic in long. A
		// confirmation 40 minutes ago gives 2,400,000 ms, which is above the limit, so the
		// password is asked for again.
		if (System.currentTimeMillis() - askTime > 30 * 60 * 1000L)
		{
			edtPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
			edtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		} else {
			//Se faz menos de 30min que foi última confirmação, não precisa digitar a senha novamente.
			edtPassword.setVisibility(View.GONE);
		}
	}
	
	@Override	
	public void onClick(View v) 
	{
		switch(v.getId()) 
		{
			case R.id.btnPasswordConfirmationOk:
				// A hidden field means no password was required, so the caller receives an empty
				// string as the password.
				if (edtPassword.getVisibility() == View.GONE)
				{
					Intent intent = new Intent();
					intent.putExtra("password", "");
					setResult(Activity.RESULT_OK, intent);
					finish();
					return;
				}
				
				// An empty entry keeps the screen open with a toast and sets no result.
				if (edtPassword.length() == 0)
				{
					Toast.makeText(PasswordConfirmation.this, getString(R.string.invalid_password), Toast.LENGTH_SHORT).show();
					return;
				}
				
				Intent intent = new Intent();
				intent.putExtra("password", edtPassword.getText().toString());
				setResult(Activity.RESULT_OK, intent);
				finish();
				
				break;
				
			case R.id.btnPasswordConfirmationCancel:
				setResult(Activity.RESULT_CANCELED);
				finish();
				
				break;
		}		
	}
	
}
