/*
 * Stand-in for the app's content server (the real one can't be had; see the README's section "Stand-ins (stubs/)").
 * It serves the calls the app makes under /tess over HTTPS, from the museum content in
 * stubs/tess/content.json and the certificate in stubs/tess/tess.jks. Registered devices, tokens,
 * visitor positions and uploads are kept in memory for the life of the process. Every answer is
 * computed from that data, the request and this state.
 */
package tess;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class TessServer {
	public static final String KEYSTORE_PASSWORD = "tess-stand-in";
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final SecureRandom RANDOM = new SecureRandom();

	private static String sharedUrl;
	private static int port;
	private static String newestVersion, mandatoryVersion;
	/** table name -> rows; each row holds the app's columns (the first one is its key) plus "changed" and, once gone, "deleted" */
	private static final Map<String, List<ObjectNode>> tables = new LinkedHashMap<String, List<ObjectNode>>();
	/** user -> pass */
	private static final Map<String, String> devices = new HashMap<String, String>();
	/** token -> user */
	private static final Map<String, String> tokens = new HashMap<String, String>();
	/** token -> last recorded position */
	private static final Map<String, ObjectNode> positions = new HashMap<String, ObjectNode>();
	private static final List<Upload> uploads = new ArrayList<Upload>();

	/** One thing the app sent: a feedback, reply, treasure, survey (submitdata) or photo. */
	public static final class Upload {
		public final String sign, token;
		/** the request's parameters, data and t included */
		public final Map<String, String> params;
		/** the photo's bytes (submitphoto), else null */
		public final byte[] body;

		Upload(String sign, String token, Map<String, String> params, byte[] body) {
			this.sign = sign;
			this.token = token;
			this.params = params;
			this.body = body;
		}
	}

	private TessServer() {
	}

	/**
	 * Starts the server once (per class loader) on a free 127.0.0.1 port and sets tess.server and
	 * the trust-store settings that make it trusted. Returns its base URL.
	 */
	public static synchronized String startShared() {
		if (sharedUrl == null) {
			File dir = dir();
			start(0);
			sharedUrl = "https://127.0.0.1:" + port;
			System.setProperty("tess.server", sharedUrl);
			System.setProperty("javax.net.ssl.trustStore", new File(dir, "tess.jks").getAbsolutePath());
			System.setProperty("javax.net.ssl.trustStorePassword", KEYSTORE_PASSWORD);
			System.setProperty("javax.net.ssl.trustStoreType", "JKS");
		}
		return sharedUrl;
	}

	/** Starts the server on the given port (default 8443) and blocks. */
	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
		System.out.println("tess stand-in at https://127.0.0.1:" + port + " (trust store "
				+ new File(dir(), "tess.jks").getAbsolutePath() + ", password " + KEYSTORE_PASSWORD + ")");
		Thread.currentThread().join();
	}

	/** The versions that getupdate/getdeleted report (for a mandatory or optional update). */
	public static synchronized void setVersions(String newest, String mandatory) {
		newestVersion = newest;
		mandatoryVersion = mandatory;
	}

	/** Forgets every registered device and token, so logins and ips.php calls are refused. */
	public static synchronized void forgetDevices() {
		devices.clear();
		tokens.clear();
		positions.clear();
	}

	/** Marks the row whose key (first column) is key as changed now; false when there is none. */
	public static synchronized boolean markChanged(String table, String key) {
		ObjectNode row = row(table, key);
		if (row != null)
			row.put("changed", now());
		return row != null;
	}

	/** Marks the row whose key (first column) is key as deleted now; false when there is none. */
	public static synchronized boolean markDeleted(String table, String key) {
		ObjectNode row = row(table, key);
		if (row != null)
			row.put("deleted", now());
		return row != null;
	}

	/** What arrived with the given sign (submitfeedback, submitreply, submittreasure, submitdata, submitphoto), oldest first. */
	public static synchronized List<Upload> uploads(String sign) {
		List<Upload> list = new ArrayList<Upload>();
		for (Upload u : uploads)
			if (u.sign.equals(sign))
				list.add(u);
		return list;
	}

	private static File dir() {
		return new File(System.getProperty("tess.dir", "stubs/tess")).getAbsoluteFile();
	}

	private static synchronized void start(int wanted) {
		try {
			File dir = dir();
			JsonNode content = JSON.readTree(new File(dir, "content.json"));
			newestVersion = content.get("newestversion").asText();
			mandatoryVersion = content.get("mandatoryversion").asText();
			for (Map.Entry<String, JsonNode> e : content.get("tables").properties()) {
				List<ObjectNode> rows = new ArrayList<ObjectNode>();
				for (JsonNode row : e.getValue())
					rows.add((ObjectNode) row);
				tables.put(e.getKey(), rows);
			}

			KeyStore ks = KeyStore.getInstance("JKS");
			InputStream in = new FileInputStream(new File(dir, "tess.jks"));
			ks.load(in, KEYSTORE_PASSWORD.toCharArray());
			in.close();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
			// the first TLS provider: under Robolectric that is Conscrypt, ahead of a SunJSSE that can't start then
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);

			HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wanted), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.createContext("/tess/", TessServer::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "tess");
				t.setDaemon(true);
				return t;
			}));
			// started from a daemon thread, so its dispatcher thread is one too and doesn't keep a test JVM alive
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			port = server.getAddress().getPort();
		} catch (Exception e) {
			throw new IllegalStateException("tess stand-in did not start", e);
		}
	}

	private static void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (path.equals("/tess/api/register.php"))
				register(ex);
			else if (path.equals("/tess/api/login-ips.php"))
				login(ex, q);
			else if (path.equals("/tess/api/ips.php"))
				ips(ex, q);
			else if (path.startsWith("/tess/upload/"))
				dialerFile(ex, URLDecoder.decode(path.substring("/tess/upload/".length()), "UTF-8"));
			else
				send(ex, 404, "text/plain", "no such call".getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private static void register(HttpExchange ex) throws IOException {
		ObjectNode answer = JSON.createObjectNode();
		synchronized (TessServer.class) {
			String user = "visitor" + hex(4);
			String pass = hex(8);
			devices.put(user, pass);
			answer.put("status", 0).put("user", user).put("pass", pass);
		}
		sendJson(ex, 200, answer);
	}

	private static void login(HttpExchange ex, Map<String, String> q) throws IOException {
		ObjectNode answer = JSON.createObjectNode();
		synchronized (TessServer.class) {
			String user = q.get("user"), pass = q.get("pass");
			if (user != null && pass != null && pass.equals(devices.get(user))) {
				String token = hex(16);
				tokens.put(token, user);
				answer.put("status", 0).put("token", token);
			} else
				answer.put("status", 1).put("error", "unknown user or wrong password");
		}
		sendJson(ex, 200, answer);
	}

	private static void ips(HttpExchange ex, Map<String, String> q) throws IOException {
		String token = q.get("token");
		boolean known;
		synchronized (TessServer.class) {
			known = token != null && tokens.containsKey(token);
		}
		if (!known) {
			sendJson(ex, 403, JSON.createObjectNode().put("status", 2).put("error", "invalid token"));
			return;
		}
		if (q.containsKey("getupdate"))
			sendJson(ex, 200, changes(ex, q, false));
		else if (q.containsKey("getdeleted"))
			sendJson(ex, 200, changes(ex, q, true));
		else if (q.containsKey("getimagefile"))
			image(ex, q.get("getimagefile"), false);
		else if (q.containsKey("getimageth"))
			image(ex, q.get("getimageth").replaceFirst("s$", ""), true);
		else if (q.containsKey("getfile"))
			file(ex, q.get("getfile"));
		else if (q.containsKey("getpos"))
			sendJson(ex, 200, position(token));
		else if (q.containsKey("setpos"))
			sendJson(ex, 200, setPosition(token, q));
		else if (q.containsKey("submitphoto") && ex.getRequestMethod().equals("POST"))
			sendJson(ex, 200, photo(ex, token, q));
		else if (q.containsKey("submitfeedback") || q.containsKey("submitreply") || q.containsKey("submittreasure")
				|| q.containsKey("submitdata"))
			sendJson(ex, 200, submit(token, q));
		else
			sendJson(ex, 400, JSON.createObjectNode().put("status", 3).put("error", "unknown call"));
	}

	/** getupdate / getdeleted: the rows changed (or deleted) at or after the given timestamp. */
	private static synchronized ObjectNode changes(HttpExchange ex, Map<String, String> q, boolean deleted) {
		long since = number(q.get("timestamp"));
		long now = now();
		ObjectNode answer = JSON.createObjectNode();
		int count = 0, total = 0;
		for (Map.Entry<String, List<ObjectNode>> e : tables.entrySet()) {
			ArrayNode list = answer.putArray(e.getKey());
			for (ObjectNode row : e.getValue()) {
				boolean gone = row.has("deleted");
				if (!gone)
					total++;
				if (gone == deleted && row.get(deleted ? "deleted" : "changed").asLong() >= since) {
					list.add(columns(ex, row));
					count++;
				}
			}
		}
		InetAddress from = ex.getRemoteAddress().getAddress();
		answer.put("newestversion", newestVersion);
		answer.put("mandatoryversion", mandatoryVersion);
		answer.put("count", count);
		// on site: the request comes from the museum's own network (here: loopback or a private address)
		answer.put("onsite", from.isLoopbackAddress() || from.isSiteLocalAddress());
		answer.put("timestamp", now);
		answer.put("total_count", total);
		return answer;
	}

	/** The row as the app reads it; a server row with no hostname names this server itself. */
	private static ObjectNode columns(HttpExchange ex, ObjectNode row) {
		ObjectNode out = row.deepCopy();
		out.remove("changed");
		out.remove("deleted");
		if (out.has("hostname") && out.get("hostname").asText().isEmpty()) {
			String host = ex.getRequestHeaders().getFirst("Host");
			out.put("hostname", host != null ? host : "127.0.0.1:" + port);
			out.put("port", String.valueOf(port));
		}
		return out;
	}

	/**
	 * getimagefile / getimageth: a plain image for an image id that some row names; an AR tag
	 * picture (ar.tagimageid*) carries a pattern, as the pictures that AR recognition looks for do.
	 */
	private static void image(HttpExchange ex, String id, boolean thumb) throws IOException {
		int w = 0, h = 0;
		boolean tag = false;
		synchronized (TessServer.class) {
			for (Map.Entry<String, List<ObjectNode>> e : tables.entrySet())
				for (ObjectNode row : e.getValue()) {
					if (row.has("deleted"))
						continue;
					for (Map.Entry<String, JsonNode> f : row.properties()) {
						if (!f.getKey().contains("imageid") || !f.getValue().asText().equals(id))
							continue;
						tag |= f.getKey().startsWith("tagimageid");
						if (f.getKey().equals("map_imageid") && e.getKey().equals("map")) {
							w = row.get("width").asInt(1000);
							h = row.get("height").asInt(800);
						} else if (f.getKey().equals("imageid_equirect")) {
							w = 1024;
							h = 512;
						} else if (w == 0) {
							w = 320;
							h = 240;
						}
					}
				}
		}
		if (w == 0) {
			send(ex, 404, "text/plain", ("no image " + id).getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, "image/png", tag ? pattern(id, thumb ? w / 4 : w, thumb ? h / 4 : h)
				: png(id, thumb ? w / 4 : w, thumb ? h / 4 : h));
	}

	/** getfile: the file row's content, a picture or a sound by its file_type. */
	private static void file(HttpExchange ex, String id) throws IOException {
		String type = null;
		synchronized (TessServer.class) {
			for (ObjectNode row : tables.get("file"))
				if (!row.has("deleted") && row.get("fileid").asText().equals(id))
					type = row.get("file_type").asText();
		}
		if ("image".equals(type))
			send(ex, 200, "image/png", png("file" + id, 320, 240));
		else if ("audio".equals(type))
			send(ex, 200, "audio/wav", wav("file" + id));
		else
			send(ex, 404, "text/plain", ("no file " + id).getBytes(StandardCharsets.UTF_8));
	}

	/** /tess/upload/<file_path>: a dialer recording. */
	private static void dialerFile(HttpExchange ex, String path) throws IOException {
		boolean known = false;
		synchronized (TessServer.class) {
			for (ObjectNode row : tables.get("dialer"))
				known |= !row.has("deleted") && row.get("file_path").asText().equals(path);
		}
		if (known)
			send(ex, 200, "audio/wav", wav(path));
		else
			send(ex, 404, "text/plain", ("no file " + path).getBytes(StandardCharsets.UTF_8));
	}

	private static synchronized ObjectNode position(String token) {
		ObjectNode pos = positions.get(token);
		if (pos == null)
			pos = JSON.createObjectNode().put("placeid", "").put("mapid", "").put("i", "").put("x", 0).put("y", 0).put("r", 0);
		return pos.deepCopy();
	}

	/**
	 * The stand-in-only call setpos&placeid=..[&mapid=..&i=..&x=..&y=..&r=..] records where getpos
	 * places this token's visitor (the real server learns it from the museum's Wi-Fi location
	 * system). Whatever is left out comes from the place's row; placeid "" forgets the position.
	 */
	private static synchronized ObjectNode setPosition(String token, Map<String, String> q) {
		String placeid = q.containsKey("placeid") ? q.get("placeid") : "";
		if (placeid.isEmpty()) {
			positions.remove(token);
			return position(token).put("status", 0);
		}
		ObjectNode place = row("place", placeid);
		if (place == null || place.has("deleted"))
			return JSON.createObjectNode().put("status", 3).put("error", "no place " + placeid);
		ObjectNode pos = JSON.createObjectNode().put("placeid", placeid);
		pos.put("mapid", q.containsKey("mapid") ? q.get("mapid") : place.get("mapid").asText());
		pos.put("i", q.containsKey("i") ? q.get("i") : "");
		for (String k : new String[] { "x", "y", "r" })
			pos.put(k, (int) (q.containsKey(k) ? number(q.get(k)) : number(place.get(k).asText())));
		positions.put(token, pos);
		return position(token).put("status", 0);
	}

	/** submitfeedback / submitreply / submittreasure / submitdata&t=..: data is a JSON text (treasure may have none). */
	private static synchronized ObjectNode submit(String token, Map<String, String> q) {
		String sign = q.containsKey("submitfeedback") ? "submitfeedback" : q.containsKey("submitreply") ? "submitreply"
				: q.containsKey("submittreasure") ? "submittreasure" : "submitdata";
		String data = q.get("data");
		try {
			if (data != null) {
				// a feedback names its place and text, a reply its question (URLSet's shapes)
				String[] need = sign.equals("submitfeedback") ? new String[] { "placeid", "message" }
						: sign.equals("submitreply") ? new String[] { "questionid", "reply" } : new String[0];
				for (JsonNode item : JSON.readTree(data))
					for (String key : need)
						if (!item.has(key))
							throw new IOException("an item without " + key);
			} else if (!sign.equals("submittreasure"))
				throw new IOException("no data");
			if (sign.equals("submitdata") && (q.get("t") == null || q.get("t").isEmpty()))
				throw new IOException("no t");
		} catch (IOException e) {
			return JSON.createObjectNode().put("status", 3).put("error", "bad data: " + e.getMessage());
		}
		uploads.add(new Upload(sign, token, Collections.unmodifiableMap(q), null));
		return JSON.createObjectNode().put("status", 0);
	}

	/** POST ips.php?submitphoto&created=..&placeid=..&token=.. with the picture as the body. */
	private static ObjectNode photo(HttpExchange ex, String token, Map<String, String> q) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		if (body.length == 0 || q.get("placeid") == null || q.get("created") == null)
			return JSON.createObjectNode().put("status", 3).put("error", "no photo, placeid or created");
		synchronized (TessServer.class) {
			uploads.add(new Upload("submitphoto", token, Collections.unmodifiableMap(q), body));
		}
		return JSON.createObjectNode().put("status", 0);
	}

	private static ObjectNode row(String table, String key) {
		List<ObjectNode> rows = tables.get(table);
		if (rows != null)
			for (ObjectNode row : rows)
				if (row.elements().next().asText().equals(key))
					return row;
		return null;
	}

	/** 8 x 6 blocks, each light or dark as the id's own random sequence says. */
	private static byte[] pattern(String id, int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
		java.util.Random blocks = new java.util.Random(id.hashCode() * 0x9E3779B97F4A7C15L);
		int[] grey = new int[48];
		for (int i = 0; i < grey.length; i++)
			grey[i] = blocks.nextBoolean() ? 0xe0e0e0 : 0x202020;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				img.setRGB(x, y, grey[y * 6 / img.getHeight() * 8 + x * 8 / img.getWidth()]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** A solid picture whose colour follows the id, so different ids look different. */
	private static byte[] png(String id, int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((id.hashCode() & 0xffff) / 65536f, 0.5f, 0.85f);
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Half a second of a tone whose pitch follows the name: 8 kHz, 8-bit mono PCM WAV. */
	private static byte[] wav(String name) {
		int rate = 8000, n = rate / 2;
		double hz = 300 + (name.hashCode() & 0x1ff);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeAscii(out, "RIFF");
		writeInt(out, 36 + n, 4);
		writeAscii(out, "WAVEfmt ");
		writeInt(out, 16, 4);
		writeInt(out, 1, 2); // PCM
		writeInt(out, 1, 2); // mono
		writeInt(out, rate, 4);
		writeInt(out, rate, 4); // bytes per second
		writeInt(out, 1, 2); // block align
		writeInt(out, 8, 2); // bits per sample
		writeAscii(out, "data");
		writeInt(out, n, 4);
		for (int i = 0; i < n; i++)
			out.write(128 + (int) (60 * Math.sin(2 * Math.PI * hz * i / rate)));
		return out.toByteArray();
	}

	private static void writeAscii(ByteArrayOutputStream out, String s) {
		out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
	}

	private static void writeInt(ByteArrayOutputStream out, int v, int bytes) {
		for (int i = 0; i < bytes; i++)
			out.write(v >>> (8 * i));
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw != null)
			for (String part : raw.split("&")) {
				if (part.isEmpty())
					continue;
				int eq = part.indexOf('=');
				q.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
			}
		return q;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static long number(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static String hex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	private static void sendJson(HttpExchange ex, int status, ObjectNode answer) throws IOException {
		send(ex, status, "application/json; charset=utf-8", JSON.writeValueAsBytes(answer));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
	}
}
