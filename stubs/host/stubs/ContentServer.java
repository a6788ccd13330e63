/*
 * Stand-in for the content server that the app talks to (Constants.getServerUrl()), which can't
 * be had here. It runs on the JDK's HTTP server on a loopback port and answers from the data files
 * in stubs/data, with only what the app calls.
 */
package stubs;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

public class ContentServer {
	private final HttpServer server;
	private final File data;
	private final AtomicInteger sessions = new AtomicInteger();
	/** Paths of the requests served, in order. */
	public final List<String> requests = new ArrayList<String>();

	public ContentServer(int port, File data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts on a free loopback port with the data in stubs/data. */
	public static ContentServer start() throws IOException {
		return new ContentServer(0, new File("stubs/data"));
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			synchronized (requests) {
				requests.add(ex.getRequestURI().toString());
			}
			String cookies = ex.getRequestHeaders().getFirst("Cookie");
			if (!path.equals("/login")) {
				String session = cookie(cookies, "session");
				ex.getResponseHeaders().add("Set-Cookie", "session=" + (session != null ? session : "s" + sessions.incrementAndGet()));
			}
			File tabs = new File(data, "tabs" + path + ".xml");
			if ("t".equals(q.get("full")) && tabs.isFile()) {
				tabXml(ex, tabs);
			} else if (path.equals("/smartlist_item/items.xml")) {
				send(ex, 200, "text/xml", smartList(q, base(ex)));
			} else if (path.equals("/builds.xml")) {
				send(ex, 200, "text/xml", builds(q.get("app")));
			} else if (path.startsWith("/wiki/")) {
				String text = lookup("articles.txt", path.substring(6));
				if (text == null)
					send(ex, 404, "text/html", page("Not found", "No article " + path.substring(6)));
				else
					send(ex, 200, "text/html", page(path.substring(6).replace('_', ' '), text));
			} else if (path.equals("/search")) {
				send(ex, 200, "text/html", search(q.get("q")));
			} else if (path.equals("/map/points.xml")) {
				send(ex, 200, "text/xml", points());
			} else if (path.equals("/notifications")) {
				send(ex, 200, "text/plain", read("notifications.txt").trim());
			} else if (path.startsWith("/js/") || path.startsWith("/photos/")) {
				File f = new File(data, path.substring(1));
				if (f.isFile())
					send(ex, 200, path.endsWith(".js") ? "text/javascript" : "image/png", Files.readAllBytes(f.toPath()));
				else
					send(ex, 404, "text/plain", "not found");
			} else if (path.equals("/upload") && ex.getRequestMethod().equals("POST")) {
				send(ex, 200, "text/html", upload(ex));
			} else if (path.equals("/login")) {
				ex.getResponseHeaders().add("Set-Cookie", "login=" + q.getOrDefault("user", "member"));
				send(ex, 200, "text/html", page("Login", "Logged in"));
			} else if (path.equals("/private")) {
				if (cookie(cookies, "login") == null)
					ex.getResponseHeaders().add("status", "401 Unauthorized");
				send(ex, 200, "text/html", page("Private", "Members only, " + cookie(cookies, "login")));
			} else {
				send(ex, 404, "text/plain", "not found");
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	private void tabXml(HttpExchange ex, File file) throws IOException {
		String body = read(file).replace("$SERVER$", base(ex));
		String etag = "\"" + Integer.toHexString(body.hashCode()) + "\"";
		ex.getResponseHeaders().add("ETag", etag);
		ex.getResponseHeaders().add("Last-Modified", httpDate(file.lastModified()));
		ex.getResponseHeaders().add("Expires", httpDate(System.currentTimeMillis() + 3600 * 1000L));
		if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
			ex.sendResponseHeaders(304, -1);
			ex.close();
		} else {
			send(ex, 200, "text/xml", body);
		}
	}

	private String smartList(Map<String, String> q, String base) throws IOException {
		String[] words = q.getOrDefault("query", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
		int limit = Integer.parseInt(q.getOrDefault("l", "20"));
		StringBuilder xml = new StringBuilder("<results>");
		int found = 0;
		for (String line : read("smartlist_" + Integer.parseInt(q.get("smid")) + ".txt").split("\n")) {
			String[] f = line.split("\t");
			if (f[0].equals("cache_type") || f[0].equals("version")) {
				xml.append(tag(f[0], f[1]));
			} else if (f.length >= 2 && found < limit && matches(f[0], words)) {
				found++;
				xml.append("<item>").append(tag("s", f[0])).append(tag("v", f[1]));
				if (f.length > 2)
					xml.append(tag("c", base + "/photos/" + f[2]));
				xml.append("</item>");
			}
		}
		xml.append(tag("valid_until", String.valueOf(System.currentTimeMillis() + 24 * 3600 * 1000L)));
		return xml.append(tag("num_results", String.valueOf(found))).append("</results>").toString();
	}

	/** Each query word starts some word of the label. */
	static boolean matches(String label, String[] words) {
		String[] labelWords = label.toLowerCase(Locale.ROOT).split("\\s+");
		for (String w : words) {
			boolean hit = w.isEmpty();
			for (String l : labelWords)
				hit |= l.startsWith(w);
			if (!hit)
				return false;
		}
		return true;
	}

	private String builds(String app) throws IOException {
		String[] newest = null;
		for (String line : read("builds.txt").split("\n")) {
			String[] f = line.split("\t");
			if (f.length == 4 && f[0].equals(app) && (newest == null || Float.parseFloat(f[1]) > Float.parseFloat(newest[1])))
				newest = f;
		}
		StringBuilder xml = new StringBuilder("<builds>");
		if (newest != null) {
			xml.append("<build>").append(tag("version", String.valueOf(Math.round(Float.parseFloat(newest[1]) * 100))))
					.append(tag("link", newest[2])).append(tag("update_note", newest[3])).append("</build>");
		}
		return xml.append("</builds>").toString();
	}

	private String search(String query) throws IOException {
		StringBuilder html = new StringBuilder();
		String[] words = String.valueOf(query).toLowerCase(Locale.ROOT).trim().split("\\s+");
		for (String line : read("articles.txt").split("\n")) {
			String title = line.split("\t")[0].replace('_', ' ');
			if (matches(title, words))
				html.append("<li><a href=\"/wiki/").append(line.split("\t")[0]).append("\">").append(escape(title)).append("</a></li>");
		}
		return page("Search: " + query, "<ul>" + html + "</ul>");
	}

	private String points() throws IOException {
		StringBuilder xml = new StringBuilder("<map><items>");
		for (String line : read("points.txt").split("\n")) {
			String[] f = line.split("\t");
			if (f.length == 3) {
				xml.append("<item><location>").append(tag("lat", f[0])).append(tag("lng", f[1])).append("</location>")
						.append(tag("html", URLEncoder.encode(f[2], "UTF-8"))).append("</item>");
			}
		}
		return xml.append("</items></map>").toString();
	}

	/** Reads the multipart body and names the file, its size and the caption. */
	private String upload(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String caption = null, fileName = null;
		int size = -1;
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0)
				continue;
			String headers = part.substring(0, headerEnd);
			String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
			if (headers.contains("name=\"caption\""))
				caption = content;
			int fn = headers.indexOf("filename=\"");
			if (fn >= 0) {
				fileName = headers.substring(fn + 10, headers.indexOf('"', fn + 10));
				size = content.length();
			}
		}
		if (fileName == null)
			return page("Upload failed", "No file in the request");
		return page("Uploaded", "Received " + escape(fileName) + " (" + size + " bytes), caption: " + escape(caption));
	}

	private String lookup(String file, String key) throws IOException {
		for (String line : read(file).split("\n")) {
			String[] f = line.split("\t", 2);
			if (f.length == 2 && f[0].equals(key))
				return f[1];
		}
		return null;
	}

	private String read(String name) throws IOException {
		return read(new File(data, name));
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static String page(String title, String body) {
		return "<html><head><title>" + escape(title) + "</title></head><body><h1>" + escape(title) + "</h1><p>" + body + "</p></body></html>";
	}

	private static String tag(String name, String text) {
		return "<" + name + ">" + escape(text) + "</" + name + ">";
	}

	private static String escape(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String base(HttpExchange ex) {
		return "http://" + ex.getRequestHeaders().getFirst("Host");
	}

	private static String cookie(String header, String name) {
		if (header != null) {
			for (String c : header.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(name))
					return kv[1];
			}
		}
		return null;
	}

	private static String httpDate(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(millis));
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String p : raw.split("&")) {
				String[] kv = p.split("=", 2);
				q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return q;
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
