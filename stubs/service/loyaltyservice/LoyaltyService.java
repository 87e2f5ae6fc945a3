/*
 * A stand-in for the loyalty programme's web service, which can't be had. It answers the contract
 * in ../shared/API.md (/work/shared/API.md) over HTTP on 127.0.0.1, computing every answer from a
 * seed file (stubs/service/seed.json) and the state the requests change while it runs: users
 * (seed and joined), session tokens (a new random one per sign-in or join; earlier ones stay
 * valid), profile updates and favourite station, each user's km ledger ("Acúmulo" credits and
 * "Resgate" redemptions), coupons, promotion entries and used promotion codes. Nothing is written
 * back to disk; a restart starts again from the seed. Seed ledger lines and coupons give
 * "days_ago" instead of a date, so the statement's 7/15/30-day periods stay filled.
 *
 * Rules: balance = credits - redemptions; each credit is valid 12 months from its date;
 * kms_to_expire = kms of credits whose validity ends between today and the last day of this month
 * (at most the balance); next_expiration_date/balance = the earliest validity end still ahead
 * (>= today) and the kms of the credits ending that day. A non-empty password must match the
 * user's (422 "Senha incorreta."); an empty one is accepted. Quantities must be 1..max; where
 * there is no max the app shows no quantity choice and sends 0, which is one item. A user
 * who joins starts with an empty ledger (balance 0), no welcome credit.
 *
 * JDK only (com.sun.net.httpserver, java.time, java.util); Json in this package reads the seed
 * and writes the answers. Start: LoyaltyService.start(port, seedPath), or from a shell
 * `java -cp <classes> loyaltyservice.LoyaltyService [port] [seedPath]`.
 */
package loyaltyservice;

