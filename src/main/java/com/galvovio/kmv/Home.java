/*
 * Builds the main dashboard shown after login, with a greeting, the user's km balance, a web
 * banner and six buttons that each open another screen. Share texts and an optional join-success
 * message arrive as extras of the launching intent. When that message is present, a dialog offers
 * sharing through a Twitter or Facebook picker that passes those texts on. Each creation
 * reschedules a repeating broadcast to ReminderNotifier. Each resume refreshes the balance in the
 * background when the shared User is marked for update, and sends the user to Login if that
 * refresh fails.
 */
package com.galvovio.kmv;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.galvovio.kmv.coupons.CouponsCategories;
import com.galvovio.kmv.exchange.ExchangePartnersList;
import com.galvovio.kmv.maps.FindStation;
import com.galvovio.kmv.sales.Sales;
import com.galvovio.kmv.transactions.Transactions;
import com.galvovio.kmv.user.Login;
import com.galvovio.kmv.user.NewUserFull;
import com.galvovio.kmv.ws.User;
import com.galvovio.socialnetworks.Facebook.GalvovioFacebook;
import com.galvovio.socialnetworks.twitter.GalvovioTwitter;

import java.net.URL;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class Home extends Activity implements View.OnClickListener {

	private TextView txtTitle;
	private TextView txtWelcome;
	private TextView txtUserName;
	private TextView txtBalance;

	private ImageButton btnExchange;
	private ImageButton btnFindStation;
	private ImageButton btnInstructions;
	private ImageButton btnCupons;
	private ImageButton btnSales;
	private ImageButton btnTransactions;

	private WebView wbvBanner;
	/**
	 * Besides being loaded into the banner, this URL's host decides which tapped links stay inside
	 * the banner and which open externally.
	 */
	private final String BANNER_URL = "https://www.loyalty-portal.example/Mobile/carbonoZero/banner.html";

	private User user;

	private QuickAction quickAction;

	private String twitterShareMessage;
	private String facebookPictureShareMessage;
	private String facebookLinkShareMessage;
	private String facebookCaptionShareMessage;
	private String facebookDescriptionShareMessage;
	private String facebookNameShareMessage;
	private String joinMessage;

	/**
	 * Thirty days in milliseconds: 30 × 86,400,000 = 2,592,000,000. That exceeds the int range, so
	 * the product has to stay a long.
	 */
	private static final long ALARM_INTERVAL = AlarmManager.INTERVAL_DAY * 30;

	/**
	 * The reminder's "alarm_id" extra, which ReminderNotifier also uses as the notification id.
	 */
	private static final int ALARM_ID = 1;

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("Menu principal.");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dashboard);

		joinMessage = null;
		// getStringExtra returns null when the extra is absent, which leaves joinMessage null and
		// skips the success dialog at the end of onCreate.
		joinMessage = getIntent().getStringExtra("showJoinSuccessMessage");

		twitterShareMessage = null;
		setTwitterShareMessage(getIntent().getStringExtra("twitterShareMessage"));

		facebookPictureShareMessage = null;
		setFacebookPictureShareMessage(getIntent().getStringExtra(
				"facebookPictureShareMessage"));

		facebookLinkShareMessage = null;
		setFacebookLinkShareMessage(getIntent().getStringExtra(
				"facebookLinkShareMessage"));

		facebookCaptionShareMessage = null;
		setFacebookCaptionShareMessage(getIntent().getStringExtra(
				"facebookCaptionShareMessage"));

		facebookDescriptionShareMessage = null;
		setFacebookDescriptionShareMessage(getIntent().getStringExtra(
				"facebookDescriptionShareMessage"));

		facebookNameShareMessage = null;
		setFacebookNameShareMessage(getIntent().getStringExtra(
				"facebookNameShareMessage"));

		txtTitle = (TextView) findViewById(R.id.textViewMainMenu);
		wbvBanner = (WebView) findViewById(R.id.wbvBanner);
		// The banner stays hidden until its first page finishes loading, so the layout shows no
		// empty web area while it loads.
		wbvBanner.setVisibility(View.GONE);
		wbvBanner.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				wbvBanner.setVisibility(View.VISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					URL fullPath = new URL(url);
					// Compares hosts only. A link to another host is handed to whatever app
					// handles ACTION_VIEW, and true stops the banner from loading it. A same-host
					// link, or a URL that fails to parse and lands in the catch, returns false and
					// loads inside the banner.
					if (!TextUtils.equals(fullPath.getHost(), new URL(BANNER_URL).getHost())) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
						return true;
					}
				} catch (Exception e) {

				}
				return false;
			}
		});
		wbvBanner.loadUrl(BANNER_URL);
		wbvBanner.setOnTouchListener(new View.OnTouchListener() {

			// Consume move events so the banner can't be scrolled
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only moves are consumed. Down and up events still reach the WebView, so taps on
				// banner links keep working.
				return (event.getAction() == MotionEvent.ACTION_MOVE);
			}
		});

		btnExchange = (ImageButton) findViewById(R.id.btnDashboardKmExchange);
		btnExchange.setOnClickListener(this);
		btnFindStation = (ImageButton) findViewById(R.id.btnDashboardFindStation);
		btnFindStation.setOnClickListener(this);
		btnSales = (ImageButton) findViewById(R.id.btnDashboardSales);
		btnSales.setOnClickListener(this);
		btnInstructions = (ImageButton) findViewById(R.id.btnDashboardInstructions);
		btnInstructions.setOnClickListener(this);
		btnCupons = (ImageButton) findViewById(R.id.btnDashboardCupons);
		btnCupons.setOnClickListener(this);
		btnTransactions = (ImageButton) findViewById(R.id.btnDashboardTransactions);
		btnTransactions.setOnClickListener(this);

		txtWelcome = (TextView) findViewById(R.id.textViewWelcomeUser);
		txtUserName = (TextView) findViewById(R.id.textViewAppName);
		txtBalance = (TextView) findViewById(R.id.txtBalance);
		user = User.getInstanceOf();

		// A gender of "F" in any case picks the female greeting. A null user, a null gender or any
		// other value picks the male one.
		if (user != null && user.getGender() != null
				&& user.getGender().compareToIgnoreCase("F") == 0)
			txtWelcome.setText(getText(R.string.welcome_female));
		else
			txtWelcome.setText(getText(R.string.welcome_male));

		txtUserName.setText(user.getFirstName());
		// The balance line appears only for a non-empty balance. For "120" it reads as the
		// km_balance text, then " 120 Km".
		if (user.getKmBalance() != null && user.getKmBalance().length() > 0) {
			txtBalance.setText(getText(R.string.km_balance) + " "
					+ user.getKmBalance() + " Km");
		} else
			txtBalance.setVisibility(View.GONE);

		// Runs on every creation of this screen, so the reminder schedule restarts from the
		// current time each time.
		setupAlarm();

		Animation slideRight = AnimationUtils.loadAnimation(this,
				R.anim.slide_right);
		View text = findViewById(R.id.textViewAppName);
		slideRight.setDuration(750);
		text.startAnimation(slideRight);

		Animation slideLeft = AnimationUtils.loadAnimation(this,
				R.anim.slide_left);
		slideLeft.setDuration(1500);

		// A fresh instance with its own 1500 ms duration. Changing the duration of the instance
		// already running on the name would alter that 750 ms animation.
		slideRight = AnimationUtils.loadAnimation(this, R.anim.slide_right);
		slideRight.setDuration(1500);

		btnExchange.startAnimation(slideRight);
		btnSales.startAnimation(slideRight);
		btnFindStation.startAnimation(slideLeft);
		btnCupons.startAnimation(slideLeft);
		btnInstructions.startAnimation(slideLeft);
		btnTransactions.startAnimation(slideRight);

		if (joinMessage != null && joinMessage.length() > 0)
			showMessage();
	}

	/**
	 * Rebuilt each time Share is pressed. Action id 1 opens the Twitter screen with one message,
	 * and any other id opens the Facebook screen with the five Facebook texts. All values are read
	 * from the fields when the item is clicked.
	 */
	private void setupQuickAction() {
		ActionItem twitterAction = new ActionItem(1, null, getResources()
				.getDrawable(R.drawable.twitter1));
		ActionItem facebookAction = new ActionItem(2, null, getResources()
				.getDrawable(R.drawable.facebook1));

		quickAction = new QuickAction(this);
		quickAction.addActionItem(twitterAction);
		quickAction.addActionItem(facebookAction);

		quickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					public void onItemClick(QuickAction quickAction, int pos,
							int actionId) {
						if (actionId == 1) {
							Intent it = new Intent(getApplicationContext(),
									GalvovioTwitter.class);
							it.putExtra("message", getTwitterShareMessage());
							startActivity(it);
						} else {
							Intent it = new Intent(getApplicationContext(),
									GalvovioFacebook.class);
							it.putExtra("facebookDescriptionShareMessage",
									getFacebookDescriptionShareMessage());
							it.putExtra("facebookCaptionShareMessage",
									getFacebookCaptionShareMessage());
							it.putExtra("facebookLinkShareMessage",
									getFacebookLinkShareMessage());
							it.putExtra("facebookNameShareMessage",
									getFacebookNameShareMessage());
							it.putExtra("facebookPictureShareMessage",
									getFacebookPictureShareMessage());
							startActivity(it);
						}

					}
				});

		quickAction
				.setOnDismissListener(new QuickAction.OnDismissListener() {
					public void onDismiss() {

					}
				});
	}

	private void setupAlarm() {
		// Scheduling with an equal PendingIntent replaces an alarm already set for it, so repeated
		// calls keep a single reminder instead of stacking them.
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(this, ReminderNotifier.class);
		i.putExtra("alarm_id", ALARM_ID);
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, 0);

		// The first trigger is a wall-clock time, so the alarm type is RTC.
		mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis(), ALARM_INTERVAL, pi);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.home_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.item_edit_user:
			startActivity(new Intent(this, NewUserFull.class));
			break;
		// Logging out clears the session through User, closes this screen, then opens Login with
		// CLEAR_TOP and NEW_TASK so no earlier screen stays reachable with Back.
		case R.id.item_log_out:
			User.getInstanceOf().logout(this);
			finish();
			Intent intent = new Intent(getApplicationContext(), Login.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		default:
			// Items not handled here fall back to the base class result instead of reporting them
			// as consumed.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Each dashboard button opens exactly one screen. A view id not listed here does nothing.
	 */
	public void onClick(View v) {
		Intent it = null;
		switch (v.getId()) {
		case R.id.btnDashboardKmExchange:
			it = new Intent(this, ExchangePartnersList.class);
			startActivity(it);
			break;
		case R.id.btnDashboardFindStation:
			it = new Intent(this, FindStation.class);
			startActivity(it);
			break;
		case R.id.btnDashboardSales:
			it = new Intent(this, Sales.class);
			startActivity(it);
			break;
		case R.id.btnDashboardCupons:
			it = new Intent(this, CouponsCategories.class);
			startActivity(it);
			break;
		case R.id.btnDashboardTransactions:
			it = new Intent(this, Transactions.class);
			startActivity(it);
			break;
		case R.id.btnDashboardInstructions:
			it = new Intent(this, Instructions.class);
			startActivity(it);
			break;
		}

	}

	/**
	 * The Share button builds the quick action and anchors it below the title. Proceed only closes
	 * the dialog.
	 */
	private void showMessage() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setMessage(joinMessage);
		alertDialog.setTitle(R.string.joined_success_title);
		alertDialog.setIcon(R.drawable.icon);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(R.string.share), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setupQuickAction();
						quickAction.show(txtTitle);
					}
				});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				getString(R.string.proceed), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog.show();
	}

	/**
	 * Refreshes the shared User's km balance off the main thread while a cancellable progress
	 * dialog blocks the screen.
	 */
	private class UpdateBalanceTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(Home.this, null,
					getString(R.string.wait), true, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the dialog cancels the task, so onPostExecute is not
							// called, and it also closes the dashboard.
							cancel(true);
							Home.this.finish();
						}
					});
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs on a background thread, since updateBalance receives a Context and reports
			// success as a Boolean.
			return user.updateBalance(Home.this.getApplicationContext());
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			if (dialog.isShowing())
				dialog.dismiss();

			// On success the update flag is cleared, so later resumes skip the refresh until
			// something sets it again. A null balance hides the line.
			if (success) {
				User.getInstanceOf().setToBeUpdated(false);
				txtBalance.setVisibility(View.VISIBLE);
				if (user.getKmBalance() != null)
					txtBalance.setText(getText(R.string.km_balance) + " "
							+ user.getKmBalance() + " Km");
				else
					txtBalance.setVisibility(View.GONE);
			} else {
				// On failure the shared User is dropped and Login replaces the whole task, as it
				// does on logout.
				User.setInstanceOf(null);
				Intent i = new Intent(Home.this, Login.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				Home.this.startActivity(i);
				Home.this.finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onResume also runs right after onCreate, so a User already flagged for update is
		// refreshed on the first display too.
		if (User.getInstanceOf().isToBeUpdated())
			new UpdateBalanceTask().execute();
	}

	/**
	 * The share getters are read by the quick action when a share screen opens. Each value is the
	 * matching launch extra, or null when that extra was not sent.
	 */
	public String getTwitterShareMessage() {
		return twitterShareMessage;
	}

	public void setTwitterShareMessage(String twitterShareMessage) {
		this.twitterShareMessage = twitterShareMessage;
	}

	public String getFacebookPictureShareMessage() {
		return facebookPictureShareMessage;
	}

	public void setFacebookPictureShareMessage(
			String facebookPictureShareMessage) {
		this.facebookPictureShareMessage = facebookPictureShareMessage;
	}

	public String getFacebookLinkShareMessage() {
		return facebookLinkShareMessage;
	}

	public void setFacebookLinkShareMessage(String facebookLinkShareMessage) {
		this.facebookLinkShareMessage = facebookLinkShareMessage;
	}

	public String getFacebookCaptionShareMessage() {
		return facebookCaptionShareMessage;
	}

	public void setFacebookCaptionShareMessage(
			String facebookCaptionShareMessage) {
		this.facebookCaptionShareMessage = facebookCaptionShareMessage;
	}

	public String getFacebookDescriptionShareMessage() {
		return facebookDescriptionShareMessage;
	}

	public void setFacebookDescriptionShareMessage(
			String facebookDescriptionShareMessage) {
		this.facebookDescriptionShareMessage = facebookDescriptionShareMessage;
	}

	public String getFacebookNameShareMessage() {
		return facebookNameShareMessage;
	}

	public void setFacebookNameShareMessage(String facebookNameShareMessage) {
		this.facebookNameShareMessage = facebookNameShareMessage;
	}

}
