// Stands in for the maker's web servers that the app reaches over plain http, which cannot be had:
// the comment server app-server.example (apps/action/doCommentAndroid.asp?qid=<id>, a question's
// comments as HTML, and css/commentbox.css) and the media hosts media.appvendor.example and
// media.example (films and pictures). It keeps the comments and files it is given and answers on
// 127.0.0.1 only, as the JVM's http proxy: start() points http.proxyHost and http.proxyPort at it.
// Test code only, not part of the app.
package com.jalreza.de.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WebServer {
	private static final String COMMENTS_HOST = "app-server.example";
	private static final String STYLESHEET = ".commentbox { border-top: 1px solid #999999; margin-top: 8px; padding: 4px; }\n";

	private final Map<Integer, List<String>> comments = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final Set<String> broken = new HashSet<>();
	private HttpServer server;
	private String proxyHost, proxyPort;

	/** Adds a comment, as HTML, to those of the question with the given id. */
	public synchronized void addComment(int questionId, String html) {
		comments.computeIfAbsent(questionId, id -> new ArrayList<>()).add(html);
	}

	/** Serves the body under its URL, such as http://media.example/videos/Android/HD/a.mp4. */
	public synchronized void addFile(String url, byte[] body) {
		URI uri = URI.create(url);
		files.put(uri.getHost() + uri.getPath(), body);
	}

	/** Serves the body under its URL, and breaks the connection off before the response ends. */
	public synchronized void addBrokenFile(String url, byte[] body) {
		addFile(url, body);
		URI uri = URI.create(url);
		broken.add(uri.getHost() + uri.getPath());
	}

	/** Starts answering on a free port of 127.0.0.1 and makes it the JVM's http proxy. */
	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		proxyHost = System.getProperty("http.proxyHost");
		proxyPort = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** Stops answering and gives the JVM its earlier proxy back. */
	public void stop() {
		restore("http.proxyHost", proxyHost);
		restore("http.proxyPort", proxyPort);
		server.stop(0);
	}

	private static void restore(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	/** A proxy's request names the whole URL, host and all. */
	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		byte[] body;
		if (COMMENTS_HOST.equals(uri.getHost()) && uri.getPath().equals("/apps/action/doCommentAndroid.asp")) {
			body = comments(uri.getQuery()).getBytes(StandardCharsets.UTF_8);
		} else if (COMMENTS_HOST.equals(uri.getHost()) && uri.getPath().equals("/css/commentbox.css")) {
			body = STYLESHEET.getBytes(StandardCharsets.UTF_8);
		} else {
			boolean breaks;
			synchronized (this) {
				body = files.get(uri.getHost() + uri.getPath());
				breaks = broken.contains(uri.getHost() + uri.getPath());
			}
			if (breaks && exchange.getRequestMethod().equals("GET")) {
				// a chunked response whose end never comes: the server drops the connection
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(body);
				exchange.getResponseBody().flush();
				throw new IOException("connection broken off");
			}
		}
		if (body == null || exchange.getRequestMethod().equals("HEAD")) {
			exchange.sendResponseHeaders(body == null ? 404 : 200, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	/** The comments of the question that the query qid=<id> names, each in a comment box. */
	private synchronized String comments(String query) {
		StringBuilder html = new StringBuilder();
		if (query != null && query.startsWith("qid=")) {
			for (String comment : comments.getOrDefault(Integer.valueOf(query.substring(4)), List.of())) {
				html.append("<div class=\"commentbox\">").append(comment).append("</div>");
			}
		}
		return html.toString();
	}
}
