// Stands in for the food portal's web server (mobile.php API, uploaded files) and its mail server.
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

public class StubServer {
	/** The loopback address it listens on; stubs/hosts points the app's hosts at it. */
	static final String IP = System.getProperty("stub.ip", "127.0.0.1");

	/** An API action: gets the request, returns the body (JSON text). */
	public interface Act {
		String handle(Req q) throws Exception;
	}

	/** One request: text fields (query and body) and uploaded files (field → path relative to the store). */
	public static class Req {
		public final Map<String, String> p = new HashMap<String, String>();
		public final Map<String, String> files = new HashMap<String, String>();

		public String get(String k) {
			return p.get(k);
		}
		public String get(String k, String def) {
			String v = p.get(k);
			return v == null ? def : v;
		}
		public int getInt(String k, int def) {
			try {
				return Integer.parseInt(p.get(k).trim());
			} catch (Exception e) {
				return def;
			}
		}
		public double getDouble(String k, double def) {
			try {
				return Double.parseDouble(p.get(k).trim());
			} catch (Exception e) {
				return def;
			}
		}
		public String file(String field) {
			return files.get(field);
		}
		public int page() {
			return Math.max(1, getInt("page", 1));
		}
		public int pagesize(int def) {
			int n = getInt("pagesize", def);
			return n > 0 ? n : def;
		}
		/** Row offset of the requested page: (page-1)*pagesize. */
		public int offset(int defPagesize) {
			return (page() - 1) * pagesize(defPagesize);
		}
	}

	private static final AtomicInteger starts = new AtomicInteger();
	private final Map<String, Act> acts = new HashMap<String, Act>();
	private final Path store;
	private final Connection db;
	private final GreenMail greenMail;
	private final HttpServer http;
	private final HttpsServer https;
	private final ExecutorService pool;
	private volatile CountDownLatch gate;
	private volatile boolean gateTimedOut;

	private StubServer() throws Exception {
		http = HttpServer.create(new InetSocketAddress(IP, 80), 0);
		greenMail = new GreenMail(new ServerSetup(25, IP, "smtp"));
		greenMail.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		greenMail.start();
		store = Files.createTempDirectory("stubserver");
		db = DriverManager.getConnection("jdbc:h2:mem:stub" + starts.incrementAndGet() + "_" + System.nanoTime() + ";DATABASE_TO_LOWER=TRUE", "sa", "");
		Statement st = db.createStatement();
		st.execute("create alias juli for 'stubserver.StubServer.juli'");
		st.execute("create alias distance for 'stubserver.StubServer.distance'");
		String seed = new File(System.getProperty("user.dir"), "stubs/server/seed.sql").getAbsolutePath();
		st.execute("runscript from '" + seed.replace("'", "''") + "' charset 'UTF-8'");
		st.close();
		seedImages();
		// each area's acts
		BaseActs.register(this);
		ShopActs.register(this);
		ShopInfoActs.register(this);
		ContribActs.register(this);
		DishActs.register(this);
		CouponActs.register(this);
		MemberActs.register(this);
		MemberListActs.register(this);

		pool = Executors.newFixedThreadPool(4);
		http.createContext("/", this::serve);
		http.setExecutor(pool);
		http.start();
		// the same answers over TLS on :443, with the certificate in stubs/server/stub.p12 (tests trust it)
		https = HttpsServer.create(new InetSocketAddress(IP, 443), 0);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		char[] pass = "stubpass".toCharArray();
		try (InputStream in = new FileInputStream(new File(System.getProperty("user.dir"), "stubs/server/stub.p12"))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, pass);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", this::serve);
		https.setExecutor(pool);
		https.start();
	}

	public static StubServer start() throws Exception {
		return new StubServer();
	}

	public void stop() throws Exception {
		http.stop(0);
		https.stop(0);
		pool.shutdownNow();
		greenMail.stop();
		db.close();
		Files.walk(store).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
	}

