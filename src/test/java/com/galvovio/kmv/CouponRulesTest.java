/*
 * Checks the refusals, failures and edge cases of exchanging km, promotions, coupons and
 * documents, in Robolectric against the local service. Most tests sign the seed user in, walk from
 * Home to a screen through the helpers imported from ExchangeSalesJobsTest, and then assert on
 * toasts, texts, finishing state and started intents. A fault() call makes one path answer a fixed
 * status and body for that test only. Tests that would spend km or tickets read the purchase
 * intent without starting it, so the shared seed data stays as later tests expect.
 */
package com.galvovio.kmv;

import static com.galvovio.kmv.ExchangeSalesJobsTest.LAVA;
import static com.galvovio.kmv.ExchangeSalesJobsTest.ask;
import static com.galvovio.kmv.ExchangeSalesJobsTest.assertDocument;
import static com.galvovio.kmv.ExchangeSalesJobsTest.balance;
import static com.galvovio.kmv.ExchangeSalesJobsTest.confirm;
import static com.galvovio.kmv.ExchangeSalesJobsTest.headline;
import static com.galvovio.kmv.ExchangeSalesJobsTest.item;
import static com.galvovio.kmv.ExchangeSalesJobsTest.open;
import static com.galvovio.kmv.ExchangeSalesJobsTest.page;
import static com.galvovio.kmv.ExchangeSalesJobsTest.pager;
import static com.galvovio.kmv.ExchangeSalesJobsTest.salesAt;
import static com.galvovio.kmv.ExchangeSalesJobsTest.tickets;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvovio.kmv.coupons.PartnersList;
import com.galvovio.kmv.coupons.PasswordConfirmation;
import com.galvovio.kmv.exchange.ExchangeKmItem;
import com.galvovio.kmv.exchange.ExchangePartnersList;
import com.galvovio.kmv.pdfviewer.PDFViewer;
import com.galvovio.kmv.sales.GenerateCode;
import com.galvovio.kmv.sales.Sales;
import com.galvovio.kmv.ws.Coupon;
import com.galvovio.kmv.ws.Product;
import com.galvovio.kmv.ws.Promo;
import com.galvovio.kmv.ws.PromoTicket;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The rules and branches under exchanging km, promotions, my coupons and the documents: refusals
 * and failures of the coupon calls, the loaders' failure paths and null mapping, and the screens'
 * own rules.
 */
public class CouponRulesTest extends AppTest {

	/**
	 * A facebook_message object with every field null, put into the JSON of both null-mapping
	 * tests.
	 */
	private static final String FB = "{\"caption\":null,\"link\":null,\"picture\":null,"
			+ "\"name\":null,\"description\":null}";

	@Test
	public void singleProductPartnerOpensItsProductDirectly() {
		signIn();
		// A null product makes the helper expect the partner row to open the item screen directly,
		// with no product list in between.
		ExchangeKmItem item = item(start(Home.class), "Cinema Estrela", null);
		assertEquals("Ingresso de cinema", text(item, R.id.txtHeadline));
		assertEquals("700 Km", text(item, R.id.txtPrice));
	}

	@Test
	public void exchangePastBalanceShowsServiceRefusalAndCloses() {
		signIn();
		int before = balance();
		ExchangeKmItem item = item(start(Home.class), "Livraria Página", "Vale-livro R$ 50");
		GenerateCode refused = confirm(item, item.findViewById(R.id.btnGenerateCode), GenerateCode.class);
		// The service's refusal names the 2400 Km price and the balance read just before, so the
		// toast text is built from that balance.
		assertEquals("Saldo de Km insuficiente: são necessários 2400 Km e o seu saldo é de " + before
				+ " Km.", toast());
		assertTrue(refused.isFinishing());
		// The refusal must not debit anything.
		assertEquals(before, balance());
	}

	@Test
	public void productWithoutMaximumIsExchangedOnce() {
		signIn();
		int before = balance();
		// Counted before the exchange, so the assertion below expects exactly one new coupon.
		int coupons = Coupon.load(app).getCoupons().size();
		ExchangeKmItem item = item(start(Home.class), "Livraria Página", "Marcador de páginas");
		GenerateCode done = confirm(item, item.findViewById(R.id.btnGenerateCode), GenerateCode.class);
		assertTrue(text(done, R.id.textViewMessage).startsWith("Troca realizada: Marcador de páginas"));
		// The marker's price is 300 km, debited once for the single unit.
		assertEquals(before - 300, balance());
		assertEquals(coupons + 1, Coupon.load(app).getCoupons().size());
	}

