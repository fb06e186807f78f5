/*
 * Stand-in for ankiweb.net's shared-deck pages and license.example's bind/unbind, for runs and
 * tests on this machine, where neither server can be reached. One JDK-only file, started with
 *   java stubs/server/standin/StandInServer.java <folder of .apkg files> [port]
 * or in-process through the constructor, start(), getPort() and stop(). It listens on localhost
 * and serves:
 *   GET  /shared/decks/chinese, /shared/decks/english  a page holding one JSON array [[...]] with a
 *        row per .apkg file in the folder: id, name (base name), rate (file size in bytes), 0, 0,
 *        size text
 *   GET  /shared/info/<id>           the deck's page: <small>size</small> and the hidden field k
 *   POST /shared/downloadDeck/<id>   k=<key>: 302 to http://localhost:<port>/file/<name> when the
 *        key is that deck's, else 403
 *   GET  /file/<name>                the bytes of that .apkg file in the folder, else 404
 *   POST /app/anki/bind, /app/anki/unbind  always 403 (the licence is never granted)
 * Everything else is 404. The folder is read on each request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StandInServer {
	private final File folder;
	private final int requestedPort;
	private final SecureRandom random = new SecureRandom();
	// Deck ids and download keys by file name, made the first time a file is seen, so they stay the
	// same for the whole run.
	private final Map<String, Integer> ids = new HashMap<>();
	private final Map<String, String> keys = new HashMap<>();
	private HttpServer server;

	public StandInServer(File folder, int port) {
		this.folder = folder;
		this.requestedPort = port;
	}

	public void start() throws IOException {
		decks();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: java StandInServer.java <folder of .apkg files> [port]");
			System.exit(2);
		}
		StandInServer s = new StandInServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		s.start();
		System.out.println(s.getPort());
	}

	/** The .apkg files in the folder, sorted by name, each given an id and key when first seen. */
	private synchronized List<File> decks() {
		File[] files = folder.listFiles();
		List<File> list = new ArrayList<>();
		if (files == null) {
			return list;
		}
		Arrays.sort(files);
		for (File f : files) {
			if (f.isFile() && f.getName().endsWith(".apkg")) {
				list.add(f);
				if (!ids.containsKey(f.getName())) {
					ids.put(f.getName(), ids.size() + 1);
					byte[] b = new byte[16];
					random.nextBytes(b);
					StringBuilder key = new StringBuilder();
					for (byte x : b) {
						key.append(String.format("%02x", x));
					}
					keys.put(f.getName(), key.toString());
				}
			}
		}
		return list;
	}

	private synchronized File deck(String id) {
		for (File f : decks()) {
			if (String.valueOf(ids.get(f.getName())).equals(id)) {
				return f;
			}
		}
		return null;
	}

	private synchronized String key(File f) {
		return keys.get(f.getName());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			boolean get = method.equals("GET");
			boolean post = method.equals("POST");
			if (get && (path.equals("/shared/decks/chinese") || path.equals("/shared/decks/english"))) {
				send(ex, 200, "text/html; charset=utf-8", listPage().getBytes(StandardCharsets.UTF_8));
			}
			else if (get && path.startsWith("/shared/info/")) {
				File f = deck(path.substring("/shared/info/".length()));
				if (f == null) {
					send(ex, 404, null, null);
				}
				else {
					send(ex, 200, "text/html; charset=utf-8", infoPage(f).getBytes(StandardCharsets.UTF_8));
				}
			}
			else if (post && path.startsWith("/shared/downloadDeck/")) {
				File f = deck(path.substring("/shared/downloadDeck/".length()));
				String k = form(new String(body, StandardCharsets.UTF_8)).get("k");
				if (f != null && key(f).equals(k)) {
					String name = URLEncoder.encode(f.getName(), StandardCharsets.UTF_8).replace("+", "%20");
					ex.getResponseHeaders().set("Location", "http://localhost:" + getPort() + "/file/" + name);
					send(ex, 302, null, null);
				}
				else {
					send(ex, 403, null, null);
				}
			}
			else if (get && path.startsWith("/file/")) {
				// Only a deck file listed in the folder itself is served, so no path leads out of it.
				String name = path.substring("/file/".length());
				File file = null;
				for (File f : decks()) {
					if (f.getName().equals(name)) {
						file = f;
					}
				}
				if (file == null) {
					send(ex, 404, null, null);
				}
				else {
					send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
				}
			}
			else if (post && (path.equals("/app/anki/bind") || path.equals("/app/anki/unbind"))) {
				send(ex, 403, null, null);
			}
			else {
				send(ex, 404, null, null);
			}
		}
		finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private synchronized String listPage() {
		StringBuilder rows = new StringBuilder("[");
		for (File f : decks()) {
			if (rows.length() > 1) {
				rows.append(",");
			}
			rows.append("[").append(ids.get(f.getName())).append(",").append(json(baseName(f))).append(",").append(f.length())
				.append(",0,0,").append(json(sizeText(f.length()))).append("]");
		}
		rows.append("]");
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Shared decks</title></head>\n"
			+ "<body>\n<script>var decks = " + rows + ";</script>\n</body></html>\n";
	}

	private synchronized String infoPage(File f) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + html(baseName(f)) + "</title></head>\n"
			+ "<body>\n<h1>" + html(baseName(f)) + "</h1>\n<p><small>" + sizeText(f.length()) + "</small></p>\n"
			+ "<form method=\"post\" action=\"/shared/downloadDeck/" + ids.get(f.getName()) + "\">\n"
			+ "<input type=\"hidden\" name=\"k\" value=\"" + keys.get(f.getName()) + "\">\n"
			+ "<input type=\"submit\" value=\"Download\">\n</form>\n</body></html>\n";
	}

	private static String baseName(File f) {
		String n = f.getName();
		return n.substring(0, n.length() - ".apkg".length());
	}

	private static String sizeText(long bytes) {
		if (bytes < 1024 * 1024) {
			return String.format(Locale.ROOT, "%.1fkB", bytes / 1024.0);
		}
		return String.format(Locale.ROOT, "%.1fMB", bytes / (1024.0 * 1024.0));
	}

	/** A JSON string; brackets and markup characters are escaped so a name cannot end the array. */
	private static String json(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\' || c == '[' || c == ']' || c == '<' || c == '>' || c == '&' || c < 0x20) {
				b.append(String.format("\\u%04x", (int) c));
			}
			else {
				b.append(c);
			}
		}
		return b.append("\"").toString();
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Map<String, String> form(String body) {
		Map<String, String> map = new HashMap<>();
		for (String pair : body.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}
}
