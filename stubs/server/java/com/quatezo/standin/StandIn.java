// Stand-in for the retailer's web services, which can't be had here: one server on 127.0.0.1:80 and :443 (-Dstandin.address)
// answering every endpoint the app calls from stubs/server/data.json, with real state (shopping lists,
// offers on cards, tracking hits). The hosts file points the app's host names here.
package com.quatezo.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.type.TypeReference;

public final class StandIn {

	public static final String PASSWORD = "standin";
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final List<String> PAGE_HOSTS = Arrays.asList("links.retailer.example", "www.parapharmacie.example",
			"videos.retail-api.example", "maps.google.com");
	private static final List<String> IMAGE_HOSTS = Arrays.asList("catalog-images.example", "product-images.example",
			"lh5.ggpht.com", "lh6.ggpht.com");
	private static final List<String> KEYED_HOSTS = Arrays.asList("ws.catalog-api.example", "catalog.retail-api.example",
			"ws.shopapi.example", "ws.retail-api.example");

	private static final String ADDRESS = System.getProperty("standin.address", "127.0.0.1");
	private static final String JVM = ManagementFactory.getRuntimeMXBean().getName();
	private static boolean started;
	private static JsonNode data;
	private static byte[] placeholder;
	private static final Map<String, Map<Long, Integer>> lists = new HashMap<>();
	private static final Map<String, Set<Integer>> cardOffers = new HashMap<>();
	private static final List<String> hits = new ArrayList<>();
	private static boolean cutOff;

	private StandIn() {
	}

	public static void main(String[] args) {
		start();
		System.out.println("Stand-in listening on " + ADDRESS + ":80 and :443");
	}

