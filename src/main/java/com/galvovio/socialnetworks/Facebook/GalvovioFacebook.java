/*
 * Shows an editable preview of a Facebook share and hands the post to FacebookWallPoster. onCreate
 * fills the text field from the facebookDescriptionShareMessage extra. The button copies the field
 * and the other facebook*ShareMessage extras into the short keys FacebookWallPoster reads, then
 * starts it for a result. When it returns RESULT_OK, this screen finishes too.
 */
package com.galvovio.socialnetworks.Facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.galvovio.kmv.R;

public class GalvovioFacebook extends Activity implements View.OnClickListener {

	private EditText edtPost;
	private Button btnPost;
	
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		// The share event is logged each time the screen starts, including returns from the
		// poster, not once per creation.
		FlurryAgent.onEvent("Compartilhamento via Facebook");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fb);
		
		btnPost = (Button) findViewById(R.id.btnPost);
		btnPost.setOnClickListener(this);
		
		edtPost =  (EditText) findViewById(R.id.edtPost);
		edtPost.setText(getIntent().getStringExtra("facebookDescriptionShareMessage"));
		
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnPost:
			Intent intentFb = new Intent(this, FacebookWallPoster.class);
			
			
			
			// The description is the post field's text, as the user may have edited it.
			if (edtPost.getText().length() != 0) {
				// An empty field sends no description extra at all, so the post goes out without a
				// description.
				intentFb.putExtra("description", edtPost.getText().toString());
			}
			// Each of the other four extras is copied only when present and renamed to the key the
			// poster reads.
			if (getIntent().getStringExtra("facebookCaptionShareMessage") != null) {
				intentFb.putExtra("caption", getIntent().getStringExtra("facebookCaptionShareMessage"));
			}
			if (getIntent().getStringExtra("facebookLinkShareMessage") != null) {
				intentFb.putExtra("link", getIntent().getStringExtra("facebookLinkShareMessage"));
			}
			if (getIntent().getStringExtra("facebookNameShareMessage") != null) {
				intentFb.putExtra("name", getIntent().getStringExtra("facebookNameShareMessage"));
			}
			if (getIntent().getStringExtra("facebookPictureShareMessage") != null) {
				intentFb.putExtra("picture", getIntent().getStringExtra("facebookPictureShareMessage"));
			}		
			
			
			
			// The request code is not checked when the result comes back.
			startActivityForResult(intentFb, 1);
			break;
		default:
			break;
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The poster returns RESULT_OK after every feed dialog outcome. Other results, such as the
        // default when it ends without setResult, keep this screen open for another try.
        if (resultCode == RESULT_OK) {
        	finish();
        }
    }	
	
	
	

}
