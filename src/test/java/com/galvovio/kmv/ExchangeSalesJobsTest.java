/*
 * Drives the main flows from Home as a user would: exchanging km for a coupon, entering a
 * promotion code, listing my coupons and promotion entries, opening documents, and sharing to
 * Twitter and Facebook. Each test signs the seed user in, then chains the helpers at the end of
 * the class: open and next follow started intents, ask and confirm run the password confirmation
 * and hand its result back, and rows and clickRow read and click list rows. Balances and ticket
 * counts are read from the service before and after an action, because all tests share one running
 * service.
 */
package com.galvovio.kmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.FacebookLoginActivity;
import com.galvovio.kmv.coupons.CouponsCategories;
import com.galvovio.kmv.coupons.PartnersList;
import com.galvovio.kmv.coupons.PasswordConfirmation;
import com.galvovio.kmv.coupons.PromoTicketsList;
import com.galvovio.kmv.coupons.TicketsList;
import com.galvovio.kmv.exchange.ExchangeKm;
import com.galvovio.kmv.exchange.ExchangeKmItem;
import com.galvovio.kmv.exchange.ExchangePartnersList;
import com.galvovio.kmv.pdfviewer.PDFViewer;
import com.galvovio.kmv.sales.GenerateCode;
import com.galvovio.kmv.sales.GeneratedCode;
import com.galvovio.kmv.sales.Sales;
import com.galvovio.kmv.ws.Coupon;
import com.galvovio.kmv.ws.PromoTicket;
import com.galvovio.kmv.ws.User;
import com.galvovio.socialnetworks.Facebook.FacebookWallPoster;
import com.galvovio.socialnetworks.Facebook.GalvovioFacebook;
import com.galvovio.socialnetworks.twitter.GalvovioTwitter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Exchanging km, promotions, my coupons, the documents and sharing, each started from Home as the
 * app starts it. The static helpers are shared with CouponRulesTest.
 */
public class ExchangeSalesJobsTest extends AppTest {

	/**
	 * A seed partner title, used here and by CouponRulesTest.
	 */
	static final String LAVA = "Lava-Rápido Brilho";

	@Test
	public void exchangeKmShowsMessageDebitsBalanceAndOpensMyTickets() {
		signIn();
		int before = balance();
		ExchangeKmItem item = item(start(Home.class), LAVA, "Lavagem simples");
		GenerateCode done = confirm(item, item.findViewById(R.id.btnGenerateCode), GenerateCode.class);
		String message = text(done, R.id.textViewMessage);
		// The newest coupon is first in the loaded list, and the success message must contain its
		// code.
		String newest = Coupon.load(app).getCoupons().get(0).getCode();
		assertTrue(message, message.startsWith("Troca realizada: Lavagem simples") && message.contains(newest));
		assertEquals(View.VISIBLE, done.findViewById(R.id.btnCodeMyTickets).getVisibility());
		// The simple wash costs 500 km.
		assertEquals(before - 500, balance());
		// The my-tickets button opens the coupon partners list and closes the message screen.
		open(done, R.id.btnCodeMyTickets, PartnersList.class);
		assertTrue(done.isFinishing());
	}

	@Test
	public void promotionCodeIsConfirmedAndRegistered() {
		signIn();
		Sales sales = salesAt(start(Home.class), "Código do Lubrificante");
		// The seed has five promotions, one page each.
		assertEquals(5, pager(sales).getAdapter().getCount());
		int before = tickets("Código do Lubrificante");
		((TextView) page(sales).findViewById(R.id.edtPromoCode)).setText("PROMO2024C");
		GenerateCode done = confirm(sales, page(sales).findViewById(R.id.btnEnterCode), GenerateCode.class);
		assertEquals("Código PROMO2024C registrado! Você ganhou 1 número da sorte na promoção "
				+ "Código do Lubrificante.", text(done, R.id.textViewMessage));
		assertEquals(before + 1, tickets("Código do Lubrificante"));
	}

	@Test
	public void myCouponsListPartnersCodesAndPromotionEntries() {
		signIn();
		CouponsCategories categories = open(start(Home.class), R.id.btnDashboardCupons, CouponsCategories.class);
		PartnersList partners = open(categories, R.id.btn1, PartnersList.class);
		List<String> expected = new ArrayList<String>();
		// Partners in coupon order, each kept once at its first appearance; the list must show
		// them in that order.
		for (Coupon c : Coupon.load(app).getCoupons())
			if (!expected.contains(c.getPartner()))
				expected.add(c.getPartner());
		assertEquals(expected, rows(partners, R.id.txtPartnerName));
		clickRow(partners, expected.indexOf(LAVA));
		TicketsList tickets = next(partners, TicketsList.class);
		// The last row is the oldest coupon, which is the seed's own.
		clickRow(tickets, tickets.getListView().getAdapter().getCount() - 1); // oldest: the seed coupon
		assertEquals("LAVA3K7Q", text(next(tickets, GeneratedCode.class), R.id.txtCode));
		PromoTicketsList entries = open(categories, R.id.btn2, PromoTicketsList.class);
		int row = rows(entries, R.id.txtTicketDescription).indexOf("Troca de Óleo Premiada");
		// The date column of a promotion entry holds its count instead, e.g. "1 cupom." or "3
		// cupons.".
		assertTrue(rows(entries, R.id.txtTicketDate).get(row).matches("\\d+ cupo(m|ns)\\."));
	}

