/*
 * Loads a list of promotions in the background and shows one per page in a ViewPager that moves to
 * the next page every ten seconds while there is more than one page. LoadPromosTask fetches the
 * list, setupPages installs a SalesPageAdapter, and the adapter builds each page's controls by
 * promo type and tracks the page in view. SalesListener handles clicks, touches and page changes,
 * and keeps the field promo on the promo of the page in view. A redeem click opens
 * PasswordConfirmation for a result. onActivityResult then stores the returned password and opens
 * GenerateCode with extras chosen by promo type.
 */
package com.galvovio.kmv.sales;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.galvovio.kmv.R;
import com.galvovio.kmv.coupons.PasswordConfirmation;
import com.galvovio.kmv.pdfviewer.PDFViewer;
import com.galvovio.kmv.utils.Util;
import com.galvovio.kmv.utils.Util.PromoType;
import com.galvovio.kmv.ws.Promo;
import com.galvovio.kmv.ws.User;
import com.galvovio.socialnetworks.Facebook.GalvovioFacebook;
import com.galvovio.socialnetworks.twitter.GalvovioTwitter;

import java.util.ArrayList;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * The activity is itself the Runnable that the page timer posts, so startPageTimer and
 * pausePageTimer can add and remove it by identity on the handler.
 */
public class Sales extends Activity implements Runnable {
	/**
	 * Progress dialog of the running load, shown from onPreExecute. It may already be dismissed by
	 * onPause before the load finishes.
	 */
	private ProgressDialog dialog;
	/**
	 * Null until setupPages runs. Click handlers, onSaveInstanceState and the timer all read the
	 * page in view through it.
	 */
	private SalesPageAdapter adapter;

	/**
	 * Obtained once in onCreate and reused by instantiateItem to inflate every page.
	 */
	private LayoutInflater inflater;
	private ViewPager vpgSales;
	/**
	 * First an unattached page inflated in onCreate, then reassigned by instantiateItem to each
	 * newly built page. ViewPager also builds neighbours of the visible page, so this need not be
	 * the page in view.
	 */
	private View view;
	private ImageButton btnShare, btnPrevious, btnNext;
	/**
	 * One instance serves every button, text switch, spinner touch and page change of the screen
	 * and of every page.
	 */
	private SalesListener listener;
	/**
	 * Promo of the page in view. Click handlers and onActivityResult read all promo details from
	 * it.
	 */
	private Promo promo;

	/**
	 * Like view, these fields are overwritten by instantiateItem for each new page. Click handlers
	 * therefore look their controls up again from the selected page before using them.
	 */
	private Button btnEnterCode, btnDraw, btnWinners, btnHowItWorks, btnRules, btnDrawParticipate;
	private ImageView imgThumbnail;
	private TextView txtSwitchToDebito, txtSwitchToLubrificantes, txtHeadline, txtDescription,
				     txtPrice, txtLimitMessage;
	private EditText edtPromoCode;
	private Spinner spnQuantity;
	private LinearLayout lnlPromo, lnlEnterCode, lnlDrawOrTicket, lnlInnerDraw, lnlLimitMessage, lnlDrawParticipate;

	/**
	 * Kept so onDestroy can cancel a load that is still running.
	 */
	private LoadPromosTask myTask;

	/**
	 * The current page's entries that onSaveInstanceState kept, while a confirmation may still
	 * return to this recreated screen; null once a result or a click has used or dropped them.
	 */
	private Bundle entries;

	/**
	 * Ten seconds between automatic page moves. Each startPageTimer call restarts this wait from
	 * zero.
	 */
	static final int MOVE_NEXT_INTERVAL = 10000; // millis
	/**
	 * Created lazily on the first startPageTimer call from the main thread, so run and moveNext
	 * execute on the UI thread.
	 */
	private Handler handler;

	/**
	 * Popup with the Twitter and Facebook share icons, anchored to the share button when shown.
	 */
	private QuickAction quickAction;


	/******************** LIFECYCLE METHODS ******************/

	@Override
	protected void onStart() {
		// Opens an analytics session for each start and logs the list view event. onStop closes
		// the matching session.
		super.onStart();

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("Promoções: lista de promoções");
	}

	@Override
	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Starts the fade animation and then creates the listener and the activity-level buttons.
		// It also binds a first set of page controls taken from an unattached page inflated from
		// the same layout the pager pages use.
		super.onCreate(savedInstanceState);	
		overridePendingTransition(R.anim.fade_in,R.anim.fade_out);

		setContentView(R.layout.sales);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		view = inflater.inflate(R.layout.new_sale_item2, null);

		listener = new SalesListener();
		vpgSales = (ViewPager)findViewById(R.id.vpgSales);

		btnEnterCode = (Button)view.findViewById(R.id.btnEnterCode);
		btnEnterCode.setOnClickListener(listener);

		btnDraw = (Button)view.findViewById(R.id.btnDraw);
		btnDraw.setOnClickListener(listener);

		btnDrawParticipate = (Button)view.findViewById(R.id.btnDrawParticipate);

		btnWinners = (Button)view.findViewById(R.id.btnWinners);
		btnWinners.setOnClickListener(listener);