	public static void main(String[] args) throws Exception {
		final StubServer s = start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				s.stop();
			} catch (Exception e) {
			}
		}));
		System.out.println("stand-in server on http://" + IP + ":80, https://" + IP + ":443 and smtp " + IP + ":25");
		Thread.currentThread().join();
	}

	/** Holds every API answer until open(), or for two seconds at most. */
	public void hold() {
		gateTimedOut = false;
		gate = new CountDownLatch(1);
	}
	/** Lets held answers go; false if one waited out the two seconds (its caller blocked the thread that would open). */
	public boolean open() {
		gate.countDown();
		gate = null;
		return !gateTimedOut;
	}

	public void act(String name, Act a) {
		acts.put(name, a);
	}
	public Connection db() {
		return db;
	}
	public GreenMail greenMail() {
		return greenMail;
	}
	/** Root of the uploads store: a path like "uploads/201401/x.jpg" is served as /uploads/201401/x.jpg. */
	public Path store() {
		return store;
	}
	public File file(String relPath) {
		return store.resolve(relPath).toFile();
	}

	// ---- SQL helpers (values as ? parameters) ----

	private PreparedStatement prepare(String sql, Object[] args, boolean keys) throws Exception {
		PreparedStatement ps = keys ? db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : db.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
		return ps;
	}

	/** All rows as objects keyed by column label; SQL null becomes "". */
	public synchronized JSONArray rows(String sql, Object... args) throws Exception {
		PreparedStatement ps = prepare(sql, args, false);
		try {
			return toJson(ps.executeQuery());
		} finally {
			ps.close();
		}
	}
	/** The first row, or null. */
	public JSONObject row(String sql, Object... args) throws Exception {
		JSONArray a = rows(sql, args);
		return a.length() > 0 ? a.getJSONObject(0) : null;
	}
	/** The first column of the first row as text, or null. */
	public String one(String sql, Object... args) throws Exception {
		JSONObject r = row(sql, args);
		return r == null ? null : r.getString(r.keys().next());
	}
	/** insert/update/delete; returns the update count. */
	public synchronized int exec(String sql, Object... args) throws Exception {
		PreparedStatement ps = prepare(sql, args, false);
		try {
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
	/** insert; returns the generated key. */
	public synchronized int insert(String sql, Object... args) throws Exception {
		PreparedStatement ps = prepare(sql, args, true);
		try {
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			return rs.next() ? rs.getInt(1) : 0;
		} finally {
			ps.close();
		}
	}

	public static JSONArray toJson(ResultSet rs) throws Exception {
		ResultSetMetaData md = rs.getMetaData();
		JSONArray a = new JSONArray();
		while (rs.next()) {
			JSONObject o = new JSONObject();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				Object v = rs.getObject(i);
				o.put(md.getColumnLabel(i), v == null ? "" : v instanceof Number || v instanceof Boolean ? v : v.toString());
			}
			a.put(o);
		}
		rs.close();
		return a;
	}

	// ---- answers and values ----

	/** {"Status":status,"Info":info}; add more keys with put(). */
	public static JSONObject status(String status, String info) throws Exception {
		return new JSONObject().put("Status", status).put("Info", info);
	}
	public static JSONObject ok(String info) throws Exception {
		return status("Ok", info);
	}
	public static JSONObject error(String info) throws Exception {
		return status("Error", info);
	}
	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** Metres between two points; also the SQL function distance(lat1,lng1,lat2,lng2). */
	public static double distance(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.toRadians(lat1), b = Math.toRadians(lat2);
		double h = Math.pow(Math.sin((b - a) / 2), 2) + Math.cos(a) * Math.cos(b) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
	/** Distance as text, "350m" or "1.2km", "" for a shop (lat1,lng1) with no position; also the SQL function juli(lat1,lng1,lat2,lng2). */
	public static String juli(double lat1, double lng1, double lat2, double lng2) {
		if (lat1 == 0 && lng1 == 0) return "";
		double m = distance(lat1, lng1, lat2, lng2);
		return m < 1000 ? Math.round(m) + "m" : String.format("%.1fkm", m / 1000);
	}

	// ---- HTTP ----

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/app/") && path.endsWith("mobile.php")) {
				CountDownLatch g = gate;
				if (g != null && !g.await(2, TimeUnit.SECONDS)) gateTimedOut = true;
				Req q = new Req();
				parseQuery(ex.getRequestURI().getRawQuery(), q.p);
				byte[] body = ex.getRequestBody().readAllBytes();
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				if (type != null && type.startsWith("multipart/form-data")) parseMultipart(body, type, q);
				else if (body.length > 0) parseQuery(new String(body, StandardCharsets.UTF_8), q.p);
				Act a = acts.get(q.get("act"));
				if (a == null) send(ex, 404, "text/plain", "unknown act".getBytes());
				else if (q.p.containsKey("pass") && !(ex instanceof HttpsExchange))
					send(ex, 200, "application/json; charset=utf-8", error("passwords only over https").toString().getBytes(StandardCharsets.UTF_8));
				else send(ex, 200, "application/json; charset=utf-8", a.handle(q).getBytes(StandardCharsets.UTF_8));
			} else {
				Path f = store.resolve(path.substring(1)).normalize();
				if (f.startsWith(store) && Files.isRegularFile(f)) {
					String type = URLConnection.guessContentTypeFromName(f.toString());
					send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f));
				} else send(ex, 404, "text/plain", "not found".getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	private static void parseQuery(String s, Map<String, String> into) {
		if (s == null) return;
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	/** Text parts go to q.p (UTF-8); file parts are saved as uploads/yyyyMM/<random>.<ext> and go to q.files. */
	private void parseMultipart(byte[] body, String type, Req q) throws IOException {
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (!m.find()) return;
		byte[] delim = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1), 0);
		if (pos < 0) return;
		pos += delim.length - 2;
		while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
			int hs = pos + 2; // after CRLF
			int he = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), hs);
			int end = indexOf(body, delim, he + 4);
			if (he < 0 || end < 0) return;
			String headers = new String(body, hs, he - hs, StandardCharsets.UTF_8);
			Matcher n = NAME.matcher(headers), fn = FILENAME.matcher(headers);
			if (n.find()) {
				if (fn.find()) {
					String name = fn.group(1), ext = name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "jpg";
					String rel = "uploads/" + new SimpleDateFormat("yyyyMM").format(new Date()) + "/" + UUID.randomUUID().toString().replace("-", "").substring(0, 16) + "." + ext;
					File f = file(rel);
					f.getParentFile().mkdirs();
					Files.write(f.toPath(), Arrays.copyOfRange(body, he + 4, end));
					q.files.put(n.group(1), rel);
				} else q.p.put(n.group(1), new String(body, he + 4, end - he - 4, StandardCharsets.UTF_8));
			}
			pos = end + delim.length;
		}
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}

	/** A small solid-colour image at every image path the seed names, so downloads succeed. */
	private void seedImages() throws Exception {
		JSONArray a = rows("select thumb as p from sc_shops union select thumb from sc_shop_dishes union select filename from sc_pictures"
				+ " union select thumb from sc_coupon union select picture from sc_coupon union select face from sc_members");
		for (int i = 0; i < a.length(); i++) {
			String p = a.getJSONObject(i).getString("p");
			if (p.isEmpty()) continue;
			BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
			Color c = new Color(p.hashCode() & 0xffffff);
			for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) img.setRGB(x, y, c.getRGB());
			File f = file(p);
			f.getParentFile().mkdirs();
			ImageIO.write(img, p.endsWith(".png") ? "png" : "jpg", f);
		}
	}
}