	@Test
	public void unreadableExchangeAnswerShowsNetworkError() {
		signIn();
		// A 500 answer with an HTML body cannot be read as the service's JSON, so the screen must
		// fall back to the generic network error.
		fault("/users/coupons", 500, "<html>Internal Server Error</html>");
		// Started directly with the extras the confirmation would pass, which skips the password
		// step.
		GenerateCode failed = start(GenerateCode.class, new Intent(app, GenerateCode.class)
				.putExtra("partner", "1").putExtra("productId", "11").putExtra("quantity", 1));
		assertEquals(app.getString(R.string.network_error_try_again), toast());
		assertTrue(failed.isFinishing());
	}

	@Test
	public void rotationDuringCouponRequestSendsItOnce() {
		signIn();
		int entries = tickets("Sorteio VIP");
		Configuration landscape = new Configuration(app.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The background task runs inline as soon as the screen starts (see AppTest), and the
		// configuration change then recreates the screen. A second request from the recreated
		// screen would raise the count by two instead of one.
		Robolectric.buildActivity(GenerateCode.class, new Intent(app, GenerateCode.class).putExtra("partner",
				"Sorteio VIP").putExtra("productId", "5").putExtra("promoType", 6)).setup().configurationChange(landscape);
		idle();
		assertEquals(entries + 1, tickets("Sorteio VIP"));
	}

	@Test
	public void couponLoadRefusalShowsServiceErrors() {
		signIn();
		// Both error texts should appear in one toast, joined by a space.
		fault("/users/coupons", 401, "{\"errors\":[\"Sessão expirada.\",\"Entre novamente.\"]}");
		PartnersList list = start(PartnersList.class);
		assertEquals("Sessão expirada. Entre novamente.", toast());
		// A null adapter shows that the list was never filled after the refusal.
		assertNull(list.getListView().getAdapter());
	}

	@Test
	public void partnersLoadFailureShowsNetworkErrorAndCloses() {
		signIn();
		// A 503 with an empty body counts as a failure: the screen shows the network error and
		// closes.
		fault("/partners", 503, "");
		ExchangePartnersList list = start(ExchangePartnersList.class);
		assertEquals(app.getString(R.string.network_error_try_again), toast());
		assertTrue(list.isFinishing());
	}

	@Test
	public void emptyPartnersAnswerListsNoPartner() {
		signIn();
		// Unlike the 503 case, a 200 with an empty body is read as an empty list, and the screen
		// stays open.
		fault("/partners", 200, "");
		ExchangePartnersList list = start(ExchangePartnersList.class);
		assertEquals(0, list.getListView().getAdapter().getCount());
		assertFalse(list.isFinishing());
	}

	@Test
	public void emptyPromotionCodeAsksForTheCode() {
		signIn();
		Sales sales = salesAt(start(Home.class), "Código do Lubrificante");
		// The code field is left empty, so the button must only toast and start nothing.
		page(sales).findViewById(R.id.btnEnterCode).performClick();
		idle();
		assertEquals(app.getString(R.string.insert_code), toast());
		assertNull(shadowOf(sales).getNextStartedActivity());
	}

	@Test
	public void ticketPurchaseConfirmsKmTotalAndSendsChosenQuantity() {
		signIn();
		Sales sales = salesAt(start(Home.class), "Sorteio de um Carro 0 Km");
		((Spinner) page(sales).findViewById(R.id.spnQuantity)).setSelection(1);
		PasswordConfirmation asked = ask(sales, page(sales).findViewById(R.id.btnDraw));
		// The question shows the promotion title and the km total for the chosen quantity, 1000
		// here.
		assertEquals(String.format(app.getString(R.string.generate_code_confirmation),
				"Sorteio de um Carro 0 Km", 1000), text(asked, R.id.txtPasswordQuestion));
		// The recorded intent is read but never started, so no km is debited and later tests still
		// see the same balance.
		Intent purchase = shadowOf(sales).getNextStartedActivity(); // not started: no km debited
		assertEquals(GenerateCode.class.getName(), purchase.getComponent().getClassName());
		assertEquals(3, purchase.getIntExtra("promoType", 0));
		assertEquals(2, purchase.getIntExtra("quantity", 0));
	}

	@Test
	public void oilPromotionCodeAfterPagingBackIsSentAsCode() {
		signIn();
		Sales sales = salesAt(start(Home.class), "Sorteio VIP");
		// In the seed order the page before Sorteio VIP is Troca de Óleo Premiada, which the next
		// line confirms.
		click(sales, R.id.btnPrevious);
		assertEquals("Troca de Óleo Premiada", headline(sales));
		// Switches the page to its lubricant-code entry before the code is typed.
		page(sales).findViewById(R.id.txtSwitchToLubrificantes).performClick();
		((TextView) page(sales).findViewById(R.id.edtPromoCode)).setText("OLEO2024A");
		ask(sales, page(sales).findViewById(R.id.btnEnterCode));
		Intent entry = shadowOf(sales).getNextStartedActivity(); // not started: the code stays unused
		// Type 2 is the code entry expected here. The assertion message names what the failure
		// means when another type is sent.
		assertEquals("the code entry went out as a ticket purchase", 2, entry.getIntExtra("promoType", 0));
		assertEquals("OLEO2024A", entry.getStringExtra("enterCode"));
	}

	@Test
	public void ticketPurchaseConfirmedAfterRotationKeepsPageAndQuantity() {
		signIn();
		Home home = start(Home.class);
		click(home, R.id.btnDashboardSales);
		// Built through a controller so that the same screen can later be paused, stopped and
		// recreated.
		ActivityController<Sales> screen = Robolectric.buildActivity(Sales.class,
				shadowOf(home).getNextStartedActivity()).setup();
		idle();
		// Jumps to page index 2 without animation; the purchase below must carry that page's
		// product id "3".
		pager(screen.get()).setCurrentItem(2, false);
		idle();
		((Spinner) page(screen.get()).findViewById(R.id.spnQuantity)).setSelection(1);
		page(screen.get()).findViewById(R.id.btnDraw).performClick();
		PasswordConfirmation asked = next(screen.get(), PasswordConfirmation.class);
		type(asked, R.id.edtPasswordConfirmation, PASSWORD);
		click(asked, R.id.btnPasswordConfirmationOk);
		// Recreation happens after the password was confirmed but before the result arrives, so
		// page and quantity must come back from the saved state.
		Sales rotated = screen.pause().stop().recreate().get();
		// The result goes to the recreated instance, with request code 0.
		shadowOf(rotated).callOnActivityResult(0, shadowOf(asked).getResultCode(), shadowOf(asked).getResultIntent());
		screen.resume();
		idle();
		Intent purchase = shadowOf(rotated).getNextStartedActivity();
		assertEquals("3", purchase.getStringExtra("productId"));
		assertEquals(3, purchase.getIntExtra("promoType", 0));
		assertEquals(2, purchase.getIntExtra("quantity", 0));
	}

	@Test
	public void noPromotionsClosesWithoutCrash() {
		signIn();
		// An empty promotion list must give the no_exchange toast and close the screen, with no
		// empty pager left behind.
		fault("/promotions", 200, "[]");
		Sales sales = start(Sales.class);
		assertEquals(app.getString(R.string.no_exchange), toast());
		assertTrue(sales.isFinishing());
	}

	@Test
	public void vipDrawParticipationIsConfirmed() {
		signIn();
		Sales sales = salesAt(start(Home.class), "Sorteio VIP");
		// The VIP draw has its own participate button. Its confirmation leads straight to the
		// message screen, with no quantity or code.
		View join = page(sales).findViewById(R.id.btnDrawParticipate);
		assertEquals("Participação confirmada na promoção Sorteio VIP. Boa sorte!",
				text(confirm(sales, join, GenerateCode.class), R.id.textViewMessage));
	}

	@Test
	public void promotionPagesAdvanceAfterTenSeconds() {
		signIn();
		Sales sales = open(start(Home.class), R.id.btnDashboardSales, Sales.class);
		// Nine seconds leave the first page shown, and one more second moves to page 1, so the
		// pager advances every ten seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertEquals(0, pager(sales).getCurrentItem());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, pager(sales).getCurrentItem());
	}

	@Test
	public void productDocumentsOpenPartnerAddresses() throws Exception {
		signIn();
		ExchangeKmItem item = item(start(Home.class), LAVA, "Lavagem completa");
		// Each document button opens the viewer with its own title string and the partner's
		// document address.
		click(item, R.id.btnHowItWorks);
		assertDocument(next(item, PDFViewer.class), R.string.sale_item_how_it_works,
				"https://www.example.com/parceiros/lava-rapido/como-funciona.pdf");
		click(item, R.id.btnRules);
		assertDocument(next(item, PDFViewer.class), R.string.sale_item_rules,
				"https://www.example.com/parceiros/lava-rapido/regulamento.pdf");
	}

	@Test
	public void informativePromotionOpensItsWinners() throws Exception {
		signIn();
		Sales sales = salesAt(start(Home.class), "Posto Amigo da Escola");
		// An informative promotion offers a winners button in place of a purchase.
		page(sales).findViewById(R.id.btnWinners).performClick();
		assertDocument(next(sales, PDFViewer.class), R.string.winners,
				"https://www.example.com/promocoes/amigo-da-escola/escolas-contempladas.pdf");
	}

	/**
	 * signIn() is not called, so no token is stored. Getting null, rather than the empty lists
	 * these answers would give, shows that the loaders returned before any call.
	 */
	@Test
	public void loadersWithoutStoredTokenReturnNullWithoutCalling() {
		// a call would get these valid, empty answers
		fault("/promotions", 200, "[]");
		fault("/partners", 200, "[]");
		fault("/users/promotion_tickets", 200, "{}");
		assertNull(Promo.loadSales(app));
		assertNull(Product.loadExchange(app));
		assertNull(PromoTicket.loadPromoTickets(app));
	}

	@Test
	public void loadersReturnNullOnRefusal() {
		// The three loaders must give null on a 401 rather than throwing or returning an empty
		// list.
		signIn();
		for (String path : new String[] { "/promotions", "/partners", "/users/promotion_tickets" })
			fault(path, 401, "{\"errors\":[\"Sessão inválida.\"]}");
		assertNull(Promo.loadSales(app));
		assertNull(Product.loadExchange(app));
		assertNull(PromoTicket.loadPromoTickets(app));
	}

	@Test
	public void loadersReturnNullOnUnreadableJson() {
		signIn();
		// "[{" is cut-off JSON, so parsing fails under a 200 status.
		for (String path : new String[] { "/promotions", "/partners", "/users/promotion_tickets" })
			fault(path, 200, "[{");
		assertNull(Promo.loadSales(app));
		assertNull(Product.loadExchange(app));
		assertNull(PromoTicket.loadPromoTickets(app));
	}

	/**
	 * JSON null must come back as Java null for text fields and 0 for the number fields
	 * max_quantity and type, instead of the text "null".
	 */
	@Test
	public void promotionJsonNullsBecomeJavaNull() {
		signIn();
		fault("/promotions", 200, "[{\"id\":\"9\",\"title\":\"Promo\",\"description\":null,"
				+ "\"max_quantity\":null,\"value\":null,\"status\":null,\"type\":null,\"image\":null,"
				+ "\"winners\":null,\"rules\":null,\"how_it_works\":null,\"kms_quantity\":null,"
				+ "\"limit_message\":null,\"twitter_message\":null,\"facebook_message\":" + FB + "}]");
		Promo promo = Promo.loadSales(app).get(0);
		assertEquals("Promo", promo.getHeadline());
		assertNull(promo.getDescription());
		assertNull(promo.getWinnersURL());
		assertNull(promo.getShare().getTwitterMessage());
		assertNull(promo.getShare().getFacebookDescription());
		// A null max_quantity reads as 0.
		assertEquals(0, promo.getMaxQuantity());
		assertEquals(0, promo.getType());
	}

	@Test
	public void partnerJsonNullsBecomeJavaNull() {
		signIn();
		// Same rule for partners: the nulls inside a product's fields must not become the text
		// "null".
		fault("/partners", 200, "[{\"id\":\"9\",\"image\":null,\"title\":\"Parceiro\",\"rules\":null,"
				+ "\"more_info\":null,\"products\":[{\"product_id\":\"91\",\"product_title\":\"Item\","
				+ "\"product_description\":null,\"product_max_quantity\":null,"
				+ "\"product_limit_message\":null,\"product_value\":null,\"product_image\":null,"
				+ "\"product_twitter_message\":\"t\",\"product_facebook_message\":" + FB + "}]}]");
		Product product = Product.loadExchange(app).get(0);
		// The partner title is reached through the product, because the loader gives one entry per
		// product.
		assertEquals("Parceiro", product.getPartner().getTitle());
		assertNull(product.getDescription());
		assertNull(product.getValue());
		assertNull(product.getHowItWorksURL());
		assertEquals(0, product.getMaxQuantity());
	}
}