	@Test
	public void promotionRulesOpenInDocumentViewer() throws Exception {
		signIn();
		Sales sales = salesAt(start(Home.class), "Sorteio de um Carro 0 Km");
		page(sales).findViewById(R.id.btnRules).performClick();
		assertDocument(next(sales, PDFViewer.class), R.string.sale_item_rules,
				"https://www.example.com/promocoes/carro-0km/regulamento.pdf");
	}

	@Test
	public void twitterShareOpensTweetComposerWithMessage() throws Exception {
		signIn();
		ExchangeKmItem item = item(start(Home.class), LAVA, "Lavagem simples");
		click(item, R.id.btnShare);
		// Item 0 of the share popup is Twitter.
		GalvovioTwitter twitter = share(item, 0, GalvovioTwitter.class);
		String message = "Troquei meus Km por uma lavagem simples no Lava-Rápido Brilho!";
		assertEquals(message, text(twitter, R.id.edtPost));
		click(twitter, R.id.btnPost);
		Intent tweet = shadowOf(twitter).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		// The composer address carries the message encoded the same way the share screen encodes
		// it.
		assertEquals("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(message, "UTF-8"),
				tweet.getDataString());
		assertTrue(twitter.isFinishing());
	}

	@Test
	public void facebookShareSignsInThenPublishesFeed() {
		signIn();
		Sales sales = open(start(Home.class), R.id.btnDashboardSales, Sales.class);
		click(sales, R.id.btnShare);
		// Item 1 is Facebook. The first promotion page is the one shared, which is why the caption
		// checked below is Posto Amigo da Escola.
		GalvovioFacebook facebook = share(sales, 1, GalvovioFacebook.class);
		String description = "A cada abastecimento, uma parte vai para escolas públicas.";
		assertEquals(description, text(facebook, R.id.edtPost));
		FacebookWallPoster poster = open(facebook, R.id.btnPost, FacebookWallPoster.class);
		FacebookLoginActivity login = next(poster, FacebookLoginActivity.class);
		// button1 is the platform's id for a dialog's positive button, used here to accept the
		// sign-in.
		click(login, android.R.id.button1);
		// The sign-in result goes back to the poster by hand, which then shows the feed dialog.
		returnResult(poster, login);
		AlertDialog feed = ShadowAlertDialog.getLatestAlertDialog();
		String shown = shadowOf(feed).getMessage().toString();
		// The feed dialog lists the post's fields as "name: value" lines.
		assertTrue(shown, shown.contains("description: " + description)
				&& shown.contains("caption: Posto Amigo da Escola"));
		feed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(app.getString(R.string.success_published), toast());
		assertEquals(Activity.RESULT_OK, shadowOf(poster).getResultCode());
		assertTrue(poster.isFinishing());
		// A successful post leaves the Facebook token stored in the preferences.
		assertNotNull(prefs().getString("Facebook_Token", null));
	}

