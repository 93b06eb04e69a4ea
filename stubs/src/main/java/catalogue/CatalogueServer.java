/*
 * Stand-in for the app's online catalogue server (http://203.0.113.10/ and http://203.0.113.1/),
 * which cannot be reached here. Every answer is computed from the catalogue file
 * (stubs/catalogue.json, or the path in the system property "catalogue.file") and the request.
 * The app's URLs reach it as an HTTP proxy: useAsProxy() sets http.proxyHost/http.proxyPort, so
 * requests arrive with absolute URLs and are routed on their path alone.
 * It also stands in for the message service's server under /sbs/ (messages and the upgrade file
 * come from the catalogue file; device data and service events are only recorded), answers the
 * app's update check from the catalogue's version entry and records posted feedback.
 */
package catalogue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class CatalogueServer {
	static final String BASE = "http://203.0.113.10";
	static final String ALL = "全部";
	/** Quality labels; their codes in /parse answers are "2", "3", "4". */
	static final List<String> QXD = Arrays.asList("高清", "超清", "蓝光");
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

	/** One video of the catalogue file (dates as yyyy-MM-dd, "first" as yyyyMMdd); Jackson fills it. */
	static class Video {
		public String id, name, qxd, desc, rdate, added, first;
		public int cat, dur, pop, every = 7;
		public double score;
		public boolean end;
		public List<String> type, area, acts, dirs;
		public LinkedHashMap<String, Integer> sites;

		int year() {
			return Integer.parseInt(rdate.substring(0, 4));
		}

		int episodes() {
			return sites.values().stream().max(Integer::compare).orElse(0);
		}

		/** Name of episode n (1-based): "第N集" for TV and cartoons, the dated issue for variety and documentaries. */
		String episodeName(int n) {
			if (cat == 1) return "正片";
			if (cat == 2 || cat == 3) return "第" + n + "集";
			return LocalDate.parse(first != null ? first : rdate.replace("-", ""), DAY).plusDays((long) (n - 1) * every).format(DAY) + "期";
		}

		String scov() {
			if (cat == 1) return score + "分";
			int n = episodes();
			if (cat == 2 || cat == 3) return (end ? "全" : "更新至") + n + "集";
			return end ? "全" + n + "期" : "更新至" + episodeName(n);
		}

		String img() {
			return BASE + "/img/" + id + ".png";
		}
	}

	private final ObjectMapper json = new ObjectMapper();
	private final List<Video> videos = new ArrayList<>();
	private final JsonNode data;
	private final List<String> errorIds = new CopyOnWriteArrayList<>();
	private final Map<String, List<JsonNode>> posted = new java.util.concurrent.ConcurrentHashMap<>();
	private final HttpServer server;
	private final ExecutorService executor;

	private CatalogueServer(int port) throws IOException {
		data = json.readTree(new File(System.getProperty("catalogue.file", "stubs/catalogue.json")));
		for (JsonNode n : data.get("videos")) {
			videos.add(json.treeToValue(n, Video.class));
		}
		executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "catalogue-server");
			t.setDaemon(true);
			return t;
		});
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	/** Starts the server on 127.0.0.1; port 0 takes any free port. */
	public static CatalogueServer start(int port) throws IOException {
		return new CatalogueServer(port);
	}

	/** Runs the server alone on the port given (8080 when none is) and prints its port. */
	public static void main(String[] args) throws IOException {
		CatalogueServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(s.getPort());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Stops the server; the proxy settings stay, so the app's requests fail here instead of leaving the machine. */
	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Sends the JVM's plain-HTTP traffic (the app's fixed 203.0.113.x URLs) to this server. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
	}

	/** Ids reported to /error, in order of arrival. */
	public List<String> getErrorIds() {
		return errorIds;
	}

	/** JSON bodies posted to a message-service path (/sbs/postDevData, /sbs/postInfo) and the forms posted to /feedback, in order of arrival. */
	public List<JsonNode> getPosted(String path) {
		return posted.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>());
	}

	// ---- dispatch ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String path = uri.getPath() == null ? "/" : uri.getPath();
			Map<String, String> q = form(uri.getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			if ("POST".equals(ex.getRequestMethod())) {
				q.putAll(form(new String(body, StandardCharsets.UTF_8)));
			}
			switch (path) {
			case "/onlineconfig": sendJson(ex, 200, onlineConfig()); return;
			case "/recomm": sendJson(ex, 200, recomm()); return;
			case "/classfy": sendJson(ex, 200, classfy()); return;
			case "/query": sendJson(ex, 200, query(q)); return;
			case "/search": sendJson(ex, 200, search(q)); return;
			case "/rank": sendJson(ex, 200, rank(q)); return;
			case "/live": sendJson(ex, 200, live()); return;
			case "/parse": sendJson(ex, 200, parse(q.get("url"))); return;
			case "/detail":
				Video v = find(q.get("id"));
				if (v == null) sendText(ex, 404, "text/plain", "not found");
				else sendJson(ex, 200, detail(v));
				return;
			case "/error":
				if (q.containsKey("id")) errorIds.add(q.get("id"));
				sendJson(ex, 200, new LinkedHashMap<>());
				return;
			case "/seriesupdate":
				Object updates = seriesUpdate(q.get("ids"));
				if (updates == null) sendJson(ex, 400, new LinkedHashMap<>());
				else sendJson(ex, 200, updates);
				return;
			case "/play.html": sendText(ex, 200, "text/html", PLAY_HTML); return;
			case "/declare.html": sendText(ex, 200, "text/html", DECLARE_HTML); return;
			case "/sbs/postMessage": sendJson(ex, 200, pushMessages(json.readTree(body))); return;
			case "/sbs/postDevData":
			case "/sbs/postInfo":
				// the real server may command the device in its answer; this one only records the post
				getPosted(path).add(json.readTree(body));
				sendJson(ex, 200, map("ret", 0));
				return;
			case "/sbs/upgrade": sendJson(ex, 200, map("url", BASE + "/sbs/upgrade/" + upgradeFile(), "md5", upgradeMd5())); return;
			case "/update": sendJson(ex, 200, latestVersion()); return;
			case "/feedback":
				if (q.getOrDefault("content", "").trim().isEmpty()) {
					sendJson(ex, 400, map("ret", 1));
				} else {
					getPosted(path).add(json.valueToTree(q));
					sendJson(ex, 200, map("ret", 0));
				}
				return;
			default:
			}
			String[] p = path.split("/");
			if (p.length == 3 && p[1].equals("img") && p[2].endsWith(".png")) {
				send(ex, 200, "image/png", png(p[2]));
			} else if (p.length == 4 && p[1].equals("sbs") && p[2].equals("upgrade") && p[3].equals(upgradeFile())) {
				send(ex, 200, "application/vnd.android.package-archive", upgradeBytes());
			} else if (p.length == 5 && p[1].equals("stream") && streamExists(p)) {
				// the start of an MP4 file: its "ftyp" box
				send(ex, 200, "video/mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm',
						0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'});
			} else if (p.length == 4 && p[1].equals("live") && channel(p[2]) != null) {
				// one MPEG-TS null packet
				byte[] ts = new byte[188];
				Arrays.fill(ts, (byte) 0xFF);
				ts[0] = 0x47; ts[1] = 0x1F; ts[3] = 0x10;
				send(ex, 200, "video/mp2t", ts);
			} else {
				sendText(ex, 404, "text/plain", "not found");
			}
		} catch (RuntimeException e) {
			sendText(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	// ---- routes ----

	/** /sbs/postMessage {"msgid":n} → {"mode":0 (periodic),"messages":[the catalogue's messages with id > n]}. */
	private Object pushMessages(JsonNode request) {
		int held = request.path("msgid").asInt(0);
		List<JsonNode> newer = new ArrayList<>();
		for (JsonNode m : data.path("messages")) {
			if (m.get("id").asInt() > held) newer.add(m);
		}
		return map("mode", 0, "messages", newer);
	}

	private String upgradeFile() {
		return data.path("upgrade").path("file").asText();
	}

	/** The upgrade file: its name repeated up to the catalogue's size. */
	private byte[] upgradeBytes() {
		byte[] name = (upgradeFile() + "\n").getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[data.path("upgrade").path("size").asInt()];
		for (int i = 0; i < out.length; i++) out[i] = name[i % name.length];
		return out;
	}

	private String upgradeMd5() {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : java.security.MessageDigest.getInstance("MD5").digest(upgradeBytes())) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** /update → the catalogue's newest app version; its file is the upgrade file under /sbs/upgrade/. */
	private Object latestVersion() {
		JsonNode v = data.path("version");
		return map("versionCode", v.path("versionCode").asInt(), "versionName", v.path("versionName").asText(),
				"desc", v.path("desc").asText(), "url", BASE + "/sbs/upgrade/" + upgradeFile(), "md5", upgradeMd5());
	}

	private Object onlineConfig() {
		return data.get("onlineconfig");
	}

	/** Slider: the six newest videos; row "0": the most popular of all; rows "1".."5": per category. */
	private Object recomm() {
		List<Object> slider = sorted(videos, false).stream().limit(6)
				.map(v -> map("id", v.id, "name", v.name, "desc", v.desc, "img", BASE + "/img/slide_" + v.id + ".png"))
				.collect(Collectors.toList());
		Map<String, Object> rows = new LinkedHashMap<>();
		for (int c = 0; c <= 5; c++) {
			final int cat = c;
			rows.put(String.valueOf(c), sorted(videos, true).stream().filter(v -> cat == 0 || v.cat == cat)
					.limit(6).map(this::show).collect(Collectors.toList()));
		}
		return map("slider", slider, "recommend", rows);
	}

	private Object classfy() {
		List<Object> cats = new ArrayList<>();
		for (int c = 1; c <= 5; c++) {
			Set<String> type = new LinkedHashSet<>(List.of(ALL)), area = new LinkedHashSet<>(List.of(ALL));
			List<Video> in = inCategory(c);
			in.forEach(v -> { type.addAll(v.type); area.addAll(v.area); });
			List<String> year = new ArrayList<>(List.of(ALL));
			in.stream().map(v -> v.year()).distinct().sorted(Comparator.reverseOrder())
					.forEach(y -> year.add(String.valueOf(y)));
			cats.add(map("name", c, "type", type, "area", area, "year", year));
		}
		return map("category", cats);
	}

	private Object query(Map<String, String> q) {
		List<Video> found = new ArrayList<>();
		int cat = number(q.get("category"), 0);
		for (Video v : videos) {
			if (v.cat == cat && matches(q.get("type"), v.type) && matches(q.get("area"), v.area)
					&& matches(q.get("year"), List.of(String.valueOf(v.year())))) {
				found.add(v);
			}
		}
		String status = q.getOrDefault("status", "");
		boolean hot = status.contains("热") || !status.contains("新");
		return page(sorted(found, hot), q);
	}

	private Object search(Map<String, String> q) {
		String key = q.getOrDefault("key", "").trim().toLowerCase(Locale.ROOT);
		List<Video> found = new ArrayList<>();
		if (!key.isEmpty()) {
			for (Video v : videos) {
				if (v.name.toLowerCase(Locale.ROOT).contains(key)
						|| v.acts.stream().anyMatch(a -> a.toLowerCase(Locale.ROOT).contains(key))) {
					found.add(v);
				}
			}
		}
		return page(sorted(found, true), q);
	}

	private Object rank(Map<String, String> q) {
		return map("ranklist", sorted(inCategory(number(q.get("cat"), 0)), true).stream().limit(20)
				.map(v -> map("id", v.id, "name", v.name, "img", v.img(), "area", v.area,
						"roles", map("acts", v.acts, "voic", List.of(), "dirs", v.dirs), "rdate", rdate(v)))
				.collect(Collectors.toList()));
	}

	private Object detail(Video v) {
		List<Object> sites = new ArrayList<>();
		v.sites.forEach((site, count) -> {
			List<Object> list = new ArrayList<>();
			for (int n = 1; n <= count; n++) {
				list.add(map("name", v.episodeName(n), "url", pageUrl(v, site, n)));
			}
			sites.add(map("site", site, "list", list));
		});
		String first = v.sites.keySet().iterator().next();
		List<Object> plays = new ArrayList<>();
		for (int n = 1; n <= v.sites.get(first); n++) {
			plays.add(map("purl", streamUrl(v, first, n, 0)));
		}
		List<Object> relat = sorted(inCategory(v.cat), true).stream().filter(o -> o != v).limit(6)
				.map(o -> map("id", o.id, "name", o.name, "img", o.img(), "qxd", o.qxd, "banben", o.scov()))
				.collect(Collectors.toList());
		return map("id", v.id, "name", v.name, "img", v.img(), "cat", v.cat, "type", v.type, "area", v.area,
				"rdate", rdate(v), "dur", v.dur + "分钟", "roles", map("acts", v.acts, "dirs", v.dirs),
				"desc", v.desc, "scov", v.scov(), "qxd", v.qxd, "vendor", first,
				"sites", sites, "videos", plays, "relat", relat);
	}

	private Object live() {
		List<Object> groups = new ArrayList<>();
		for (Iterator<Map.Entry<String, JsonNode>> it = data.get("live").fields(); it.hasNext();) {
			Map.Entry<String, JsonNode> g = it.next();
			List<Object> channels = new ArrayList<>();
			int num = 0;
			for (JsonNode c : g.getValue()) {
				String id = c.get("id").asText();
				List<String> urls = new ArrayList<>();
				for (int i = 1; i <= c.path("urls").asInt(1); i++) {
					urls.add(BASE + "/live/" + id + "/" + i + ".m3u8");
				}
				channels.add(map("area", "", "epgid", "", "huibo", "", "icon", BASE + "/img/live_" + id + ".png",
						"id", id, "itemid", "", "name", c.get("name").asText(), "num", String.valueOf(++num),
						"pinyin", "", "urllist", urls));
			}
			groups.add(map("name", g.getKey(), "channels", channels));
		}
		return map("livechannel", groups);
	}

	/** Answers the posted {id, scov} pairs whose scov is no longer the current one; null for a bad request. */
	private Object seriesUpdate(String ids) {
		if (ids == null) return null;
		JsonNode posted;
		try {
			posted = json.readTree(ids);
		} catch (IOException e) {
			return null;
		}
		if (posted == null || !posted.isArray()) return null;
		List<Object> changed = new ArrayList<>();
		for (JsonNode p : posted) {
			Video v = find(p.path("id").asText(null));
			if (v != null && !v.scov().equals(p.path("scov").asText(null))) {
				changed.add(map("id", v.id, "scov", v.scov()));
			}
		}
		return map("updateseries", changed);
	}

	/** Resolves an episode page URL to one stream link per quality up to the video's own. */
	private Object parse(String pageUrl) {
		String[] p = new String[0];
		try {
			p = URI.create(pageUrl).getPath().split("/");
		} catch (RuntimeException e) {
			// no URL, or not a URL: nothing found
		}
		Video v = p.length == 5 && p[1].equals("page") ? find(p[2]) : null;
		int n = p.length == 5 ? number(p[4], 0) : 0;
		if (v == null || n < 1 || n > v.sites.getOrDefault(p[3], 0)) {
			return map("suc", "0", "msg", "not found", "playlinkmap", List.of());
		}
		List<Object> links = new ArrayList<>();
		for (int i = 0; i <= Math.max(0, QXD.indexOf(v.qxd)); i++) {
			links.add(map("qxd", String.valueOf(i + 2), "name", QXD.get(i), "urllist",
					List.of(map("link", streamUrl(v, p[3], n, i), "idx", 0, "lang", "", "dur", 0))));
		}
		return map("suc", "1", "msg", "ok", "playlinkmap", links);
	}

	// ---- helpers ----

	private Video find(String id) {
		return videos.stream().filter(v -> v.id.equals(id)).findFirst().orElse(null);
	}

	private List<Video> inCategory(int cat) {
		return videos.stream().filter(v -> v.cat == cat).collect(Collectors.toList());
	}

	/** Hottest first (popularity) or newest first (added date); ties by id. */
	private static List<Video> sorted(List<Video> list, boolean hot) {
		Comparator<Video> c = hot ? Comparator.comparingInt((Video v) -> v.pop).reversed()
				: Comparator.comparing((Video v) -> v.added).reversed();
		List<Video> out = new ArrayList<>(list);
		out.sort(c.thenComparing(v -> v.id));
		return out;
	}

	private static boolean matches(String wanted, List<String> labels) {
		return wanted == null || wanted.isEmpty() || wanted.equals(ALL) || labels.contains(wanted);
	}

	private Object page(List<Video> found, Map<String, String> q) {
		int pageNo = Math.max(1, number(q.get("pageNo"), 1));
		int pageSize = number(q.get("pageSize"), 30);
		if (pageSize < 1) pageSize = 30;
		int from = (int) Math.min(found.size(), (long) (pageNo - 1) * pageSize);
		List<Object> shows = found.subList(from, Math.min(found.size(), from + pageSize)).stream()
				.map(this::show).collect(Collectors.toList());
		return map("totalCount", found.size(), "pageNo", pageNo, "pageSize", pageSize, "shows", shows);
	}

	private Map<String, Object> show(Video v) {
		return map("id", v.id, "name", v.name, "scov", v.scov(), "img", v.img(), "qxd", v.qxd);
	}

	private static Object rdate(Video v) {
		LocalDate d = LocalDate.parse(v.rdate);
		return map("year", d.getYear(), "month", d.getMonthValue(), "day", d.getDayOfMonth());
	}

	private static String pageUrl(Video v, String site, int n) {
		return BASE + "/page/" + v.id + "/" + site + "/" + n;
	}

	private static String streamUrl(Video v, String site, int n, int quality) {
		return BASE + "/stream/" + v.id + "/" + site + "/" + n + "_" + (quality + 2) + ".mp4";
	}

	/** /stream/<id>/<site>/<n>_<qxd>.mp4 names an episode of the catalogue. */
	private boolean streamExists(String[] p) {
		Video v = find(p[2]);
		String[] file = p[4].split("[_.]");
		return v != null && file.length == 3 && file[2].equals("mp4")
				&& number(file[0], 0) >= 1 && number(file[0], 0) <= v.sites.getOrDefault(p[3], 0)
				&& number(file[1], 0) >= 2 && number(file[1], 0) <= 2 + QXD.indexOf(v.qxd);
	}

	private JsonNode channel(String id) {
		for (JsonNode group : data.get("live")) {
			for (JsonNode c : group) {
				if (c.get("id").asText().equals(id)) return c;
			}
		}
		return null;
	}

	private static int number(String s, int dflt) {
		try {
			return s == null ? dflt : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	private static Map<String, String> form(String raw) {
		Map<String, String> out = new LinkedHashMap<>();
		if (raw == null) return out;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), val = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(val, StandardCharsets.UTF_8));
			} catch (IllegalArgumentException e) {
				out.put(k, val);
			}
		}
		return out;
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private void sendJson(HttpExchange ex, int code, Object body) throws IOException {
		send(ex, code, "application/json; charset=utf-8", json.writeValueAsBytes(body));
	}

	private static void sendText(HttpExchange ex, int code, String type, String text) throws IOException {
		send(ex, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** A 160x120 PNG of one colour, the colour taken from the file name. */
	static byte[] png(String name) throws IOException {
		int w = 160, h = 120, hash = name.hashCode();
		byte r = (byte) (64 + (hash & 0x7F)), g = (byte) (64 + ((hash >> 8) & 0x7F)), b = (byte) (64 + ((hash >> 16) & 0x7F));
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			byte[] row = new byte[1 + w * 3];
			for (int x = 0; x < w; x++) {
				row[1 + x * 3] = r; row[2 + x * 3] = g; row[3 + x * 3] = b;
			}
			for (int y = 0; y < h; y++) z.write(row);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		chunk(out, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		int n = body.length;
		out.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
		out.write(t);
		out.write(body);
		long c = crc.getValue();
		out.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
	}

	static final String PLAY_HTML = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>play</title>\n"
			+ "<script>\nfunction play() {\n"
			+ "  if (!window.myvst) return;\n"
			+ "  var link = myvst.getPlayURL();\n"
			+ "  myvst.log('play.html: ' + link);\n"
			+ "  if (link) myvst.playFinalUri(link);\n"
			+ "}\n</script></head>\n<body onload=\"play()\"></body></html>\n";

	static final String DECLARE_HTML = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>免责声明</title></head>\n"
			+ "<body><h3>免责声明</h3>\n"
			+ "<p>本软件所列视频均来自互联网公开网站，本软件仅提供索引与播放服务，不存储任何视频内容。</p>\n"
			+ "<p>视频内容的版权归原网站及权利人所有。如有侵权，请联系我们，我们将及时处理。</p>\n"
			+ "</body></html>\n";
}