	/**
	 * Starts the server once per JVM; later calls do nothing. A class loader that finds the ports
	 * already served by a stand-in (e.g. another Robolectric sandbox) uses that one.
	 */
	public static synchronized void start() {
		if (started) {
			return;
		}
		HttpServer http = null;
		try {
			File dir = new File(System.getProperty("standin.dir", new File(System.getProperty("basedir", "."), "stubs/server").getPath()));
			data = JSON.readTree(new File(dir, "data.json"));
			placeholder = Files.readAllBytes(new File(dir, "placeholder.png").toPath());
			restore();
			http = HttpServer.create(new InetSocketAddress(ADDRESS, 80), 50);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(ADDRESS, 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			for (HttpServer s : new HttpServer[] {http, https}) {
				s.createContext("/", StandIn::handle);
				s.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "stand-in");
					t.setDaemon(true);
					return t;
				}));
				s.start();
			}
			started = true;
		} catch (BindException e) {
			// Port 80 may already be bound when only 443 fails, so it is stopped to free the port
			// again.
			if (http != null) {
				http.stop(0);
			}
			String owner = call("ping", false).path("standin").asText();
			if (!owner.equals(JVM)) {
				throw new IllegalStateException("Ports 80/443 are served by another process's stand-in (" + owner + ")", e);
			}
			started = true;
		} catch (Exception e) {
			throw new IllegalStateException("Stand-in could not start", e);
		}
	}

	// Conscrypt (Robolectric puts it first among the providers) breaks SunJSSE's server side, so use it when present.
	private static SSLContext sslContext() throws Exception {
		Provider p = Security.getProvider("Conscrypt");
		try {
			p = p != null ? p : (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null);
		} catch (ReflectiveOperationException | LinkageError e) {
			p = null;
		}
		SSLContext ssl = p != null ? SSLContext.getInstance("TLS", p) : SSLContext.getInstance("TLS");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		String trust = System.getProperty("javax.net.ssl.trustStore");
		File file = new File(System.getProperty("standin.keystore", trust != null ? new File(new File(trust).getParentFile(), "standin.jks").getPath() : "target/standin.jks"));
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	/** Puts shopping lists, offers on cards and tracking hits back to the data file's state. */
	public static void reset() {
		admin("reset", true);
	}

	/** While on, every answer to the app is cut off after its first character, as a dropped connection leaves it. */
	public static void cutOff(boolean on) {
		admin("cutoff?on=" + on, true);
	}

	/** Query strings of the tracking hits received, in order. */
	public static List<String> trackingHits() {
		return JSON.convertValue(admin("hits", false), new TypeReference<List<String>>() {
		});
	}

	/** Product crc to quantity of the list kept for this device and shop. */
	public static Map<Long, Integer> shoppingList(String udid, long shopId) {
		return JSON.convertValue(admin("list?udid=" + encode(udid) + "&shopId=" + shopId, false), new TypeReference<LinkedHashMap<Long, Integer>>() {
		});
	}

	/** Offer ids loaded on a card. */
	public static Set<Integer> offersOnCard(String card) {
		return JSON.convertValue(admin("card?card=" + encode(card), false), new TypeReference<LinkedHashSet<Integer>>() {
		});
	}

	// The state lives in the class loader that serves; every loader reads it over HTTP.
	private static JsonNode admin(String path, boolean post) {
		start();
		return call(path, post);
	}

	private static JsonNode call(String path, boolean post) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + ADDRESS + "/standin/" + path).openConnection();
			if (post) {
				c.setDoOutput(true);
				// Opening and closing the output stream sends a POST with an empty body. Reset is
				// refused unless the method is POST.
				c.getOutputStream().close();
			}
			try (InputStream in = c.getInputStream()) {
				return JSON.readTree(in);
			}
		} catch (Exception e) {
			throw new IllegalStateException("Ports 80/443 are taken and no stand-in answers there", e);
		}
	}

	private static Object admin(String method, String path, Map<String, String> q) {
		switch (path) {
			case "/standin/ping":
				return obj("standin", JVM);
			case "/standin/hits":
				return JSON.valueToTree(hits);
			case "/standin/list":
				Long shopId = shopId(q.get("shopId"));
				return shopId == null ? 400 : JSON.valueToTree(list(q.get("udid"), shopId));
			case "/standin/card":
				Set<Integer> offers = cardOffers.get(q.get("card"));
				return offers == null ? 404 : JSON.valueToTree(offers);
			case "/standin/cutoff":
				cutOff = "POST".equals(method) && "true".equals(q.get("on"));
				return obj("state", "OK");
			case "/standin/reset":
				if ("POST".equals(method)) {
					restore();
					return obj("state", "OK");
				}
				return 405;
			default:
				return 404;
		}
	}

	private static void restore() {
		cutOff = false;
		lists.clear();
		cardOffers.clear();
		hits.clear();
		for (JsonNode c : data.get("cards")) {
			Set<Integer> offers = new LinkedHashSet<>();
			for (JsonNode o : c.path("offers")) {
				offers.add(o.asInt());
			}
			cardOffers.put(c.get("card").asText(), offers);
		}
	}

	private static void handle(HttpExchange ex) {
		try {
			// Strips the port and lowercases, e.g. "Api.Example:8080" becomes "api.example". A
			// missing Host header becomes the text "null", which matches no host name.
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
			String path = ex.getRequestURI().getRawPath();
			String query = ex.getRequestURI().getRawQuery();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = ex.getRequestBody();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				body.write(buf, 0, n);
			}
			Object r;
			// The pooled handler threads share lists, card offers and hits, which are plain maps,
			// so routing holds the same class lock as start.
			synchronized (StandIn.class) {
				r = route(ex.getRequestMethod(), host, path, query, form(query), body.toString("UTF-8"));
			}
			// Only JSON answers are cut, e.g. to "{", so images, pages and status errors pass
			// whole. The admin paths stay exempt so that tests can turn the cut off.
			if (cutOff && !path.startsWith("/standin/") && r instanceof JsonNode) {
				r = String.valueOf(r).substring(0, 1);
			}
			// An Integer is a bare status, a byte array is the PNG placeholder, a String is HTML
			// and anything else is JSON. For example, 404 sends {"state":"KO","error":404} with
			// that status.
			int code = r instanceof Integer ? (Integer) r : 200;
			String type = r instanceof byte[] ? "image/png" : r instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8";
			byte[] out = r instanceof byte[] ? (byte[]) r : (r instanceof Integer ? "{\"state\":\"KO\",\"error\":" + code + "}" : r.toString()).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(code, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private static Object route(String method, String host, String path, String query, Map<String, String> q, String body) throws Exception {
		String lower = path.toLowerCase(Locale.ROOT);
		boolean post = "POST".equals(method);
		Matcher m;
		if ((host.equals(ADDRESS) || host.equals("localhost")) && path.startsWith("/standin/")) {
			return admin(method, path, q);
		}
		// Checked before every host but admin: a path ending in jpg, jpeg, png or gif, a wid
		// parameter, or an image host gets the same placeholder.
		if (lower.matches(".*\\.(jpe?g|png|gif)") || q.containsKey("wid") || IMAGE_HOSTS.contains(host)) {
			return placeholder;
		}
		if (host.equals("tracking.retail-api.example")) {
			if (!path.equals("/collect")) {
				return 404;
			}
			hits.add(query == null ? "" : query);
			return obj("state", "OK");
		}
		if (lower.endsWith(".html") || PAGE_HOSTS.contains(host)) {
			return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Quatezo</title></head><body><h1>Quatezo</h1><p>"
					+ host + path + "</p></body></html>";
		}
		if (KEYED_HOSTS.contains(host) && !"YOUR_API_KEY".equals(q.get("api-key"))) {
			return 403;
		}
		String hp = host + path;
		if (hp.equals("ws.card-api.example/webservices/SoldeCarteV2.php") && post) {
			return balance(form(body));
		}
		if (hp.equals("ws2.shopapi.example/api/v1/getShopFromCard")) {
			JsonNode card = card(q.get("card"));
			boolean ok = card != null && card.has("shopId");
			return obj("state", ok ? "OK" : "KO", "shopId", ok ? card.get("shopId").asLong() : null);
		}
		if (post && (hp.equals("ws2.shopapi.example/api/v1/getShoppingList") || hp.equals("ws2.catalog-api.example/api/v1/emptyShoppingList")
				|| hp.equals("ws2.retail-api.example/api/v1/setProductInShoppingList"))) {
			Map<String, String> f = form(body);
			Long shopId = shopId(f.get("shopId"));
			if (f.get("udid") == null || shopId == null) {
				return 400;
			}
			Map<Long, Integer> list = list(f.get("udid"), shopId);
			if (hp.contains("emptyShoppingList")) {
				list.clear();
			} else if (hp.contains("setProductInShoppingList")) {
				// A quantity of zero or below removes the crc. A positive one replaces any earlier
				// count, e.g. 3 then 5 leaves 5.
				JsonNode p = JSON.readTree(f.get("product"));
				long crc = p.get("crc").asLong();
				int qty = p.get("quantity").asInt();
				if (qty > 0) {
					list.put(crc, qty);
				} else {
					list.remove(crc);
				}
			}
			ArrayNode products = JSON.createArrayNode();
			for (Map.Entry<Long, Integer> e : list.entrySet()) {
				JsonNode product = byKey("cr", e.getKey().toString());
				products.add(obj("crc", e.getKey(), "quantity", e.getValue(), "label", product == null ? null : product.get("la").asText()));
			}
			return obj("state", "OK", "products", products);
		}
		if (hp.equals("ws2.catalog-api.example/api/v1/loadOffersToCardV2") && post) {
			JsonNode req = JSON.readTree(body);
			Set<Integer> offers = cardOffers.get(req.path("cardNumber").asText());
			if (offers == null) {
				return 404;
			}
			for (JsonNode id : req.path("offers")) {
				JsonNode offer = offer(id.asInt());
				if (offer != null && !expired(offer)) {
					offers.add(id.asInt());
				}
			}
			return offersOn(offers);
		}
		if ((m = Pattern.compile("offers\\.retail-api\\.example/api/v1/getOffersInCardV2/([^/]+)").matcher(hp)).matches()) {
			Set<Integer> offers = cardOffers.get(m.group(1));
			return offers == null ? 404 : offersOn(offers);
		}
		if (hp.equals("offers.retail-api.example/api/v1/getOffersList")) {
			return obj("offers", data.get("offers"));
		}
		if (hp.equals("offers.retail-api.example/api/v1/getOffersListMaster")) {
			return obj("md5", md5(data.get("offers")));
		}
		if ((m = Pattern.compile("ws\\.catalog-api\\.example/api/v1/catalogsForShop/(\\d{4,})").matcher(hp)).matches()) {
			if (shop(m.group(1)) == null) {
				return 404;
			}
			ArrayNode r = JSON.createArrayNode();
			for (JsonNode c : data.get("catalogs")) {
				// Parsing drops leading zeros, so "00123" in the path finds 123. Word boundaries
				// keep 1234 from matching it.
				if (c.get("shops").toString().matches(".*\\b" + Long.parseLong(m.group(1)) + "\\b.*")) {
					r.add(copy(c).remove(Arrays.asList("shops", "pages")));
				}
			}
			return r;
		}
		if ((m = Pattern.compile("ws\\.catalog-api\\.example/api/v1/catalog/([^/]+)").matcher(hp)).matches()) {
			return catalog(URLDecoder.decode(m.group(1), "UTF-8"));
		}
		if ((m = Pattern.compile("catalog\\.retail-api\\.example/api/v1/universList/(\\d{4,})").matcher(hp)).matches()) {
			if (shop(m.group(1)) == null) {
				return 404;
			}
			Map<String, Object> r = new LinkedHashMap<>();
			for (JsonNode sections : data.get("sections")) {
				for (JsonNode s : sections) {
					r.put(s.asText(), products(null, s.asText(), null).size());
				}
			}
			return JSON.valueToTree(r);
		}
		if ((m = Pattern.compile("catalog\\.retail-api\\.example/api/v1/productWith(Crc|Ean)/([^/]+)").matcher(hp)).matches()) {
			JsonNode p = byKey(m.group(1).equals("Crc") ? "cr" : "ean", URLDecoder.decode(m.group(2), "UTF-8"));
			return p == null ? 404 : p;
		}
		if ((m = Pattern.compile("ws\\.shopapi\\.example/api/v1/products/(\\d{4,})/(\\d+)/(\\d+)").matcher(hp)).matches()) {
			ArrayNode r = products(m.group(2), m.group(3), null);
			return shop(m.group(1)) == null || r.size() == 0 ? 404 : r;
		}
		if ((m = Pattern.compile("ws\\.retail-api\\.example/api/v1/searchProducts/(\\d{4,})/([^/]*)").matcher(hp)).matches()) {
			// Keeps a literal plus as plus instead of letting URLDecoder turn it into a space,
			// while %20 still decodes to a space.
			String text = URLDecoder.decode(m.group(2).replace("+", "%2B"), "UTF-8").trim();
			ArrayNode r = text.isEmpty() ? JSON.createArrayNode() : products(null, null, fold(text));
			return shop(m.group(1)) == null || r.size() == 0 ? 404 : r;
		}
		if ((m = Pattern.compile("fuel\\.retail-api\\.example/carbu/(\\d{4,})(Master)?\\.json").matcher(hp)).matches()) {
			JsonNode prices = data.get("fuel").get(String.valueOf(Long.parseLong(m.group(1))));
			return prices == null ? 404 : m.group(2) == null ? prices : obj("md5", md5(prices));
		}
		if (hp.equals("banners.retail-api.example/api/banners")) {
			return shop(q.get("pan")) == null ? 404 : data.get("ads");
		}
		if (hp.equals("geo.retail-api.example/webservices/loctown.php")) {
			String zip = fold(String.valueOf(q.get("query")).trim());
			ArrayNode r = JSON.createArrayNode();
			for (JsonNode c : data.get("cities")) {
				if (!zip.isEmpty() && (c.get("ZIP").asText().startsWith(zip) || fold(c.get("City").asText()).startsWith(zip))) {
					r.add(c);
				}
			}
			return r;
		}
		if (hp.equals("ws-apps.example/webservices/appsList.php")) {
			if (!"android".equals(q.get("os"))) {
				return 400;
			}
			return obj("apps", data.get("apps"), "md5", md5(data.get("apps")));
		}
		if (hp.equals("ws.shopapi.example/api/v1/shops")) {
			ArrayNode r = JSON.createArrayNode();
			for (JsonNode s : data.get("shops")) {
				ObjectNode shop = copy(s);
				for (String list : new String[] {"conceptDetails", "openingExceptions", "closureExceptions"}) {
					for (JsonNode item : shop.path(list)) {
						((ObjectNode) item).put("shopId", s.get("_id").asLong());
						// Data dates are day offsets from today, turned into epoch seconds at
						// local midnight, e.g. 2 becomes the start of the day after tomorrow.
						for (String d : new String[] {"date", "ddate"}) {
							if (item.has(d)) {
								((ObjectNode) item).put(d, LocalDate.now().plusDays(item.get(d).asInt()).atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
							}
						}
					}
				}
				r.add(shop);
			}
			return r;
		}
		if (hp.equals("ws.shopapi.example/api/v1/splash")) {
			Instant now = Instant.now();
			for (JsonNode s : data.get("splashes")) {
				if (!now.isBefore(Instant.parse(s.get("beginDate").asText())) && now.isBefore(Instant.parse(s.get("endDate").asText()))) {
					return s;
				}
			}
			return 404;
		}
		return 404;
	}

	/**
	 * An unknown card gives 700001, a card's own errorcode in the data is passed on, and a wrong
	 * pin gives 700002. Success gives errorcode 0.
	 */
	private static JsonNode balance(Map<String, String> f) {
		JsonNode card = card(f.get("card"));
		if (card == null) {
			return obj("errorcode", 700001);
		} else if (card.has("errorcode")) {
			return obj("errorcode", card.get("errorcode").asInt());
		} else if (!card.get("pin").asText().equals(f.get("pin"))) {
			return obj("errorcode", 700002);
		}
		return obj("name", card.get("name"), "surname", card.get("surname"), "email", card.get("email"), "solde", card.get("solde"),
				"todaySolde", card.get("todaySolde"), "errorcode", 0, "mag", card.path("shopId").asInt());
	}

	private static JsonNode catalog(String label) {
		for (JsonNode c : data.get("catalogs")) {
			if (c.get("label").asText().equals(label)) {
				ArrayNode pages = JSON.createArrayNode();
				for (JsonNode p : c.get("pages")) {
					ArrayNode products = JSON.createArrayNode();
					for (JsonNode crc : p.get("products")) {
						products.add(byKey("cr", crc.asText()));
					}
					pages.add(obj("page", obj("name", p.get("name"), "number", pages.size() + 1), "products", products, "zones", p.get("zones")));
				}
				return obj("catalog", obj("nbpage", pages.size(), "label", c.get("label"), "link", c.get("link"), "cover", c.get("cover"),
						"md5", c.get("md5"), "banneriPhone", "", "banneriPad", "", "type", c.get("type")), "pages", pages);
			}
		}
		return null;
	}

	private static ArrayNode products(String univers, String rayon, String text) {
		ArrayNode r = JSON.createArrayNode();
		for (JsonNode p : data.get("products")) {
			String words = fold(p.path("la").asText() + " " + p.path("de").asText());
			if ((univers == null || p.path("un").asText().equals(univers)) && (rayon == null || p.path("ra").asText().equals(rayon))
					&& (text == null || words.contains(text))) {
				r.add(p);
			}
		}
		return r;
	}

	private static JsonNode offersOn(Set<Integer> ids) {
		ArrayNode offers = JSON.createArrayNode();
		for (Integer id : ids) {
			JsonNode offer = offer(id);
			// Keeps the first ten characters, the dd/MM/yyyy part of EndDate. An id missing from
			// the data gets an empty string.
			offers.add(obj("offerId", id, "dateValidity", offer == null ? "" : offer.get("EndDate").asText().substring(0, 10)));
		}
		return obj("offers", offers);
	}

	private static boolean expired(JsonNode offer) throws Exception {
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).parse(offer.get("EndDate").asText()).before(new Date());
	}

	private static JsonNode offer(int id) {
		for (JsonNode o : data.get("offers")) {
			if (o.get("OfferID").asText().equals(String.valueOf(id))) {
				return o;
			}
		}
		return null;
	}

	private static JsonNode byKey(String key, String value) {
		for (JsonNode p : data.get("products")) {
			if (p.path(key).asText().equals(value)) {
				return p;
			}
		}
		return null;
	}

	private static JsonNode card(String number) {
		for (JsonNode c : data.get("cards")) {
			if (c.get("card").asText().equals(number)) {
				return c;
			}
		}
		return null;
	}

	private static JsonNode shop(String id) {
		Long shopId = shopId(id);
		for (JsonNode s : data.get("shops")) {
			if (shopId != null && s.get("_id").asLong() == shopId) {
				return s;
			}
		}
		return null;
	}

	private static Long shopId(String id) {
		return id != null && id.matches("\\d+") ? Long.valueOf(id) : null;
	}

	private static Map<Long, Integer> list(String udid, long shopId) {
		return lists.computeIfAbsent(udid + "/" + shopId, k -> new LinkedHashMap<>());
	}

	/**
	 * Accents are split off and dropped before lowercasing, so "Crème" and "creme" both fold to
	 * "creme".
	 */
	private static String fold(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.FRENCH);
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> form(String s) throws Exception {
		Map<String, String> r = new HashMap<>();
		for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
			int eq = pair.indexOf('=');
			r.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return r;
	}

	private static JsonNode obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return JSON.valueToTree(m);
	}

	private static ObjectNode copy(JsonNode n) throws Exception {
		return (ObjectNode) JSON.readTree(n.toString());
	}

	private static String md5(JsonNode n) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(n.toString().getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
