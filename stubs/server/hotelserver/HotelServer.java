// Stand-in for the hotel's CMS server: the "apistream" API that the app syncs its pages and
// content from and posts guest input to (<root>?weeboapi=alias&fn=CmsApi::<fn>&qs=...). It also
// stands in for the directions service behind the map routes (/maps/api/directions/json) and for
// the Facebook page feed of the check-in (/fb/<page>/feed). Every answer is built from hotel.json
// beside this file and from what was posted before. Image and sound URLs in the data carry a
// {root} placeholder that becomes this server's own address.
// Alone: java -cp <classes> hotelserver.HotelServer <port>
package hotelserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HotelServer {

	/** Page type names of hotel.json, at index (the app's page type number + 1). */
	private static final String[] PAGE_TYPES = { "None", "List", "SinglePage", "Map", "Weather", "Contact",
			"Ticker", "Subpage", "MiniButtons", "Photo", "AppInfo", "Background", "Chat", "Guestbook", null,
			"ManagerContact", "FacebookCheckIn", "Converter", "Planner", "URL", "Ad", "BackToHotel",
			"TripAdvisor", "Call", "Email", "Form", "Shop", "Postcard", "Gallery", "SlideShow", "Question",
			"Promotions", "Settings", "Salto" };

	/** Travel speeds of the directions service in km/h, by mode. */
	private static final Map<String, Double> SPEEDS = new HashMap<String, Double>();
	static {
		SPEEDS.put("driving", 50.0);
		SPEEDS.put("walking", 5.0);
		SPEEDS.put("bicycling", 15.0);
		SPEEDS.put("transit", 30.0);
	}

	private final Map<String, Object> data;
	/** Language code to the offset added to the data's ids in that language. */
	private final Map<String, Long> languages = new LinkedHashMap<String, Long>();
	private final Map<Long, Map<String, Object>> pages = new LinkedHashMap<Long, Map<String, Object>>();
	private final Map<Long, Long> parents = new HashMap<Long, Long>();
	private final Map<Long, Map<String, Object>> contents = new LinkedHashMap<Long, Map<String, Object>>();
	private final Map<Long, Long> contentPage = new HashMap<Long, Long>();
	/** Time of the last posted change, by "lang:c:contentId" (data ids). */
	private final Map<String, Long> changed = new HashMap<String, Long>();
	/** Posted guest-book entries, by "lang:contentId" (data ids). */
	private final Map<String, List<Map<String, Object>>> guestbook = new HashMap<String, List<Map<String, Object>>>();
	private final List<Map<String, Object>> chat = new ArrayList<Map<String, Object>>();
	private final Map<String, Integer> feedPosts = new HashMap<String, Integer>();
	private final List<String> outbox = new ArrayList<String>();
	private long lastPost;
	private HttpServer server;
	private ExecutorService executor;
	private int port;
	private boolean echo;

	public HotelServer() {
		byte[] json = read("hotel.json");
		if (json == null) throw new IllegalStateException("hotelserver/hotel.json not found");
		data = Json.parseObject(new String(json, StandardCharsets.UTF_8));
		for (Map.Entry<String, Object> e : obj(data.get("languages")).entrySet()) {
			languages.put(e.getKey(), num(e.getValue()));
		}
		for (Object page : list(data.get("pages"))) {
			index(obj(page), 0);
		}
	}

	private void index(Map<String, Object> page, long parent) {
		long id = num(page.get("id"));
		type(page);
		pages.put(id, page);
		parents.put(id, parent);
		for (Object item : list(page.get("content"))) {
			Map<String, Object> c = obj(item);
			contents.put(num(c.get("id")), c);
			contentPage.put(num(c.get("id")), id);
			if ("guestbook".equals(c.get("type"))) {
				for (Object entry : list(c.get("extraData"))) {
					lastPost = Math.max(lastPost, Long.parseLong(String.valueOf(obj(entry).get("id_post"))));
				}
			}
		}
		for (Object child : list(page.get("children"))) {
			index(obj(child), id);
		}
	}

	/** Starts serving on 127.0.0.1; port 0 takes a free port. Returns the port. */
	public int start(int port) {
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "hotelserver");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::serve);
		server.start();
		this.port = server.getAddress().getPort();
		return this.port;
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	/** The value for the app's config URL_ROOT. */
	public String apiRoot() {
		return "http://127.0.0.1:" + port + "/apistream/";
	}

	/** What guests sent (pushCheckIn, mailTo, chatSend, saveGuestbookPost, feed), oldest first. */
	public synchronized List<String> outbox() {
		return new ArrayList<String>(outbox);
	}

	/**
	 * The reception answers in the chat of the guest who wrote last. Before any guest wrote, the
	 * answer shows in every chat.
	 */
	public synchronized void receptionSays(String text) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("id_content", "0");
		for (Map<String, Object> m : chat) {
			if ("1".equals(m.get("who"))) {
				p.put("uid", (String) m.get("uid"));
				p.put("id_content", (String) m.get("id_content"));
			}
		}
		p.put("who", "0");
		p.put("message", text);
		addChat(p);
	}

	public static void main(String[] args) {
		HotelServer hotel = new HotelServer();
		hotel.echo = true;
		hotel.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Hotel server, URL_ROOT " + hotel.apiRoot());
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = params(ex);
			String host = ex.getRequestHeaders().getFirst("Host");
			String root = "http://" + (host != null ? host : "127.0.0.1:" + port) + "/";
			if (path.equals("/apistream/") || path.equals("/apistream")) {
				Object answer = api(p);
				if (answer instanceof String) {
					send(ex, 200, "text/css; charset=utf-8", (String) answer);
				} else if (answer != null) {
					send(ex, 200, "application/json; charset=utf-8", Json.write(answer).replace("{root}", root));
				} else {
					send(ex, 404, "text/plain", "");
				}
			} else if (path.startsWith("/files/")) {
				String name = path.substring(7);
				byte[] file = name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") ? read("files/" + name) : null;
				if (file != null) {
					send(ex, 200, mime(name), file);
				} else {
					send(ex, 404, "text/plain", "");
				}
			} else if (path.equals("/maps/api/directions/json")) {
				send(ex, 200, "application/json; charset=utf-8", Json.write(directions(p)));
			} else if (path.startsWith("/fb/") && path.endsWith("/feed") && path.length() > 9) {
				Map<String, Object> answer = feed(path.substring(4, path.length() - 5), p);
				send(ex, answer.containsKey("error") ? 400 : 200, "application/json; charset=utf-8", Json.write(answer));
			} else {
				send(ex, 404, "text/plain", "");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", "");
		} finally {
			ex.close();
		}
	}

	/** A JSON object, the CSS text, or null for an unknown call or page (sent as an empty 404). */
	private synchronized Object api(Map<String, String> p) {
		String fn = p.get("fn");
		if (!"alias".equals(p.get("weeboapi")) || fn == null || !fn.startsWith("CmsApi::")) return null;
		String[] qs = p.containsKey("qs") ? p.get("qs").split("\\|") : new String[0];
		switch (fn.substring(8)) {
			case "links": return links(qs);
			case "getUpdates": return updates(qs);
			case "getLinkByID": return linkById(qs, p.get("mode"));
			case "showCSS": return qs.length == 1 && qs[0].equals("css") ? data.get("css") : null;
			case "pushCheckIn": return pushCheckIn(p);
			case "chatLoad": return chatLoad(p);
			case "chatSend": return chatSend(p);
			case "mailTo": return mailTo(p);
			case "saveGuestbookPost": return guestbookPost(p);
			default: return null;
		}
	}

	/** qs = lang|helper[|parent][|version=2][|children=false]: pages by language and helper flag. */
	private Map<String, Object> links(String[] qs) {
		String lang = qs.length > 1 ? qs[0] : null;
		if (!languages.containsKey(lang)) {
			Map<String, Object> m = status(false, "Unknown language");
			m.put("content", new ArrayList<Object>());
			return m;
		}
		boolean helper = qs[1].equals("1");
		boolean children = true;
		long parent = 0;
		for (int i = 2; i < qs.length; i++) {
			if (qs[i].equals("children=false")) children = false;
			else if (qs[i].matches("\\d+") && Long.parseLong(qs[i]) > 0) parent = Long.parseLong(qs[i]) - languages.get(lang);
		}
		List<Object> list = new ArrayList<Object>();
		for (Object item : siblings(parent)) {
			Map<String, Object> page = obj(item);
			if (bool(page.get("helper")) == helper) {
				list.add(page(page, lang, children, false, false));
			}
		}
		Map<String, Object> m = status(true, null);
		m.put("content", list);
		return m;
	}

	/** qs = lang|seconds[|version=2]: the pages and contents changed since then. */
	private Map<String, Object> updates(String[] qs) {
		long now = now();
		String lang = qs.length > 1 && qs[1].matches("-?\\d+") ? qs[0] : null;
		List<Object> pageList = new ArrayList<Object>();
		List<Object> contentList = new ArrayList<Object>();
		Map<String, Object> m;
		if (!languages.containsKey(lang)) {
			m = status(false, "Unknown language or time");
		} else {
			long since = Long.parseLong(qs[1]);
			long off = languages.get(lang);
			for (Map.Entry<Long, Map<String, Object>> e : pages.entrySet()) {
				if (modified(lang, "p", e.getValue()) >= since) {
					Map<String, Object> item = new LinkedHashMap<String, Object>();
					item.put("id", e.getKey() + off);
					item.put("parent_id", id(parents.get(e.getKey()), off));
					// the data never drops subpages
					item.put("child_removed", false);
					pageList.add(item);
				}
			}
			for (Map.Entry<Long, Map<String, Object>> e : contents.entrySet()) {
				if (modified(lang, "c", e.getValue()) >= since) {
					long page = contentPage.get(e.getKey());
					Map<String, Object> item = new LinkedHashMap<String, Object>();
					item.put("id", e.getKey() + off);
					item.put("parent_id", page + off);
					item.put("parent_page_type", type(pages.get(page)));
					contentList.add(item);
				}
			}
			m = status(true, null);
		}
		m.put("currentTimestamp", now);
		m.put("pages", pageList);
		m.put("contents", contentList);
		return m;
	}

	/** qs = pageId[|version=2]; mode 1 (basic) leaves out HTML, extra data and subpages. */
	private Map<String, Object> linkById(String[] qs, String mode) {
		if (qs.length == 0 || !qs[0].matches("\\d+")) return null;
		long id = Long.parseLong(qs[0]);
		for (Map.Entry<String, Long> lang : languages.entrySet()) {
			long base = id - lang.getValue();
			if (base > 0 && pages.containsKey(base)) {
				boolean basic = "1".equals(mode);
				Map<String, Object> m = page(pages.get(base), lang.getKey(), !basic, true, basic);
				m.put("status", true);
				return m;
			}
		}
		return null;
	}

	private Map<String, Object> pushCheckIn(Map<String, String> p) {
		if (empty(p.get("device")) || empty(p.get("token"))) return status(false, "Missing device or token");
		if (!String.valueOf(data.get("hotel")).equals(p.get("domain"))) return status(false, "Unknown domain");
		record("pushCheckIn", p);
		return status(true, null);
	}

	/** Messages of this guest's chat (uid, id_content) after id last; without last the newest rows. */
	private Map<String, Object> chatLoad(Map<String, String> p) {
		String uid = p.get("uid");
		String last = empty(p.get("last")) ? "0" : p.get("last");
		String rows = empty(p.get("rows")) ? "20" : p.get("rows");
		if (empty(uid) || !last.matches("\\d{1,9}") || !rows.matches("\\d{1,9}")) {
			Map<String, Object> m = status(false, "Missing uid or bad last/rows");
			m.put("data", new ArrayList<Object>());
			return m;
		}
		String content = empty(p.get("id_content")) ? "0" : p.get("id_content");
		List<Object> list = new ArrayList<Object>();
		for (Map<String, Object> msg : chat) {
			if ((msg.get("uid") == null || uid.equals(msg.get("uid")))
					&& ("0".equals(msg.get("id_content")) || content.equals(msg.get("id_content")))
					&& Long.parseLong((String) msg.get("id_message")) > Long.parseLong(last)) {
				list.add(msg);
			}
		}
		int max = Integer.parseInt(rows);
		if (max > 0 && list.size() > max) {
			list = Long.parseLong(last) > 0 ? list.subList(0, max) : list.subList(list.size() - max, list.size());
		}
		Map<String, Object> m = status(true, null);
		m.put("data", list);
		return m;
	}

	private Map<String, Object> chatSend(Map<String, String> p) {
		if (empty(p.get("uid")) || empty(p.get("message"))) return status(false, "Missing uid or message");
		record("chatSend", p);
		Map<String, Object> msg = addChat(p);
		Map<String, Object> m = status(true, null);
		m.put("id_message", msg.get("id_message"));
		m.put("tstamp", msg.get("tstamp"));
		return m;
	}

	private Map<String, Object> addChat(Map<String, String> p) {
		Map<String, Object> msg = new LinkedHashMap<String, Object>();
		msg.put("id_message", String.valueOf(chat.size() + 1));
		msg.put("tstamp", String.valueOf(now()));
		msg.put("uid", p.get("uid"));
		msg.put("id_content", empty(p.get("id_content")) ? "0" : p.get("id_content"));
		msg.put("message", p.get("message"));
		msg.put("who", empty(p.get("who")) ? "1" : p.get("who"));
		msg.put("domain", data.get("hotel"));
		for (String key : new String[] { "gps", "device", "name" }) {
			if (!empty(p.get(key))) msg.put(key, p.get(key));
		}
		if (msg.get("uid") == null) msg.remove("uid");
		chat.add(msg);
		return msg;
	}

	private Map<String, Object> mailTo(Map<String, String> p) {
		if (empty(p.get("mailTo"))) return status(false, "Missing recipient");
		if (empty(p.get("message"))) return status(false, "Empty message");
		record("mailTo", p);
		return status(true, null);
	}

	/** The post goes to the posted guest book (id_content, in its language) and shows there from the next load. */
	private Map<String, Object> guestbookPost(Map<String, String> p) {
		if (empty(p.get("name")) || empty(p.get("message"))) return status(false, "Missing name or message");
		String lang = p.get("lng");
		if (!languages.containsKey(lang)) return status(false, "Unknown language");
		long book;
		try {
			book = Long.parseLong(p.get("id_content")) - languages.get(lang);
		} catch (NumberFormatException e) {
			return status(false, "Unknown guest book");
		}
		if (!contents.containsKey(book) || !"guestbook".equals(contents.get(book).get("type"))) return status(false, "Unknown guest book");
		long now = now();
		Map<String, Object> entry = new LinkedHashMap<String, Object>();
		entry.put("id_post", String.valueOf(++lastPost));
		entry.put("name", p.get("name"));
		entry.put("message", p.get("message"));
		if (!empty(p.get("uid"))) entry.put("uid", p.get("uid"));
		entry.put("date_public", String.valueOf(now));
		String key = lang + ":" + book;
		if (!guestbook.containsKey(key)) guestbook.put(key, new ArrayList<Map<String, Object>>());
		guestbook.get(key).add(entry);
		changed.put(lang + ":c:" + book, now);
		record("saveGuestbookPost", p);
		Map<String, Object> m = status(true, null);
		m.put("id_post", entry.get("id_post"));
		return m;
	}

	/**
	 * No access token is checked, unlike the Graph API, which refuses a feed post without one; a
	 * post that has only a link, which the Graph API takes, is refused here for lacking a message.
	 */
	private synchronized Map<String, Object> feed(String page, Map<String, String> p) {
		if (empty(p.get("message"))) {
			Map<String, Object> error = new LinkedHashMap<String, Object>();
			error.put("message", "(#100) Missing message");
			error.put("error_user_msg", "Write a message to post.");
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("error", error);
			return m;
		}
		Map<String, String> post = new LinkedHashMap<String, String>();
		post.put("page", page);
		post.putAll(p);
		record("feed", post);
		Integer n = feedPosts.get(page);
		feedPosts.put(page, n = n == null ? 1 : n + 1);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		// Post ids count up from 1 for each page name; the Graph API puts its own post number
		// after the page id instead.
		m.put("id", page + "_" + n);
		return m;
	}

	/** One leg from origin to destination: haversine distance, time by mode, four straight steps. */
	private Map<String, Object> directions(Map<String, String> p) {
		// Unlike the Google Directions service, no API key is asked for, and the distance is the
		// great-circle line between the two points rather than a road route; the time is that
		// distance at the fixed speed of the mode.
		double[] from = latLng(p.get("origin"));
		double[] to = latLng(p.get("destination"));
		Double kmh = SPEEDS.get(empty(p.get("mode")) ? "driving" : p.get("mode"));
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		List<Object> routes = new ArrayList<Object>();
		if (from == null || to == null || kmh == null) {
			m.put("status", "INVALID_REQUEST");
			m.put("routes", routes);
			return m;
		}
		double r = Math.toRadians(1);
		double a = Math.pow(Math.sin((to[0] - from[0]) * r / 2), 2)
				+ Math.cos(from[0] * r) * Math.cos(to[0] * r) * Math.pow(Math.sin((to[1] - from[1]) * r / 2), 2);
		long meters = Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)));
		long seconds = Math.round(meters / (kmh / 3.6));
		List<Object> steps = new ArrayList<Object>();
		// Four equal straight steps along that line, where Google's steps follow the roads and
		// carry instructions and an encoded polyline of their own.
		for (int i = 0; i < 4; i++) {
			Map<String, Object> step = new LinkedHashMap<String, Object>();
			step.put("start_location", point(from, to, i / 4.0));
			step.put("end_location", point(from, to, (i + 1) / 4.0));
			steps.add(step);
		}
		Map<String, Object> leg = new LinkedHashMap<String, Object>();
		leg.put("distance", valueText(meters, meters < 1000 ? meters + " m" : String.format(Locale.US, "%.1f km", meters / 1000.0)));
		leg.put("duration", valueText(seconds, duration(seconds)));
		leg.put("start_location", point(from, to, 0));
		leg.put("end_location", point(from, to, 1));
		leg.put("steps", steps);
		Map<String, Object> route = new LinkedHashMap<String, Object>();
		route.put("legs", Collections.singletonList(leg));
		// Always exactly one route with one leg, whatever the request; Google can give several
		// legs for waypoints and several routes when alternatives are asked for.
		routes.add(route);
		m.put("status", "OK");
		m.put("routes", routes);
		return m;
	}

	/** "5 mins", "1 hour 20 mins", "2 days 3 hours". */
	private static String duration(long seconds) {
		long mins = Math.max(1, Math.round(seconds / 60.0));
		long hours = mins / 60;
		long days = hours / 24;
		if (days > 0) return unit(days, "day") + (hours % 24 > 0 ? " " + unit(hours % 24, "hour") : "");
		if (hours > 0) return unit(hours, "hour") + (mins % 60 > 0 ? " " + unit(mins % 60, "min") : "");
		return unit(mins, "min");
	}

	private static String unit(long n, String name) {
		return n + " " + name + (n == 1 ? "" : "s");
	}

	private static Map<String, Object> valueText(long value, String text) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("value", value);
		m.put("text", text);
		return m;
	}

	private static Map<String, Object> point(double[] from, double[] to, double f) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("lat", from[0] + (to[0] - from[0]) * f);
		m.put("lng", from[1] + (to[1] - from[1]) * f);
		return m;
	}

	private static double[] latLng(String s) {
		if (s == null || !s.matches("\\s*-?\\d+(\\.\\d+)?\\s*,\\s*-?\\d+(\\.\\d+)?\\s*")) return null;
		String[] parts = s.split(",");
		double lat = Double.parseDouble(parts[0].trim());
		double lng = Double.parseDouble(parts[1].trim());
		return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[] { lat, lng } : null;
	}

	/** A page in one language: ids shifted by the language's offset, texts in that language. */
	private Map<String, Object> page(Map<String, Object> page, String lang, boolean children, boolean content, boolean basic) {
		long off = languages.get(lang);
		long id = num(page.get("id"));
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id_link", id + off);
		m.put("id_parent", id(parents.get(id), off));
		m.put("order", siblings(parents.get(id)).indexOf(page));
		put(m, "name", page.get("name"), lang);
		put(m, "title", page.get("title"), lang);
		m.put("lng", lang);
		m.put("page_type", String.valueOf(type(page)));
		m.put("page_type_name", page.get("type"));
		m.put("helper", bool(page.get("helper")));
		m.put("hidden", bool(page.get("hidden")));
		put(m, "page_type_params", page.get("params"), lang);
		put(m, "description", page.get("description"), lang);
		if (children) {
			List<Object> list = new ArrayList<Object>();
			for (Object child : list(page.get("children"))) {
				list.add(page(obj(child), lang, true, false, false));
			}
			m.put("children", list);
		}
		if (content) {
			List<Object> list = new ArrayList<Object>();
			int order = 0;
			for (Object item : list(page.get("content"))) {
				list.add(content(obj(item), lang, order++, basic));
			}
			m.put("content", list);
		}
		return m;
	}

	private Map<String, Object> content(Map<String, Object> c, String lang, int order, boolean basic) {
		long id = num(c.get("id")) + languages.get(lang);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("public_id", id);
		m.put("id_content", id);
		put(m, "title", c.get("title"), lang);
		if (!basic) put(m, "content", c.get("content"), lang);
		m.put("order", order);
		m.put("lng", lang);
		for (String key : new String[] { "annotation_text", "annotation_image", "annotation_image_thumb", "annotation_sound" }) {
			put(m, key, c.get(key), lang);
		}
		m.put("date_public", modified(lang, "c", c));
		put(m, "contentType", c.get("type"), lang);
		if (!basic && c.containsKey("extraData")) {
			Object extra = localize(c.get("extraData"), lang);
			if ("weather".equals(c.get("type"))) {
				// forecast days are counted from today
				for (Object item : list(extra)) {
					Map<String, Object> day = obj(item);
					LocalDate date = LocalDate.now().plusDays(num(day.remove("day")));
					day.put("date", date.toString());
					day.put("date-formated", date.format(DateTimeFormatter.ofPattern("d.M.")));
				}
			}
			List<Map<String, Object>> posts = guestbook.get(lang + ":" + c.get("id"));
			if (posts != null) list(extra).addAll(posts);
			m.put("extraData", extra);
		}
		return m;
	}

	/** Seconds of the item's last change: a posted change, else the data's "modified". */
	private long modified(String lang, String kind, Map<String, Object> item) {
		Long posted = changed.get(lang + ":" + kind + ":" + item.get("id"));
		if (posted != null) return posted;
		return num(item.containsKey("modified") ? item.get("modified") : data.get("modified"));
	}

	private List<Object> siblings(long parent) {
		return parent == 0 ? list(data.get("pages")) : list(pages.get(parent).get("children"));
	}

	private int type(Map<String, Object> page) {
		for (int i = 0; i < PAGE_TYPES.length; i++) {
			if (PAGE_TYPES[i] != null && PAGE_TYPES[i].equals(page.get("type"))) return i - 1;
		}
		throw new IllegalStateException("Unknown page type " + page.get("type"));
	}

	private static long id(long base, long off) {
		return base == 0 ? 0 : base + off;
	}

	/** Replaces each {"cs":..,"en":..} by its text in lang; copies maps and lists on the way. */
	private Object localize(Object value, String lang) {
		if (value instanceof Map) {
			Map<String, Object> map = obj(value);
			if (!map.isEmpty() && languages.keySet().containsAll(map.keySet())) return localize(map.get(lang), lang);
			Map<String, Object> copy = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> e : map.entrySet()) {
				copy.put(e.getKey(), localize(e.getValue(), lang));
			}
			return copy;
		}
		if (value instanceof List) {
			List<Object> copy = new ArrayList<Object>();
			for (Object item : (List<?>) value) {
				copy.add(localize(item, lang));
			}
			return copy;
		}
		return value;
	}

	private void put(Map<String, Object> m, String key, Object value, String lang) {
		Object v = localize(value, lang);
		if (v != null) m.put(key, v);
	}

	private void record(String fn, Map<String, String> params) {
		Map<String, String> fields = new LinkedHashMap<String, String>(params);
		fields.remove("weeboapi");
		fields.remove("fn");
		String line = fn + " " + Json.write(fields);
		outbox.add(line);
		if (echo) System.out.println(line);
	}

	private static Map<String, Object> status(boolean ok, String reason) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("status", ok);
		if (reason != null) m.put("reason", reason);
		return m;
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), p);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
		}
		return p;
	}

	private static void parse(String query, Map<String, String> p) throws UnsupportedEncodingException {
		if (query == null || query.isEmpty()) return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			p.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static String mime(String name) {
		if (name.endsWith(".png")) return "image/png";
		if (name.endsWith(".jpg")) return "image/jpeg";
		if (name.endsWith(".wav")) return "audio/wav";
		if (name.endsWith(".html")) return "text/html; charset=utf-8";
		return "application/octet-stream";
	}

	/** From the class path (hotelserver/<name>), else from stubs/server/hotelserver in the project. */
	private static byte[] read(String name) {
		try {
			InputStream in = HotelServer.class.getResourceAsStream(name);
			if (in == null) {
				List<File> dirs = new ArrayList<File>();
				dirs.add(new File("stubs/server/hotelserver"));
				try {
					File classes = new File(HotelServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
					dirs.add(new File(classes, "../../stubs/server/hotelserver"));
				} catch (Exception ignored) {
				}
				for (File dir : dirs) {
					if (in == null && new File(dir, name).isFile()) in = new FileInputStream(new File(dir, name));
				}
			}
			return in == null ? null : readAll(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> obj(Object o) {
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object o) {
		return o == null ? new ArrayList<Object>() : (List<Object>) o;
	}

	private static long num(Object o) {
		return ((Number) o).longValue();
	}

	private static boolean bool(Object o) {
		return Boolean.TRUE.equals(o);
	}
}