		lnlPromo = (LinearLayout)view.findViewById(R.id.linearLayoutPromo);
		lnlEnterCode = (LinearLayout)view.findViewById(R.id.linearLayoutPromoCode);
		lnlDrawOrTicket = (LinearLayout)view.findViewById(R.id.linearLayoutQuantity);
		lnlInnerDraw = (LinearLayout)view.findViewById(R.id.linearLayoutInnerQuantity);
		lnlLimitMessage = (LinearLayout)view.findViewById(R.id.linearLayoutLimitMessage);
		lnlDrawParticipate = (LinearLayout)view.findViewById(R.id.linearLayoutDraw);

		spnQuantity = (Spinner)view.findViewById(R.id.spnQuantity);
		spnQuantity.setOnTouchListener(listener);

		edtPromoCode = (EditText)view.findViewById(R.id.edtPromoCode);
		edtPromoCode.setOnTouchListener(listener);

		btnHowItWorks = (Button)view.findViewById(R.id.btnHowItWorks);
		btnHowItWorks.setOnClickListener(listener);

		btnRules = (Button)view.findViewById(R.id.btnRules);
		btnRules.setOnClickListener(listener);

		txtSwitchToDebito = (TextView)view.findViewById(R.id.txtSwitchToDebito);
		txtSwitchToDebito.setOnClickListener(listener);

		txtSwitchToLubrificantes = (TextView)view.findViewById(R.id.txtSwitchToLubrificantes);
		txtSwitchToLubrificantes.setOnClickListener(listener);

		txtLimitMessage = (TextView)view.findViewById(R.id.txtLimitMessage);

		btnShare = (ImageButton)findViewById(R.id.btnShare);
		btnShare.setOnClickListener(listener);

		btnPrevious = (ImageButton)findViewById(R.id.btnPrevious);
		btnPrevious.setOnClickListener(listener);

		btnNext = (ImageButton)findViewById(R.id.btnNext);
		btnNext.setOnClickListener(listener);

		vpgSales.setOnPageChangeListener(listener);

		// The popup must exist before any share click, because btnShare calls quickAction.show
		// directly.
		setupQuickAction();

		adapter = null;
		// Only a state that onSaveInstanceState filled from a selected page holds "ticket".
		// Otherwise entries stays null and onActivityResult reads the live page controls.
		if (savedInstanceState != null && savedInstanceState.containsKey("ticket"))
			entries = savedInstanceState;
		// A retained adapter exists only when the previous instance had finished loading. Its
		// promo list is reused so a rotation does not fetch again. A null here starts a fresh
		// load.
		Object data = getLastNonConfigurationInstance();

		if (data == null) {
			myTask = new LoadPromosTask();
			myTask.execute();
		} else {
			setupPages(((SalesPageAdapter)data).promos);
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// This is null until setupPages has run, which makes the next onCreate reload the
		// promos.
		return adapter;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Runs before the activity may be destroyed. With no adapter yet, or no page reported by
		// setPrimaryItem, nothing extra is written, and the next onCreate leaves entries null.
		super.onSaveInstanceState(outState);
		// The pages of a recreated screen are built anew, so the current page's code, quantity
		// block and quantity are kept for a confirmation that returns to it.
		View page = adapter == null ? null : adapter.getSelectedPromoView();
		if (page != null) {
			outState.putString("enterCode", ((EditText)page.findViewById(R.id.edtPromoCode)).getText().toString());
			outState.putBoolean("ticket", page.findViewById(R.id.linearLayoutQuantity).getVisibility() == View.VISIBLE);
			// The spinner position is zero-based. onActivityResult adds 1 to it to get the
			// quantity.
			outState.putInt("quantity", ((Spinner)page.findViewById(R.id.spnQuantity)).getSelectedItemPosition());
		}
	}

	@Override
	protected void onDestroy() {
		// Null only when a retained adapter was reused, because no load was started then.
		// cancel(true) keeps onPostExecute from running on an activity that is gone.
		if (myTask != null) {
			myTask.cancel(true);
		}

		super.onDestroy();
	}

	// Restarts the auto-advance timer when there is more than one page
	private void startPageTimer() {
		// Clearing any pending callback first means repeated calls never stack timers. Each touch
		// just postpones the next move by a full ten seconds.
		pausePageTimer();

		// With zero or one page there is nothing to advance to, so no callback is posted and any
		// earlier one stays removed.
		if (adapter != null && adapter.getCount() > 1) {
			if (handler == null) {
				handler = new Handler();
			}

			handler.postDelayed(this, MOVE_NEXT_INTERVAL);
		}
	}

	private void pausePageTimer() {
		// Null until the first startPageTimer, which can be skipped when there is no adapter or
		// only one page.
		if (handler != null) {
			handler.removeCallbacks(this);
		}
	}

