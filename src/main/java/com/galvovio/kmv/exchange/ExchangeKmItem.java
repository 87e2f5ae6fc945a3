/*
 * Shows the details of the product held in Product.getInstanceOf() and lets the user share it,
 * open its how-it-works and rules PDFs, and request a code for it. onCreate fills the views and
 * builds the quantity choice, and onClick routes each button. A code request goes through
 * PasswordConfirmation, after which onActivityResult hands partner, product and quantity to
 * GenerateCode and closes this screen. Every handler reads the shared product again, so it has to
 * stay set while this screen is open.
 */
package com.galvovio.kmv.exchange;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.galvovio.kmv.R;
import com.galvovio.kmv.coupons.PasswordConfirmation;
import com.galvovio.kmv.pdfviewer.PDFViewer;
import com.galvovio.kmv.sales.GenerateCode;
import com.galvovio.kmv.utils.Util;
import com.galvovio.kmv.ws.Product;
import com.galvovio.kmv.ws.User;
import com.galvovio.socialnetworks.Facebook.GalvovioFacebook;
import com.galvovio.socialnetworks.twitter.GalvovioTwitter;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class ExchangeKmItem extends Activity implements View.OnClickListener {
	private Button btnGenerateCode, btnHowItWorks, btnRules;
	private ImageView imgThumbnail;
	private ImageButton btnShare;
	private TextView txtHeadline, txtDescription, txtPrice;
	private Spinner spnQuantity;
	private LinearLayout lnlQuantity, lnlLimitMessage;
	private TextView txtLimitMessage;
	
	private QuickAction quickAction;
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("Troque seus Km: detalhes de produto de parceiro.");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		setContentView(R.layout.new_sale_item);
		
		btnGenerateCode = (Button)findViewById(R.id.btnGenerateCode);
		imgThumbnail = (ImageView)findViewById(R.id.imgThumbnail);
		txtHeadline = (TextView)findViewById(R.id.txtHeadline);
		txtDescription = (TextView)findViewById(R.id.txtDescription);
		txtPrice = (TextView)findViewById(R.id.txtPrice);
		
		spnQuantity = (Spinner)findViewById(R.id.spnQuantity);
		lnlQuantity = (LinearLayout)findViewById(R.id.linearLayoutQuantity);
		lnlLimitMessage = (LinearLayout)findViewById(R.id.linearLayoutLimitMessage);
		txtLimitMessage = (TextView)findViewById(R.id.txtLimitMessage);
		
		// The quick action is built before btnShare gets its listener, because onClick calls
		// quickAction.show.
		setupQuickAction();
		
		btnShare = (ImageButton)findViewById(R.id.btnShare);
		btnShare.setOnClickListener(this);
		
		if (Product.getInstanceOf().getThumbnail() != null) {
			imgThumbnail = (ImageView)findViewById(R.id.imgThumbnail);
			imgThumbnail.setImageBitmap(Product.getInstanceOf().getThumbnail());
		}
		
		txtHeadline.setText(Product.getInstanceOf().getHeadline());
		txtDescription.setText(Product.getInstanceOf().getDescription());
		txtPrice.setText(Product.getInstanceOf().getValue());
		
		btnGenerateCode.setOnClickListener(this);
		
		btnHowItWorks = (Button)findViewById(R.id.btnHowItWorks);
		btnHowItWorks.setOnClickListener(this);
		
		// A null or empty URL hides the button, so the PDF viewer is never started for this
		// product without a how-it-works path.
		if (Product.getInstanceOf().getHowItWorksURL() == null || Product.getInstanceOf().getHowItWorksURL().length() == 0) {
			btnHowItWorks.setVisibility(View.GONE);
		}
		
		btnRules = (Button)findViewById(R.id.btnRules);
		btnRules.setOnClickListener(this);
		
		// The limit message starts hidden and is shown only in the no-quantity branch below.
		lnlLimitMessage.setVisibility(View.GONE);

		// A maximum of 0 means no quantity choice: the spinner row is hidden, and the product's
		// limit message is shown instead if it is non-empty.
		if (Product.getInstanceOf().getMaxQuantity() != 0) {
			lnlQuantity.setVisibility(View.VISIBLE);
			
			ArrayAdapter<Integer> myAdapter = new ArrayAdapter<Integer>(this,
					android.R.layout.simple_spinner_item);

			myAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// Choices run from 1 up to the maximum inclusive, so a maximum of 3 puts 1, 2 and 3 at
			// spinner positions 0, 1 and 2.
			for (int i = 1; i <= Product.getInstanceOf().getMaxQuantity(); i++) {
				myAdapter.add(i);
			}

			spnQuantity.setAdapter(myAdapter);
		}
		else {
			lnlQuantity.setVisibility(View.GONE);
			if (Product.getInstanceOf().getLimitMessage() != null && Product.getInstanceOf().getLimitMessage().length() != 0) {
				lnlLimitMessage.setVisibility(View.VISIBLE);
				txtLimitMessage.setText(Product.getInstanceOf().getLimitMessage());
			}
		}
	}
	
	private void setupQuickAction() {
		// Ids 1 and 2 are the values onItemClick tests; the title is null, so only the icons
		// identify the actions.
		ActionItem twitterAction 	= new ActionItem(1, null, getResources().getDrawable(R.drawable.twitter1));
		ActionItem facebookAction 	= new ActionItem(2, null, getResources().getDrawable(R.drawable.facebook1));
		
		quickAction = new QuickAction(this);
		quickAction.addActionItem(twitterAction);
		quickAction.addActionItem(facebookAction);
		
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction quickAction, int pos, int actionId) {
				// Id 1 opens Twitter with the product's tweet text; any other id, here only 2,
				// opens Facebook with the five share fields as separate extras.
				if (actionId == 1) {
					Intent intent = new Intent(getApplicationContext(), GalvovioTwitter.class);
					intent.putExtra("message", Product.getInstanceOf().getShare().getTwitterMessage());
					startActivity(intent);
				}
				else {
					Intent intent = new Intent(getApplicationContext(), GalvovioFacebook.class);
					intent.putExtra("facebookDescriptionShareMessage", Product.getInstanceOf().getShare().getFacebookDescription());
					intent.putExtra("facebookCaptionShareMessage", Product.getInstanceOf().getShare().getFacebookCaption());
					intent.putExtra("facebookLinkShareMessage", Product.getInstanceOf().getShare().getFacebookLink());
					intent.putExtra("facebookNameShareMessage", Product.getInstanceOf().getShare().getFacebookName());
					intent.putExtra("facebookPictureShareMessage", Product.getInstanceOf().getShare().getFacebookPicture());
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnShare:
			quickAction.show(v);
			break;
		case R.id.btnGenerateCode:
			Intent intent = new Intent(getApplicationContext(), PasswordConfirmation.class);
			
			// The "LastAskPassword" time chooses which confirmation text is shown.
			SharedPreferences settings = getSharedPreferences(Util.PREFERENCES, MODE_PRIVATE);
			long lastAsk = settings.getLong("LastAskPassword", 0);
			
			// 30 * 60 * 1000 is 1,800,000 ms, or thirty minutes. A stored time of 0 (never asked)
			// is far older than that, so a first request gets confirmation3, while one asked ten
			// minutes ago gets confirmation4. Both texts have the product headline formatted into
			// them.
			if (System.currentTimeMillis() - lastAsk > 30 * 60 * 1000) {
				intent.putExtra("message", String.format(getResources().getString(R.string.generate_code_confirmation3), Product.getInstanceOf().getHeadline()));
			}
			else {
				intent.putExtra("message", String.format(getResources().getString(R.string.generate_code_confirmation4), Product.getInstanceOf().getHeadline()));
			}
			// Request code 0 is not checked in onActivityResult, which acts on any reply whose
			// result code is RESULT_OK.
			startActivityForResult(intent, 0);
			break;
		case R.id.btnHowItWorks:
			Intent howItWorksIntent = new Intent(this, PDFViewer.class);
			howItWorksIntent.putExtra("PDFTitle", getString(R.string.sale_item_how_it_works));
			howItWorksIntent.putExtra("PDFPath", Product.getInstanceOf().getHowItWorksURL());
			startActivity(howItWorksIntent);
			break;
		case R.id.btnRules:
			Intent rulesIntent = new Intent(this, PDFViewer.class);
			rulesIntent.putExtra("PDFTitle", getString(R.string.sale_item_rules));
			rulesIntent.putExtra("PDFPath", Product.getInstanceOf().getRulesURL());
			startActivity(rulesIntent);
			break;
		}
	}

	/**
	 * Only a RESULT_OK reply continues to GenerateCode; backing out of the confirmation leaves
	 * this screen open as it was.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK) {
			String password = data.getExtras().getString("password");

			// An empty password leaves the stored User password unchanged; a non-empty one
			// replaces it on the shared User before GenerateCode starts.
			if (password.length() != 0) {
				User user = User.getInstanceOf();
				user.setPassword(password);
				User.setInstanceOf(user);
			}
				
			Intent intent = new Intent(getApplicationContext(), GenerateCode.class);
			intent.putExtra("partner", Product.getInstanceOf().getPartner().getId());
			intent.putExtra("productId", Product.getInstanceOf().getId());

			// Spinner positions start at 0, so position 2 means quantity 3. When the maximum is 0
			// the spinner has no adapter, its selected position is -1 and the quantity sent is 0.
			intent.putExtra("quantity", spnQuantity.getSelectedItemPosition() + 1);
			intent.putExtra("promoType", 0);

			startActivity(intent);
			
			// Closing the detail screen means leaving GenerateCode returns to the screen that
			// opened this one.
			finish();
		}
	}
}