	@Test
	public void facebookSignInByDialogPostsTheEditedText() {
		// No sign-in app: the SDK signs in within a dialog, and no activity result comes back.
		shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, FacebookLoginActivity.class));
		Intent intent = new Intent(app, GalvovioFacebook.class).putExtra("facebookDescriptionShareMessage", "Oi");
		GalvovioFacebook facebook = start(GalvovioFacebook.class, intent);
		// The edited text, not the extra, is what must be posted.
		type(facebook, R.id.edtPost, "Oi, amigos");
		open(facebook, R.id.btnPost, FacebookWallPoster.class);
		// This dialog is the sign-in; accepting it should lead to the feed dialog read next.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// String.valueOf turns a missing message into "null", so a failing assertion still shows
		// what was there.
		String feed = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(feed, feed.contains("description: Oi, amigos"));
	}

	// ------------------------------------------------------------------ helpers

	/** The session user's km balance, read again from the service. */
	static int balance() {
		// updateBalance must succeed, so a failed read stops the test here instead of comparing a
		// stale balance.
		assertTrue(User.getInstanceOf().updateBalance(RuntimeEnvironment.getApplication()));
		return Integer.parseInt(User.getInstanceOf().getKmBalance());
	}

	/** The user's entries in the promotion, 0 when none. */
	static int tickets(String promotion) {
		// Matches entries by their description, which holds the promotion title.
		for (PromoTicket t : PromoTicket.loadPromoTickets(RuntimeEnvironment.getApplication()))
			if (t.getDescription().equals(promotion))
				return Integer.parseInt(t.getQuantity());
		return 0;
	}

	/**
	 * Clicks the button and opens the screen that the click started, which must be of that class.
	 */
	static <T extends Activity> T open(Activity from, int button, Class<T> screen) {
		click(from, button);
		return next(from, screen);
	}

	/** Home -> exchange -> the partner's row -> (the product's row) -> the product's screen. */
	static ExchangeKmItem item(Home home, String partner, String product) {
		ExchangePartnersList partners = open(home, R.id.btnDashboardKmExchange, ExchangePartnersList.class);
		// indexOf gives -1 for a missing title, which clickRow rejects with "no such row".
		clickRow(partners, rows(partners, R.id.txtPartnerName).indexOf(partner));
		// A partner with a single product skips the product list.
		if (product == null)
			return next(partners, ExchangeKmItem.class);
		ExchangeKm products = next(partners, ExchangeKm.class);
		clickRow(products, rows(products, R.id.txtHeadline).indexOf(product));
		return next(products, ExchangeKmItem.class);
	}

	/** The password confirmed (see ask); the screen the caller opens next. */
	static <T extends Activity> T confirm(Activity caller, View button, Class<T> screen) {
		ask(caller, button);
		return next(caller, screen);
	}

	/** Clicks the button, types the password in the confirmation, OK, and hands the result back. */
	static PasswordConfirmation ask(Activity caller, View button) {
		// The click starts the confirmation for a result. After OK, the result is handed back by
		// hand so that the caller's onActivityResult runs.
		button.performClick();
		PasswordConfirmation confirmation = next(caller, PasswordConfirmation.class);
		type(confirmation, R.id.edtPasswordConfirmation, PASSWORD);
		click(confirmation, R.id.btnPasswordConfirmationOk);
		returnResult(caller, confirmation);
		// Returned so that callers can read the confirmation's question text.
		return confirmation;
	}

	/**
	 * Builds every row with a fresh view from the adapter, so all rows are read whether or not the
	 * list has laid them out.
	 */
	static List<String> rows(ListActivity screen, int textId) {
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			texts.add(((TextView) adapter.getView(i, null, list).findViewById(textId)).getText().toString());
		return texts;
	}

	static void clickRow(ListActivity screen, int position) {
		// Guards against a -1 from indexOf on a missing row.
		assertTrue("no such row", position >= 0);
		ListView list = screen.getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		idle();
	}

	/** Clicks the popup's item (0 Twitter, 1 Facebook) and opens the screen it starts. */
	static <T extends Activity> T share(Activity from, int item, Class<T> screen) {
		// The share popup's items are the children of its content view, in order.
		ViewGroup row = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView();
		row.getChildAt(item).performClick();
		return next(from, screen);
	}

	static ViewPager pager(Sales sales) {
		return (ViewPager) sales.findViewById(R.id.vpgSales);
	}

	/** The page the pager holds as current (the one the app reads the controls from). */
	static View page(Sales sales) {
		// Reaches the adapter's getSelectedPromoView by reflection, and any reflective failure
		// becomes an AssertionError that fails the test.
		Object adapter = pager(sales).getAdapter();
		try {
			java.lang.reflect.Method current = adapter.getClass().getMethod("getSelectedPromoView");
			current.setAccessible(true);
			return (View) current.invoke(adapter);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static String headline(Sales sales) {
		return ((TextView) page(sales).findViewById(R.id.txtHeadline)).getText().toString();
	}

	/** Home -> promotions, paged to the promotion with that title. */
	static Sales salesAt(Home home, String title) {
		Sales sales = open(home, R.id.btnDashboardSales, Sales.class);
		for (int i = 0; i < pager(sales).getAdapter().getCount(); i++) {
			pager(sales).setCurrentItem(i, false);
			idle();
			if (title.equals(headline(sales)))
				return sales;
		}
		// No page had that title.
		throw new AssertionError("no page " + title);
	}

	static void assertDocument(PDFViewer viewer, int title, String address) throws Exception {
		assertEquals(viewer.getString(title), text(viewer, R.id.txtPDFViewerTitle));
		String url = shadowOf((WebView) viewer.findViewById(R.id.wbvPDF)).getLastLoadedUrl();
		// The viewer loads a page that takes the document as its url parameter, so the loaded
		// address must end with the encoded document address.
		assertTrue(url, url.endsWith("url=" + URLEncoder.encode(address, "UTF-8")));
	}
}