	/**
	 * Builds the share popup with two icon-only items. The popup pauses the page timer while open,
	 * and its dismissal restarts it.
	 */
	private void setupQuickAction() {
		// QUICK ACTION CODE
		ActionItem twitterAction = new ActionItem(1, null, getResources().getDrawable(R.drawable.twitter1));
		// The titles are null, so each item shows only its drawable.
		ActionItem facebookAction = new ActionItem(2, null, getResources().getDrawable(R.drawable.facebook1));

		quickAction = new QuickAction(this);
		quickAction.addActionItem(twitterAction);
		quickAction.addActionItem(facebookAction);

		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// The ids 1 and 2 are assigned to the items above. Any id other than 1 opens the
				// Facebook share. Both use the promo of the current page.
				if (actionId == 1) {
					Intent myTwitter = new Intent(getApplicationContext(), GalvovioTwitter.class);
					myTwitter.putExtra("message", promo.getShare().getTwitterMessage());
					startActivity(myTwitter);
				} else {
					Intent i = new Intent(getApplicationContext(), GalvovioFacebook.class);
					i.putExtra("facebookDescriptionShareMessage", promo.getShare().getFacebookDescription());
					i.putExtra("facebookCaptionShareMessage", promo.getShare().getFacebookCaption());
					i.putExtra("facebookLinkShareMessage", promo.getShare().getFacebookLink());
					i.putExtra("facebookNameShareMessage", promo.getShare().getFacebookName());
					i.putExtra("facebookPictureShareMessage", promo.getShare().getFacebookPicture());
					startActivity(i);
				}
			}
		});

		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {
				// btnShare pauses the timer before showing the popup. Restarting here resumes
				// paging whether or not a share was chosen.
				startPageTimer();
			}
		});
	}


	/**********************OVERRIDES***************************/



	@Override
	protected void onPause() {
		super.onPause();
		// A load can still be running when the screen pauses. onPostExecute checks isShowing, so
		// this early dismissal is handled. Dismissing does not fire the dialog's cancel listener.
		if (dialog != null) {
			dialog.dismiss();
		}

		// No page moves happen while the screen is not in the foreground. onResume restarts the
		// timer.
		pausePageTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also the point where paging starts after a rotation that reused the retained adapter.
		startPageTimer();
	}

	/**
	 * Picks the page after the current one, wrapping around to the first. With 4 pages and page 3
	 * in view, i becomes 0. With page 1 in view, i becomes 2.
	 */
	public void moveNext() {
		int i;

		// Requires adapter to be set. run is only posted by startPageTimer after it checked for
		// more than one page.
		if (vpgSales.getCurrentItem() == adapter.getCount()-1) { 
			i = 0;
		} else {
			i = vpgSales.getCurrentItem()+1;
		}

		vpgSales.setCurrentItem(i, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every confirmation is started with request code 0, so only resultCode is checked. A
		// cancelled confirmation skips to clearing entries and stays on this screen.
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			// Save new password
			String password = data.getExtras().getString("password");
			// Stores the confirmed password on the shared User instance before leaving, for use by
			// later screens.
			User user = User.getInstanceOf();
			user.setPassword(password);
			User.setInstanceOf(user);


			// partner and productId come from the promo of the page in view, which is the one that
			// was clicked.
			Intent intent = new Intent(getApplicationContext(), GenerateCode.class);

			intent.putExtra("partner", promo.getHeadline());
			intent.putExtra("productId", promo.getId());

			// The branch is picked by promo type. For type 4 it also depends on whether the
			// quantity spinner of the current page is on screen, which tells the code path apart
			// from the ticket path. A screen recreated since the click reads the saved entries.
			if (entries == null)
				spnQuantity = (Spinner)adapter.getSelectedPromoView().findViewById(R.id.spnQuantity);
			boolean ticket = entries == null ? spnQuantity.isShown() : entries.getBoolean("ticket");
			if (promo.getType() == PromoType.LUBRIFICANTES || 									// DIGITA O CODIGO
					( promo.getType() == PromoType.DEBITO_KM_LUBRIFICANTES && !ticket ) ) { // NAO TEM TICKET MAS TEM SORTEIO
				// On the live screen, edtPromoCode was set to the selected page's field by the
				// enter-code click. On a recreated screen the text saved by onSaveInstanceState is
				// used.
				String myCode = entries == null ? edtPromoCode.getText().toString() : entries.getString("enterCode");

				intent.putExtra("enterCode", myCode);
				intent.putExtra("promoType", PromoType.LUBRIFICANTES);

			} else if (promo.getType() == PromoType.DEBITO_KM ||								   // COMPRAR 1 TICKET (DINAMICO)
					(promo.getType() == PromoType.DEBITO_KM_LUBRIFICANTES && ticket) ) { // TEM TICKET E SORTEIO

				if (entries == null)
					spnQuantity = (Spinner)adapter.getSelectedPromoView().findViewById(R.id.spnQuantity);
				// The spinner lists 1 to maximum in order, so position plus 1 is the chosen number
				// of tickets. For example, position 2 sends quantity 3. The km product used in the
				// confirmation message is not sent.
				int total = (entries == null ? spnQuantity.getSelectedItemPosition() : entries.getInt("quantity")) + 1;

				intent.putExtra("quantity", total);
				intent.putExtra("promoType", PromoType.DEBITO_KM);

			} else if (promo.getType() == PromoType.SORTEIO){ // SORTEIO VIP
				// The draw always sends a quantity of 1 and needs no spinner or code.
				intent.putExtra("promoType", PromoType.SORTEIO);
				intent.putExtra("quantity", 1);
			}

			// For a type none of the branches match, GenerateCode still opens, but with only
			// partner and productId. This screen finishes in every RESULT_OK case.
			startActivity(intent);
			finish();
		}
		// Cleared after both success and cancel, so saved entries are used for at most one result.
		entries = null;
	}




	/********************** INTERNAL METHODS *******************/



	private void setupPages(ArrayList<Promo> retrievedPromos) {
		// From here on the adapter drives the pager. setAdapter makes the pager build pages
		// through instantiateItem.
		adapter = new SalesPageAdapter (retrievedPromos);
		vpgSales.setAdapter(adapter);

		// promo always follows the page in view. It starts at page 0, and onPageSelected updates
		// it. The list is never empty here: LoadPromosTask closes the screen instead.
		promo = adapter.getPromo(0);

		// The single-page branch hides both arrows and applies the one promo's type rules to the
		// views the fields currently point to. The same visibility choices are made per page in
		// instantiateItem.
		if (adapter.getCount() == 1) {
			btnNext.setVisibility(View.GONE);
			btnPrevious.setVisibility(View.GONE);

			// An informational promo has no redeem block, and the winners button appears only when
			// a winners URL is present.
			if (promo.getType() == PromoType.INFORMATIVO) {
				lnlPromo.setVisibility(View.GONE);

				if (promo.getWinnersURL() != null && promo.getWinnersURL().length()>0) {
					btnWinners.setVisibility(View.VISIBLE);
					btnWinners.setOnClickListener(listener);
				}
			} else {
				lnlPromo.setVisibility(View.VISIBLE);
				btnWinners.setVisibility(View.GONE);

				if (promo.getType() == PromoType.LUBRIFICANTES) {
					lnlEnterCode.setVisibility(View.VISIBLE);
					lnlDrawParticipate.setVisibility(View.GONE);
					lnlDrawOrTicket.setVisibility(View.GONE);
					txtSwitchToDebito.setVisibility(View.GONE);
					txtLimitMessage.setVisibility(View.GONE);
				} else if (promo.getType() == PromoType.DEBITO_KM) {
					lnlEnterCode.setVisibility(View.GONE);
					lnlDrawParticipate.setVisibility(View.GONE);
					lnlDrawOrTicket.setVisibility(View.VISIBLE);
					txtSwitchToLubrificantes.setVisibility(View.GONE);

					int i;
					// A maximum quantity of 0 means no tickets are on sale. For example, a maximum
					// of 3 fills the spinner with 1, 2 and 3. Otherwise a non-empty limit message
					// replaces the ticket block, and with neither the whole promo block is hidden.
					if (promo.getMaxQuantity() != 0) {
						ArrayAdapter<Integer> myAdapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item);
						myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						for (i=1; i<=promo.getMaxQuantity(); i++) {
							myAdapter.add(i);
						}
						spnQuantity.setAdapter(myAdapter);
					} else if (promo.getLimitMessage() != null && promo.getLimitMessage().length()>0) {
						lnlDrawOrTicket.setVisibility(View.GONE);
						txtLimitMessage.setText(promo.getLimitMessage());
					} else {
						lnlPromo.setVisibility(View.GONE);
					}
				} else if (promo.getType() == PromoType.DEBITO_KM_LUBRIFICANTES) {
					lnlEnterCode.setVisibility(View.GONE);
					lnlDrawParticipate.setVisibility(View.GONE);
					lnlDrawOrTicket.setVisibility(View.VISIBLE);
					txtSwitchToLubrificantes.setVisibility(View.VISIBLE);


					// With a maximum of 0 only the draw part stays, and the limit message is shown
					// only when it has text.
					if (promo.getMaxQuantity() == 0) { // DRAW ONLY (no tickets)
						lnlInnerDraw.setVisibility(View.GONE);

						if (promo.getLimitMessage() != null && promo.getLimitMessage().length()>0) {
							txtLimitMessage.setVisibility(View.VISIBLE);
							txtLimitMessage.setText(promo.getLimitMessage());
						} else {
							txtLimitMessage.setVisibility(View.GONE);
						}
					} else {
						int i;
						ArrayAdapter<Integer> myAdapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item);
						myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						for (i=1; i<=promo.getMaxQuantity(); i++) {
							myAdapter.add(i);
						}
					}
				} else if (promo.getType() == PromoType.SORTEIO){ // NOVO SORTEIO VIP
					lnlDrawParticipate.setVisibility(View.VISIBLE);
					lnlDrawOrTicket.setVisibility(View.GONE);
					lnlPromo.setVisibility(View.GONE);
					txtLimitMessage.setVisibility(View.GONE);
					// mostra somente 1 botão sorteio
				}
			}

			// Set btnHowItWorks and btnRules
			btnHowItWorks = (Button)view.findViewById(R.id.btnHowItWorks);
			btnHowItWorks.setOnClickListener(listener);
			if (promo.getHowItWorksURL() == null || promo.getHowItWorksURL().length()==0) {
				btnHowItWorks.setVisibility(View.GONE);
			}

			btnRules = (Button)view.findViewById(R.id.btnRules);
			btnRules.setOnClickListener(listener);

			// Without a bitmap the image view keeps whatever the layout gives it.
			if (promo.getThumbnail() != null) {
				imgThumbnail = (ImageView)view.findViewById(R.id.imgThumbnail);

				imgThumbnail.setImageBitmap(promo.getThumbnail());
			}

			txtHeadline = (TextView)view.findViewById(R.id.txtHeadline);
			txtHeadline.setText(promo.getHeadline());

			txtDescription = (TextView)view.findViewById(R.id.txtDescription);
			txtDescription.setText(promo.getDescription());

			txtPrice = (TextView)view.findViewById(R.id.txtPrice);
			txtPrice.setText(promo.getValue());
		} else {
			// With several pages the first page is in view, so only the previous arrow is hidden.
			// The timer starts because the count is above one.
			btnPrevious.setVisibility(View.GONE);

			startPageTimer();
		}
	}

	/*********************** PRIVATE CLASSES *******************/



	private class LoadPromosTask extends AsyncTask<Void, Void, ArrayList<Promo>> {
		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and cancelable. Backing out of it cancels the load and
			// closes the activity, since there is nothing to show without the list.
			dialog = ProgressDialog.show(Sales.this, null, getString(R.string.wait), true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
					finish();
				}
			});
		}

		@Override
		protected ArrayList<Promo> doInBackground(Void... params) {
			// Runs off the main thread. Promo.loadSales may return null, which onPostExecute
			// treats as a failed load.
			return Promo.loadSales(getApplicationContext());
		}

		@Override
		protected void onPostExecute(ArrayList<Promo> retrievedPromos) {
			// Guards against the dialog already being dismissed by onPause.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			// A null list means the load failed, and an empty one has no promotion. Either way the
			// user gets a toast and the activity closes, because there is nothing to page through.
			if (retrievedPromos != null && !retrievedPromos.isEmpty()) {
				setupPages(retrievedPromos);
			} else {
				// The null case gets the network error text, and the empty case gets the
				// no-exchange text.
				Toast.makeText(Sales.this, getString(retrievedPromos == null ? R.string.network_error_try_again : R.string.no_exchange), Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	/**
	 * Its fields hold state shared across clicks: the last built intent, the computed total, and
	 * the time of the last password prompt.
	 */
	private class SalesListener implements View.OnClickListener, View.OnTouchListener, ViewPager.OnPageChangeListener {	
		Intent intent;
		String myMessage;
		Integer total = 0;
		SharedPreferences preferences = getSharedPreferences(Util.PREFERENCES, MODE_PRIVATE);
		/**
		 * Read once when the listener is created in onCreate, so a timestamp saved later is not
		 * seen by this screen. The default 0 makes the first check always count as timed out.
		 */
		long lastAsk = preferences.getLong("LastAskPassword", 0);

		@Override
		public void onClick(View v) {
			// Looked up on each click because the control fields may point to another page. This
			// throws if the adapter is not built yet.
			View currentView = adapter.getSelectedPromoView();
			// Any click means the saved entries no longer describe what the user is doing.
			entries = null;

			switch (v.getId()) {
			case R.id.btnEnterCode: // Click enter code button
				edtPromoCode = (EditText)currentView.findViewById(R.id.edtPromoCode);
				edtPromoCode.setOnTouchListener(listener);

				String enteredCode  = edtPromoCode.getText().toString();
				// An empty code only shows a toast. No confirmation is started and the timer keeps
				// running.
				if (enteredCode.length()==0) {
					Toast.makeText(Sales.this, R.string.insert_code, Toast.LENGTH_SHORT).show();
				} else {				
					pausePageTimer();

					intent = new Intent(getApplicationContext(), PasswordConfirmation.class);

					String quant = promo.getKmQuantity();
					// Integer.parseInt throws NumberFormatException if the promo's km quantity is
					// not a whole number.
					total = Integer.parseInt(quant);

					// 1800000 ms is 30 minutes. Beyond that since the last password prompt, the
					// first confirmation text is used; within it, the second.
					if (System.currentTimeMillis() - lastAsk > 1800000L) {
						Resources res = getResources();
						String message = String.format(res.getString(R.string.generate_code_confirmation), promo.getHeadline(), total);
						intent.putExtra("message", message);						
					} else {
						String message = String.format(getResources().getString(R.string.generate_code_confirmation2), promo.getHeadline(), total);
						intent.putExtra("message", message);						
					}

					startActivityForResult(intent, 0);
				}
				break;
			case R.id.btnDrawParticipate:
				intent = new Intent(getApplicationContext(), PasswordConfirmation.class);

				// Same 30-minute test, but here draw_confirmation2 is the text for the timed-out
				// case.
				if (System.currentTimeMillis() - lastAsk > 1800000L) { // TIMEOUT
					String message = getString(R.string.draw_confirmation2);
					intent.putExtra("message", message);						
				} else {
					String message = getString(R.string.draw_confirmation1);
					intent.putExtra("message", message);						
				}

				startActivityForResult(intent, 0);
				break;
			// Swaps the selected page from ticket buying to code entry. Attaching the touch
			// listener makes touches on these views restart the page timer.
			case R.id.txtSwitchToLubrificantes: // Switch to enter code
				lnlEnterCode = (LinearLayout)currentView.findViewById(R.id.linearLayoutPromoCode);
				lnlEnterCode.setOnTouchListener(listener);

				lnlDrawOrTicket = (LinearLayout)currentView.findViewById(R.id.linearLayoutQuantity);
				lnlDrawOrTicket.setOnTouchListener(listener);

				txtSwitchToDebito = (TextView)currentView.findViewById(R.id.txtSwitchToDebito);
				txtSwitchToDebito.setOnTouchListener(listener);

				txtLimitMessage = (TextView)currentView.findViewById(R.id.txtLimitMessage);
				txtLimitMessage.setOnTouchListener(listener);

				lnlEnterCode.setVisibility(View.VISIBLE);
				lnlDrawOrTicket.setVisibility(View.GONE);
				txtSwitchToDebito.setVisibility(View.VISIBLE);
				txtLimitMessage.setVisibility(View.GONE);
				break;  
			// Swaps back to ticket buying and rebuilds the spinner from 1 to the promo's maximum.
			case R.id.txtSwitchToDebito: // Switch to buy ticket
				lnlEnterCode = (LinearLayout)currentView.findViewById(R.id.linearLayoutPromoCode);
				lnlEnterCode.setOnTouchListener(listener);

				lnlDrawOrTicket = (LinearLayout)currentView.findViewById(R.id.linearLayoutQuantity);
				lnlDrawOrTicket.setOnTouchListener(listener);

				txtSwitchToLubrificantes = (TextView)currentView.findViewById(R.id.txtSwitchToLubrificantes);
				txtSwitchToLubrificantes.setOnTouchListener(listener);

				txtLimitMessage = (TextView)currentView.findViewById(R.id.txtLimitMessage);
				txtLimitMessage.setOnTouchListener(listener);

				spnQuantity = (Spinner)currentView.findViewById(R.id.spnQuantity);
				spnQuantity.setOnTouchListener(listener);

				lnlEnterCode.setVisibility(View.GONE);
				lnlDrawOrTicket.setVisibility(View.VISIBLE);
				txtSwitchToLubrificantes.setVisibility(View.VISIBLE);

				// The limit message shows only when no tickets are on sale (maximum 0) and it has
				// text. With a maximum of 0 the spinner below is left empty.
				if (promo.getMaxQuantity() != 0 || (promo.getLimitMessage() == null || promo.getLimitMessage().length()==0)) {
					txtLimitMessage.setVisibility(View.GONE);
				} else {
					txtLimitMessage.setVisibility(View.VISIBLE);
				}

				int i;
				ArrayAdapter<Integer> myAdapter = new ArrayAdapter<Integer>(Sales.this, android.R.layout.simple_spinner_item);
				myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				for (i=1; i<=promo.getMaxQuantity(); i++) {
					myAdapter.add(i);
				}
				spnQuantity.setAdapter(myAdapter);
				break;
			case R.id.btnDraw: // Click buy ticket button
				spnQuantity = (Spinner)currentView.findViewById(R.id.spnQuantity);
				spnQuantity.setOnTouchListener(listener);

				pausePageTimer();

				intent = new Intent(getApplicationContext(), PasswordConfirmation.class);

				String quant = promo.getKmQuantity();
				// The spinner value times the km per unit. For example, position 2 (value 3) with
				// a km quantity of "50" gives 150 for the message.
				total = (spnQuantity.getSelectedItemPosition()+1) * Integer.parseInt(quant);

				if (System.currentTimeMillis() - lastAsk > 1800000L) {
					myMessage = String.format(getResources().getString(R.string.generate_code_confirmation), promo.getHeadline(), total);
					intent.putExtra("message", myMessage);						
				} else {
					intent.putExtra("message", String.format(getResources().getString(R.string.generate_code_confirmation2), promo.getHeadline(), total));						
				}

				startActivityForResult(intent, 0);
				break;
			case R.id.btnHowItWorks:
				// How it works, rules and winners each open the PDF viewer with a title and the
				// matching URL of the promo in view.
				intent = new Intent(getApplicationContext(), PDFViewer.class);

				intent.putExtra("PDFTitle", getString(R.string.sale_item_how_it_works));
				intent.putExtra("PDFPath", promo.getHowItWorksURL());

				startActivity(intent);
				break;
			case R.id.btnRules:
				intent = new Intent(getApplicationContext(), PDFViewer.class);

				intent.putExtra("PDFTitle", getString(R.string.sale_item_rules));
				intent.putExtra("PDFPath", promo.getRulesURL());

				startActivity(intent);
				break;
			case R.id.btnWinners:
				intent = new Intent(getApplicationContext(), PDFViewer.class);

				intent.putExtra("PDFTitle", getString(R.string.winners));
				intent.putExtra("PDFPath", promo.getWinnersURL());

				startActivity(intent);
				break;
			case R.id.btnShare: // Click share button
				// Paused so the pager does not move under the open popup. The popup's dismiss
				// listener restarts the timer.
				pausePageTimer();

				quickAction.show(v);
				break;
			case R.id.btnPrevious:
				// The arrows are hidden at the ends by onPageSelected, so they only move within
				// the pages.
				vpgSales.setCurrentItem(vpgSales.getCurrentItem()-1, true);
				break;
			case R.id.btnNext:
				vpgSales.setCurrentItem(vpgSales.getCurrentItem()+1, true);
				break;
			default:
				break;
			}
		}


		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Each touch on a page control restarts the ten-second wait, so the pager does not
			// move away while the user interacts.
			startPageTimer();

			// Returning false leaves the event unconsumed, so the spinner, text field and click
			// handling still get it.
			return false; // false to also fire onClick()
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}
		@Override
		public void onPageScrollStateChanged(int arg0) {}
		@Override
		public void onPageSelected(int i) {
			// Restarting the timer here gives every page a full interval, whether it was reached
			// by swipe, arrow or timer.
			startPageTimer();

			// Keeps promo in step with the page in view. For example, with 3 pages and page 2
			// selected, next is hidden and previous is shown.
			promo = adapter.getPromo(i);

			if (adapter.getCount() == 1) {
				btnNext.setVisibility(View.GONE);
				btnPrevious.setVisibility(View.GONE);
			} else {
				if (vpgSales.getCurrentItem() == adapter.getCount()-1) {
					btnNext.setVisibility(View.GONE);
					btnPrevious.setVisibility(View.VISIBLE);
				} else if (vpgSales.getCurrentItem() == 0) {
					btnNext.setVisibility(View.VISIBLE);
					btnPrevious.setVisibility(View.GONE);
				} else {
					btnNext.setVisibility(View.VISIBLE);
					btnPrevious.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Holds the promo list that is retained across rotations. Each page is built from its promo,
	 * and the page the pager reports as primary is remembered for the click handlers.
	 */
	private class SalesPageAdapter extends PagerAdapter {
		/**
		 * Set by setPrimaryItem and null before the pager reports a primary page.
		 */
		private View currentView;
		/**
		 * Read directly by onCreate when a retained adapter is reused.
		 */
		private ArrayList<Promo> promos;

		public Promo getPromo(int i) {
			return promos.get(i);
		}

		public SalesPageAdapter(ArrayList<Promo> promos) {
			this.promos = promos;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {}

		@Override
		public int getCount() {
			return promos.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Builds a fresh page view for this position. It also overwrites the activity's
			// control fields with this page's controls, so they refer to the last built page.
			Promo myPromo = getPromo(position);

			view = inflater.inflate(R.layout.new_sale_item2, null);
			// A touch anywhere on the page restarts the page timer through onTouch.
			view.setOnTouchListener(listener);

			btnEnterCode = (Button)view.findViewById(R.id.btnEnterCode);
			btnEnterCode.setOnClickListener(listener);

			btnDraw = (Button)view.findViewById(R.id.btnDraw);
			btnDraw.setOnClickListener(listener);

			btnDrawParticipate = (Button)view.findViewById(R.id.btnDrawParticipate);
			btnDrawParticipate.setOnClickListener(listener);

			spnQuantity = (Spinner)view.findViewById(R.id.spnQuantity);
			spnQuantity.setOnTouchListener(listener);

			btnWinners = (Button)view.findViewById(R.id.btnWinners);

			lnlPromo = (LinearLayout)view.findViewById(R.id.linearLayoutPromo);
			lnlEnterCode = (LinearLayout)view.findViewById(R.id.linearLayoutPromoCode);
			lnlDrawOrTicket = (LinearLayout)view.findViewById(R.id.linearLayoutQuantity);
			lnlLimitMessage = (LinearLayout)view.findViewById(R.id.linearLayoutLimitMessage);
			lnlInnerDraw = (LinearLayout)view.findViewById(R.id.linearLayoutInnerQuantity);
			lnlDrawParticipate = (LinearLayout)view.findViewById(R.id.linearLayoutDraw);

			edtPromoCode = (EditText)view.findViewById(R.id.edtPromoCode);
			edtPromoCode.setOnTouchListener(listener);

			txtSwitchToDebito = (TextView)view.findViewById(R.id.txtSwitchToDebito);
			txtSwitchToDebito.setOnClickListener(listener);

			txtSwitchToLubrificantes = (TextView)view.findViewById(R.id.txtSwitchToLubrificantes);
			txtSwitchToLubrificantes.setOnClickListener(listener);

			txtLimitMessage = (TextView)view.findViewById(R.id.txtLimitMessage);

			// An informational promo hides the whole redeem block. The winners button is shown
			// only when a winners URL is present.
			if (myPromo.getType() == PromoType.INFORMATIVO) { // CSR Promo
				lnlPromo.setVisibility(View.GONE);

				btnWinners.setVisibility(View.GONE);
				if (myPromo.getWinnersURL() != null && myPromo.getWinnersURL().length()>0) {
					btnWinners.setVisibility(View.VISIBLE);
					btnWinners.setOnClickListener(listener);
				}
			} else {
				lnlPromo.setVisibility(View.VISIBLE);
				btnWinners.setVisibility(View.GONE);

				if (myPromo.getType() == PromoType.LUBRIFICANTES) { // Enter code
					lnlEnterCode.setVisibility(View.VISIBLE);
					lnlDrawOrTicket.setVisibility(View.GONE);
					lnlDrawParticipate.setVisibility(View.GONE);
					txtSwitchToDebito.setVisibility(View.GONE);
					lnlLimitMessage.setVisibility(View.GONE);
				} else if (myPromo.getType() == PromoType.DEBITO_KM) { // Buy dynamic ticket
					lnlEnterCode.setVisibility(View.GONE);
					lnlDrawOrTicket.setVisibility(View.VISIBLE);
					lnlDrawParticipate.setVisibility(View.GONE);
					txtSwitchToLubrificantes.setVisibility(View.GONE);

					int i;
					// A maximum of 0 means no tickets. For example, a maximum of 3 gives spinner
					// items 1, 2 and 3. Otherwise a non-empty limit message replaces the ticket
					// block, and with neither the promo block is hidden.
					if (myPromo.getMaxQuantity() != 0) {
						txtLimitMessage.setVisibility(View.GONE);

						ArrayAdapter<Integer> myAdapter = new ArrayAdapter<Integer>(Sales.this, android.R.layout.simple_spinner_item);
						myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						for (i=1; i<=myPromo.getMaxQuantity(); i++) {
							myAdapter.add(i);
						}
						spnQuantity.setAdapter(myAdapter);
					} else if (myPromo.getLimitMessage() != null && myPromo.getLimitMessage().length()>0) {
						lnlDrawOrTicket.setVisibility(View.GONE);
						txtLimitMessage.setText(myPromo.getLimitMessage());
						txtLimitMessage.forceLayout();
					} else {
						lnlPromo.setVisibility(View.GONE);
					}
				} else if (myPromo.getType() == PromoType.DEBITO_KM_LUBRIFICANTES) { // Buy dynamic ticket or enter code
					lnlEnterCode.setVisibility(View.GONE);
					lnlDrawOrTicket.setVisibility(View.VISIBLE);
					lnlDrawParticipate.setVisibility(View.GONE);
					txtSwitchToLubrificantes.setVisibility(View.VISIBLE);
					txtLimitMessage.setVisibility(View.GONE);

					// Opens in ticket mode. The switch texts let the user move to code entry and
					// back through SalesListener.
					if (myPromo.getMaxQuantity() != 0) {
						int i;
						ArrayAdapter<Integer> myAdapter = new ArrayAdapter<Integer>(Sales.this, android.R.layout.simple_spinner_item);
						myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						for (i=1; i<=myPromo.getMaxQuantity(); i++) {
							myAdapter.add(i);
						}
						spnQuantity.setAdapter(myAdapter);
					} else { // Draw only (no tickets)
						// Draw only: the inner quantity controls are hidden, and the limit message
						// is shown only if it has text.
						lnlInnerDraw.setVisibility(View.GONE);

						if (myPromo.getLimitMessage() != null && myPromo.getLimitMessage().length()>0) {
							txtLimitMessage.setVisibility(View.VISIBLE);
							txtLimitMessage.setText(myPromo.getLimitMessage());
							txtLimitMessage.forceLayout();
						} else {
							txtLimitMessage.setVisibility(View.GONE);
						}
					}
				} else if (myPromo.getType() == PromoType.SORTEIO){ // NOVO SORTEIO VIP
					// A draw promo shows only the participate button, which opens the confirmation
					// with the draw texts.
					lnlDrawParticipate.setVisibility(View.VISIBLE);
					lnlDrawOrTicket.setVisibility(View.GONE);
					lnlEnterCode.setVisibility(View.GONE);
					txtLimitMessage.setVisibility(View.GONE);
					// mostra somente 1 botão sorteio
				}
			}

			// Set btnHowItWorks and btnRules
			btnHowItWorks = (Button)view.findViewById(R.id.btnHowItWorks);
			btnHowItWorks.setOnClickListener(listener);
			// The how-it-works button stays only when the promo has a URL for it, while the rules
			// button is always shown.
			if (myPromo.getHowItWorksURL() == null || myPromo.getHowItWorksURL().length()==0) {
				btnHowItWorks.setVisibility(View.GONE);
			}

			btnRules = (Button)view.findViewById(R.id.btnRules);
			btnRules.setOnClickListener(listener);

			if (myPromo.getThumbnail() != null) {
				imgThumbnail = (ImageView)view.findViewById(R.id.imgThumbnail);

				imgThumbnail.setImageBitmap(myPromo.getThumbnail());
			}

			txtHeadline = (TextView)view.findViewById(R.id.txtHeadline);
			txtHeadline.setText(myPromo.getHeadline());

			txtDescription = (TextView)view.findViewById(R.id.txtDescription);
			txtDescription.setText(myPromo.getDescription());

			txtPrice = (TextView)view.findViewById(R.id.txtPrice);
			txtPrice.setText(myPromo.getValue());

			((ViewPager) container).addView(view, 0);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are their own key objects, so identity comparison is enough.
			return view == ((View) object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}
		/**
		 * Returning null means no pager state is restored. Pages are always rebuilt from the
		 * promo list.
		 */
		@Override
		public Parcelable saveState() { return null; }
		@Override
		public void startUpdate(View container) {}

		@Override
		public void setPrimaryItem(View container, int position, Object object) {
			// The pager calls this for the page in view. It is the only source of
			// getSelectedPromoView, which onClick, onActivityResult and onSaveInstanceState depend
			// on.
			currentView = (View) object;
		}

		public View getSelectedPromoView() {
			return currentView;
		}
	}

	@Override
	public void run() {
		// Called by the handler on the main thread. Reposting after each move keeps the cycle
		// going until pausePageTimer removes the callback.
		moveNext();

		handler.postDelayed(this, MOVE_NEXT_INTERVAL);
	}

}