import com.galvovio.kmv.utils.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.Collator;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LoyaltyService {

	static final String CREDIT = "Acúmulo";
	static final String REDEMPTION = "Resgate";

	/** The string fields of USER, in API.md's order; then the fields POST /users and PUT /users need. */
	static final List<String> USER_FIELDS = Arrays.asList("cpf", "first_name", "last_name", "gender",
			"birth", "email", "mobile", "mobile_area", "landline", "landline_area", "marital_status",
			"zip_code", "state", "city", "address", "number", "more");
	static final List<String> JOIN_FIELDS = Arrays.asList("cpf", "first_name", "last_name", "birth",
			"email", "mobile", "mobile_area", "password");
	static final List<String> UPDATE_REQUIRED = Arrays.asList("first_name", "last_name", "birth",
			"email", "mobile", "mobile_area", "station_id");

	private static final DateTimeFormatter BR_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	private static final Pattern LEADING_DATE = Pattern.compile("^\\s*(\\d{4})-(\\d{1,2})-(\\d{1,2})");
	private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final String SITE = "https://www.example.com";

	/** One ledger line. seq orders lines of the same day (later = newer). */
	static final class Entry {
		final LocalDate date;
		final String type;
		final String description;
		final long kms;
		final long seq;

		Entry(LocalDate date, String type, String description, long kms, long seq) {
			this.date = date; this.type = type; this.description = description; this.kms = kms; this.seq = seq;
		}
	}

	/** A user of the programme and everything the service keeps for them. */
	static final class Account {
		final Map<String, String> profile = new LinkedHashMap<String, String>();
		String password;
		String stationId;
		final List<Entry> ledger = new ArrayList<Entry>();
		final List<Map<String, Object>> coupons = new ArrayList<Map<String, Object>>(); // oldest first
		final Map<String, Integer> tickets = new LinkedHashMap<String, Integer>(); // promotion title -> entries
	}

	/** A refusal: status 401/404/422 with {"errors": [...]}. */
	static final class Refusal extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private final HttpServer server;
	private final ExecutorService pool;
	private final String credentials;
	private final SecureRandom random = new SecureRandom();
	private long sequence;

	private final List<Map<String, Object>> partners;
	private final List<Map<String, Object>> promotions;
	private final List<Map<String, Object>> stations;
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>(); // by CPF
	private final Map<String, Account> sessions = new HashMap<String, Account>(); // by token
	private final Set<String> usedPromotionCodes = new HashSet<String>();
	private final Set<String> couponCodes = new HashSet<String>();

	// ------------------------------------------------------------------ start / stop

	/** Starts on 127.0.0.1:port (0 = any free port) with the app's own Basic credentials. */
	public static LoyaltyService start(int port, String seedPath) throws IOException {
		return start(port, seedPath, Util.HTTP_USER, Util.HTTP_PASSWORD);
	}

	/** Starts on 127.0.0.1:port (0 = any free port), accepting only the given Basic credentials. */
	public static LoyaltyService start(int port, String seedPath, String user, String password)
			throws IOException {
		String seedText = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
		LoyaltyService service = new LoyaltyService(port, asMap(Json.parse(seedText)), user + ":" + password);
		service.server.start();
		return service;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** args: [port (default 8765)] [seedPath (default stubs/service/seed.json)]. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		String seed = args.length > 1 ? args[1] : "stubs/service/seed.json";
		LoyaltyService service = start(port, seed);
		System.out.println("Loyalty service replacement on http://127.0.0.1:" + service.getPort());
		Thread.currentThread().join(); // runs until the process is killed
	}

	private LoyaltyService(int port, Map<String, Object> seed, String credentials) throws IOException {
		this.credentials = credentials;
		this.partners = maps(seed.get("partners"));
		this.promotions = maps(seed.get("promotions"));
		this.stations = maps(seed.get("stations"));
		LocalDate today = LocalDate.now();
		for (Map<String, Object> u : maps(seed.get("users"))) {
			Account a = new Account();
			for (String field : USER_FIELDS) {
				a.profile.put(field, str(u, field));
			}
			a.profile.put("cpf", digits(str(u, "cpf")));
			LocalDate birth = leadingDate(str(u, "birth"));
			a.profile.put("birth", birth == null ? null : birth.toString());
			a.password = str(u, "password");
			a.stationId = str(u, "station_id");
			for (Map<String, Object> e : maps(u.get("ledger"))) {
				a.ledger.add(new Entry(today.minusDays(num(e, "days_ago")), str(e, "type"),
						str(e, "description"), num(e, "kms"), sequence++));
			}
			for (Map<String, Object> c : maps(u.get("coupons"))) {
				Map<String, Object> product = product(str(c, "partner_id"), str(c, "product_id"));
				LocalDateTime at = today.minusDays(num(c, "days_ago")).atTime(10, 0);
				a.coupons.add(coupon(product, str(c, "code"), at));
				couponCodes.add(str(c, "code"));
			}
			for (Map<String, Object> t : maps(u.get("promotion_tickets"))) {
				a.tickets.merge(str(promotion(str(t, "promotion_id")), "title"), (int) num(t, "quantity"), Integer::sum);
			}
			accounts.put(a.profile.get("cpf"), a);
		}
		for (Object used : list(seed.get("used_promotion_codes"))) {
			usedPromotionCodes.add(String.valueOf(used).toUpperCase(Locale.ROOT));
		}

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "loyalty-service");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", this::handle);
	}

	// ------------------------------------------------------------------ HTTP

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		Object answer;
		try {
			refuseIf(!authorized(exchange.getRequestHeaders().getFirst("Authorization")), 401, "Não autorizado.");
			Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
			byte[] body = exchange.getRequestBody().readAllBytes();
			params.putAll(form(new String(body, StandardCharsets.UTF_8)));
			String path = exchange.getRequestURI().getPath();
			while (path.length() > 1 && path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			synchronized (this) {
				answer = route(exchange.getRequestMethod().toUpperCase(Locale.ROOT), path, params);
			}
		} catch (Refusal r) {
			status = r.status;
			answer = errors(r.getMessage());
		} catch (RuntimeException e) {
			status = 500;
			answer = errors("Erro interno do serviço: " + e);
		}
		byte[] out = Json.write(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
		exchange.close();
	}

	private boolean authorized(String header) {
		try {
			return header != null && header.regionMatches(true, 0, "Basic ", 0, 6) && credentials.equals(
					new String(Base64.getMimeDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private Object route(String method, String path, Map<String, String> p) {
		switch (method + " " + path) {
		case "GET /promotions": return promotionList(session(p));
		case "GET /partners": return partnerList(session(p));
		case "GET /users/promotion_tickets": return new LinkedHashMap<String, Object>(session(p).tickets);
		case "GET /users/transactions": return transactions(session(p));
		case "POST /users/sign_in": return signIn(p);
		case "GET /users/me": return obj("user", userJson(session(p)));
		case "POST /users": return join(p);
		case "PUT /users": return update(session(p), p);
		case "POST /users/password": return recoverPassword(p);
		case "GET /stations/states": return distinct(stationsWhere(null, null, null), "state");
		case "GET /stations/cities": return distinct(stationsWhere(p.get("state"), null, null), "city");
		case "GET /stations/neighborhoods":
			return distinct(stationsWhere(p.get("state"), p.get("city"), null), "neighborhood");
		case "GET /stations": return stationList(p);
		case "GET /fuel_stations": return fuelStations(p);
		case "GET /users/coupons": return couponList(session(p));
		case "POST /users/coupons": return exchangeKm(session(p), p);
		case "POST /promotions/coupons": return joinPromotion(session(p), p);
		default: throw new Refusal(404, "Recurso não encontrado: " + method + " " + path);
		}
	}

	private Account session(Map<String, String> p) {
		Account a = sessions.get(p.get("authentication_token"));
		refuseIf(a == null, 401, "Sessão expirada ou inválida. Entre novamente.");
		return a;
	}

	private String newToken(Account a) {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		sessions.put(sb.toString(), a);
		return sb.toString();
	}

	// ------------------------------------------------------------------ users

	private Object signIn(Map<String, String> p) {
		Account a = accounts.get(digits(p.get("cpf")));
		String password = p.get("password");
		refuseIf(a == null || blank(password) || !password.equals(a.password), 401, "CPF ou senha inválidos.");
		return obj("authentication_token", newToken(a), "user", userJson(a));
	}

	private Object join(Map<String, String> p) {
		for (String field : JOIN_FIELDS) {
			refuseIf(blank(p.get(field)), 422, "Preencha todos os campos.");
		}
		String cpf = digits(p.get("cpf"));
		refuseIf(accounts.containsKey(cpf), 422, "CPF já cadastrado.");
		LocalDate birth = leadingDate(p.get("birth"));
		refuseIf(birth == null, 422, "Data de nascimento inválida.");
		Account a = new Account();
		for (String field : USER_FIELDS) {
			a.profile.put(field, null);
		}
		for (String field : Arrays.asList("first_name", "last_name", "email", "mobile", "mobile_area")) {
			a.profile.put(field, p.get(field).trim());
		}
		a.profile.put("cpf", cpf);
		a.profile.put("birth", birth.toString());
		a.password = p.get("password");
		accounts.put(cpf, a);
		String text = "Bem-vindo(a), " + a.profile.get("first_name") + "! Seu cadastro foi realizado com sucesso.";
		return obj("authentication_token", newToken(a), "user", userJson(a), "messages", shareMessages(a, text));
	}

	private Object update(Account a, Map<String, String> p) {
		for (String field : UPDATE_REQUIRED) {
			refuseIf(blank(p.get(field)), 422, "Preencha todos os campos.");
		}
		LocalDate birth = leadingDate(p.get("birth"));
		refuseIf(birth == null, 422, "Data de nascimento inválida.");
		String stationId = p.get("station_id").trim();
		refuseIf(station(stationId) == null, 422, "Posto favorito não encontrado.");
		for (String field : USER_FIELDS) {
			if (!field.equals("cpf") && p.containsKey(field)) {
				String value = p.get(field).trim();
				a.profile.put(field, value.isEmpty() ? null : value);
			}
		}
		String gender = a.profile.get("gender");
		a.profile.put("gender", "M".equalsIgnoreCase(gender) ? "M" : "F".equalsIgnoreCase(gender) ? "F" : null);
		a.profile.put("birth", birth.toString());
		a.stationId = stationId;
		return obj("user", userJson(a), "messages", shareMessages(a, "Cadastro atualizado com sucesso."));
	}

	/** The 7 messages NewUserBasic and NewUserFull read: text, twitter, fb picture, link, caption, name, description. */
	private static List<Object> shareMessages(Account a, String text) {
		String name = a.profile.get("first_name");
		return Arrays.<Object>asList(text,
				name + " agora junta Km abastecendo nos postos do programa de fidelidade. " + SITE + "/programa",
				SITE + "/imagens/compartilhar.png",
				SITE + "/programa",
				"Programa de fidelidade dos postos",
				name + " no programa de fidelidade dos postos",
				"Abasteça, junte Km e troque por produtos e serviços dos parceiros.");
	}

	private Object recoverPassword(Map<String, String> p) {
		Account a = accounts.get(digits(p.get("cpf")));
		LocalDate birth = leadingDate(p.get("birth"));
		refuseIf(a == null || birth == null || !birth.toString().equals(a.profile.get("birth")), 404,
				"CPF ou data de nascimento não conferem.");
		return obj("email", a.profile.get("email"));
	}

	private Map<String, Object> userJson(Account a) {
		Map<String, Object> user = new LinkedHashMap<String, Object>(a.profile);
		LocalDate today = LocalDate.now();
		LocalDate next = null;
		long nextKms = 0;
		for (Entry e : a.ledger) {
			LocalDate end = e.date.plusMonths(12);
			if (!CREDIT.equals(e.type) || end.isBefore(today)) {
				continue;
			}
			if (next == null || end.isBefore(next)) {
				next = end;
				nextKms = e.kms;
			} else if (end.equals(next)) {
				nextKms += e.kms;
			}
		}
		user.put("km_balance", String.valueOf(balance(a)));
		user.put("next_expiration_balance", next == null ? null : String.valueOf(nextKms));
		user.put("next_expiration_date", next == null ? null : next.format(BR_DATE));
		Map<String, Object> s = station(a.stationId);
		user.put("station", s == null ? null : obj("id", str(s, "id"), "state", str(s, "state"),
				"city", str(s, "city"), "neighborhood", str(s, "neighborhood"), "name", str(s, "name")));
		return user;
	}

	// ------------------------------------------------------------------ ledger

	static long balance(Account a) {
		long total = 0;
		for (Entry e : a.ledger) {
			total += CREDIT.equals(e.type) ? e.kms : -e.kms;
		}
		return total;
	}

	private Object transactions(Account a) {
		LocalDate today = LocalDate.now();
		LocalDate endOfMonth = today.withDayOfMonth(today.lengthOfMonth());
		long expiring = 0;
		for (Entry e : a.ledger) {
			LocalDate end = e.date.plusMonths(12);
			if (CREDIT.equals(e.type) && !end.isBefore(today) && !end.isAfter(endOfMonth)) {
				expiring += e.kms;
			}
		}
		expiring = Math.max(0, Math.min(expiring, balance(a)));
		List<Entry> sorted = new ArrayList<Entry>(a.ledger);
		sorted.sort(Comparator.comparing((Entry e) -> e.date).thenComparingLong(e -> e.seq).reversed());
		List<Object> rows = new ArrayList<Object>();
		for (Entry e : sorted) {
			rows.add(obj("description", e.description, "date", e.date.toString(), "kms", e.kms, "type", e.type));
		}
		return obj("kms_to_expire", expiring, "end_of_month", endOfMonth.toString(), "transactions", rows);
	}

	private void debit(Account a, long kms, String description) {
		refuseIf(kms > balance(a), 422, "Saldo de Km insuficiente: são necessários " + kms
				+ " Km e o seu saldo é de " + balance(a) + " Km.");
		if (kms > 0) {
			a.ledger.add(new Entry(LocalDate.now(), REDEMPTION, description, kms, sequence++));
		}
	}

	private static void checkPassword(Account a, String password) {
		refuseIf(password != null && !password.isEmpty() && !password.equals(a.password), 422, "Senha incorreta.");
	}

	/**
	 * Parses a quantity that must lie in 1..max. Without a max (null or non-positive) the app
	 * shows no quantity choice and sends 0: that is one item.
	 */
	private static int quantity(String raw, Long max) {
		boolean noMax = max == null || max < 1;
		int limit = noMax ? 1 : max.intValue();
		int q;
		try {
			q = Integer.parseInt(raw.trim());
		} catch (RuntimeException e) {
			q = -1;
		}
		if (q == 0 && noMax) {
			q = 1;
		}
		refuseIf(q < 1 || q > limit, 422, limit == 1 ? "Quantidade inválida: escolha 1."
				: "Quantidade inválida: escolha de 1 a " + limit + ".");
		return q;
	}

	// ------------------------------------------------------------------ partners and coupons

	private Object partnerList(Account ignored) {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> partner : partners) {
			List<Object> products = new ArrayList<Object>();
			for (Map<String, Object> pr : maps(partner.get("products"))) {
				products.add(obj("product_id", str(pr, "id"), "product_title", str(pr, "title"),
						"product_description", str(pr, "description"),
						"product_max_quantity", pr.get("max_quantity"),
						"product_limit_message", str(pr, "limit_message"), "product_value", str(pr, "value"),
						"product_image", str(pr, "image"), "product_twitter_message", str(pr, "twitter_message"),
						"product_facebook_message", facebook(pr)));
			}
			out.add(obj("id", str(partner, "id"), "image", str(partner, "image"), "title", str(partner, "title"),
					"rules", str(partner, "rules"), "more_info", str(partner, "more_info"), "products", products));
		}
		return out;
	}

	private static Map<String, Object> facebook(Map<String, Object> item) {
		Map<String, Object> fb = item.get("facebook_message") instanceof Map ? asMap(item.get("facebook_message"))
				: new HashMap<String, Object>();
		return obj("caption", str(fb, "caption"), "link", str(fb, "link"), "picture", str(fb, "picture"),
				"name", str(fb, "name"), "description", str(fb, "description"));
	}

	/** The product with that id, inside the given partner when a partner id is given; null if none. */
	private Map<String, Object> product(String partnerId, String productId) {
		for (Map<String, Object> partner : partners) {
			if (!blank(partnerId) && !partnerId.trim().equals(str(partner, "id"))) {
				continue;
			}
			for (Map<String, Object> pr : maps(partner.get("products"))) {
				if (str(pr, "id").equals(productId == null ? null : productId.trim())) {
					Map<String, Object> found = new LinkedHashMap<String, Object>(pr);
					found.put("partner_title", str(partner, "title"));
					return found;
				}
			}
		}
		return null;
	}

	private static Map<String, Object> coupon(Map<String, Object> product, String code, LocalDateTime at) {
		return obj("partner", str(product, "partner_title"), "product_id", str(product, "id"), "code", code,
				"description", str(product, "title"), "created_at", at.format(STAMP));
	}

	private String newCouponCode() {
		while (true) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 8; i++) {
				sb.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
			}
			if (couponCodes.add(sb.toString())) {
				return sb.toString();
			}
		}
	}

	private Object couponList(Account a) {
		List<Object> out = new ArrayList<Object>(a.coupons);
		Collections.reverse(out); // newest first
		return out;
	}

	private Object exchangeKm(Account a, Map<String, String> p) {
		Map<String, Object> product = product(p.get("partner"), p.get("product_id"));
		refuseIf(product == null, 422, "Produto não encontrado.");
		int q = quantity(p.get("quantity"), numOrNull(product, "max_quantity"));
		checkPassword(a, p.get("password"));
		String title = str(product, "title");
		debit(a, num(product, "kms") * q, "Troca: " + (q > 1 ? q + " x " : "") + title);
		List<String> codes = new ArrayList<String>();
		LocalDateTime now = LocalDateTime.now().withNano(0);
		for (int i = 0; i < q; i++) {
			String code = newCouponCode();
			codes.add(code);
			a.coupons.add(coupon(product, code, now));
		}
		String text = "Troca realizada: " + title + " (" + str(product, "partner_title") + "). "
				+ (q == 1 ? "Código do cupom: " : "Códigos dos cupons: ") + String.join(", ", codes)
				+ ". Foram debitados " + num(product, "kms") * q + " Km.";
		return obj("messages", Arrays.asList(text, "1"));
	}

	// ------------------------------------------------------------------ promotions

	private Object promotionList(Account ignored) {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> pr : promotions) {
			out.add(obj("id", str(pr, "id"), "title", str(pr, "title"), "description", str(pr, "description"),
					"max_quantity", pr.get("max_quantity"), "value", str(pr, "value"), "status", str(pr, "status"),
					"type", pr.get("type"), "image", str(pr, "image"), "winners", str(pr, "winners"),
					"rules", str(pr, "rules"), "how_it_works", str(pr, "how_it_works"),
					"kms_quantity", pr.get("kms_quantity"), "limit_message", str(pr, "limit_message"),
					"twitter_message", str(pr, "twitter_message"), "facebook_message", facebook(pr)));
		}
		return out;
	}

	private Map<String, Object> promotion(String id) {
		for (Map<String, Object> pr : promotions) {
			if (str(pr, "id").equals(id == null ? null : id.trim())) {
				return pr;
			}
		}
		return null;
	}

	private Object joinPromotion(Account a, Map<String, String> p) {
		Map<String, Object> promo = promotion(p.get("promotion_id"));
		refuseIf(promo == null, 422, "Promoção não encontrada.");
		long promoType = num(promo, "type");
		String title = str(promo, "title");
		long type;
		try {
			type = Long.parseLong(p.get("type").trim());
		} catch (RuntimeException e) {
			type = !blank(p.get("code")) ? 2 : promoType == 4 ? 3 : promoType;
		}
		boolean accepted = (type == 2 && (promoType == 2 || promoType == 4))
				|| (type == 3 && (promoType == 3 || promoType == 4)) || (type == 6 && promoType == 6);
		refuseIf(!accepted, 422, "Esta promoção não aceita este tipo de participação.");
		String text;
		if (type == 2) {
			String code = p.get("code") == null ? "" : p.get("code").trim().toUpperCase(Locale.ROOT);
			refuseIf(code.isEmpty(), 422, "Informe o código.");
			boolean known = false;
			for (Object c : list(promo.get("codes"))) {
				known |= String.valueOf(c).toUpperCase(Locale.ROOT).equals(code);
			}
			refuseIf(!known, 422, "Código inválido para esta promoção.");
			refuseIf(usedPromotionCodes.contains(code), 422, "Este código já foi utilizado.");
			checkPassword(a, p.get("password"));
			usedPromotionCodes.add(code);
			a.tickets.merge(title, 1, Integer::sum);
			text = "Código " + code + " registrado! Você ganhou 1 número da sorte na promoção " + title + ".";
		} else if (type == 3) {
			int q = quantity(p.get("quantity"), numOrNull(promo, "max_quantity"));
			checkPassword(a, p.get("password"));
			long kms = numOrNull(promo, "kms_quantity") == null ? 0 : num(promo, "kms_quantity") * q;
			debit(a, kms, "Promoção: " + title + (q > 1 ? " (" + q + " cupons)" : ""));
			a.tickets.merge(title, q, Integer::sum);
			text = "Compra realizada! Você recebeu " + q + (q == 1 ? " cupom" : " cupons") + " na promoção "
					+ title + ". Foram debitados " + kms + " Km.";
		} else {
			checkPassword(a, p.get("password"));
			a.tickets.merge(title, 1, Integer::sum);
			text = "Participação confirmada na promoção " + title + ". Boa sorte!";
		}
		return obj("messages", Arrays.asList(text, "0"));
	}

	// ------------------------------------------------------------------ stations

	private Map<String, Object> station(String id) {
		for (Map<String, Object> s : stations) {
			if (str(s, "id").equals(id)) {
				return s;
			}
		}
		return null;
	}

	/** Stations matching every filter that is given (blank = no filter), ignoring case. */
	private List<Map<String, Object>> stationsWhere(String state, String city, String neighborhood) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> s : stations) {
			if (matches(state, str(s, "state")) && matches(city, str(s, "city"))
					&& matches(neighborhood, str(s, "neighborhood"))) {
				out.add(s);
			}
		}
		return out;
	}

	private static boolean matches(String filter, String value) {
		return blank(filter) || filter.trim().equalsIgnoreCase(value);
	}

	private static List<Object> distinct(List<Map<String, Object>> rows, String key) {
		Collator collator = Collator.getInstance(new Locale("pt", "BR"));
		TreeSet<String> values = new TreeSet<String>((x, y) -> {
			int c = collator.compare(x, y);
			return c != 0 ? c : x.compareTo(y);
		});
		for (Map<String, Object> row : rows) {
			if (str(row, key) != null) {
				values.add(str(row, key));
			}
		}
		return new ArrayList<Object>(values);
	}

	private Object stationList(Map<String, String> p) {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> s : stationsWhere(p.get("state"), p.get("city"), p.get("neighborhood"))) {
			out.add(obj("id", str(s, "id"), "name", str(s, "name"), "address", str(s, "address"),
					"number", str(s, "number")));
		}
		return out;
	}

	private Object fuelStations(Map<String, String> p) {
		double lat, lon;
		try {
			lat = Double.parseDouble(p.get("latitude").trim());
			lon = Double.parseDouble(p.get("longitude").trim());
		} catch (RuntimeException e) {
			throw new Refusal(422, "Informe latitude e longitude.");
		}
		List<Object[]> near = new ArrayList<Object[]>();
		for (Map<String, Object> s : stations) {
			double km = distanceKm(lat, lon, dbl(s, "latitude"), dbl(s, "longitude"));
			if (km <= 10.0) {
				near.add(new Object[] { km, s });
			}
		}
		near.sort(Comparator.comparingDouble(o -> (Double) o[0]));
		List<Object> out = new ArrayList<Object>();
		for (Object[] o : near) {
			@SuppressWarnings("unchecked")
			Map<String, Object> s = (Map<String, Object>) o[1];
			out.add(obj("id", str(s, "id"), "name", str(s, "name"), "address", str(s, "address"),
					"number", str(s, "number"), "brand", str(s, "brand"),
					"latitude", String.valueOf(dbl(s, "latitude")), "longitude", String.valueOf(dbl(s, "longitude"))));
		}
		return out;
	}

	/** Great-circle distance (haversine, earth radius 6371 km). */
	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371.0 * Math.asin(Math.min(1.0, Math.sqrt(h)));
	}

	// ------------------------------------------------------------------ small helpers

	/** Reads the leading year-month-day of "yyyy-M-d", "yyyy-MM-dd" or either followed by "T..."; null if none. */
	static LocalDate leadingDate(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = LEADING_DATE.matcher(text);
		if (!m.find()) {
			return null;
		}
		try {
			return LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
					Integer.parseInt(m.group(3)));
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> out = new LinkedHashMap<String, String>();
		if (encoded == null || encoded.isEmpty()) {
			return out;
		}
		for (String pair : encoded.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				out.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (IOException | IllegalArgumentException e) {
				out.put(key, value);
			}
		}
		return out;
	}

	private static Map<String, Object> errors(String... texts) {
		return obj("errors", Arrays.asList((Object[]) texts));
	}

	/** An ordered JSON object from key, value, key, value... */
	static Map<String, Object> obj(Object... keyValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			m.put((String) keyValues[i], keyValues[i + 1]);
		}
		return m;
	}

	private static void refuseIf(boolean condition, int status, String text) {
		if (condition) {
			throw new Refusal(status, text);
		}
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** A CPF as its digits only, so "123.456.789-09" and "12345678909" are the same user. */
	private static String digits(String s) {
		return s == null ? null : s.replaceAll("[^0-9]", "");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> asMap(Object o) {
		return (Map<String, Object>) o;
	}

	private static List<Object> list(Object o) {
		return o instanceof List ? new ArrayList<Object>((List<?>) o) : new ArrayList<Object>();
	}

	private static List<Map<String, Object>> maps(Object o) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Object item : list(o)) {
			out.add(asMap(item));
		}
		return out;
	}

	/** A seed value as text (numbers as written by Json, so 7 gives "7"); null stays null. */
	private static String str(Map<String, Object> m, String key) {
		Object v = m == null ? null : m.get(key);
		return v == null ? null : v instanceof String ? (String) v : Json.write(v);
	}

	private static long num(Map<String, Object> m, String key) {
		Long n = numOrNull(m, key);
		return n == null ? 0 : n;
	}

	private static Long numOrNull(Map<String, Object> m, String key) {
		Object v = m.get(key);
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		return v == null ? null : Long.valueOf(v.toString().trim());
	}

	private static double dbl(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(String.valueOf(v));
	}
}
