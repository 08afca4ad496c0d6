// Stands in for the maker's online learning system server, which cannot be had: the login service
// (https://service.example/connect/app.asp, cmd=LOGIN) and the stats sync service
// (https://learning.example/iFConnect/ifConnectApp.asp, cmd=UPLOAD and cmd=DOWNLOAD). It keeps
// accounts and each account's uploaded learning stats, and answers on 127.0.0.1 only; start()
// routes the JVM's https URLs to it. Test code only, not part of the app.
package com.jalreza.de.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LearningServer {
	/** The system property that holds the port the https URLs are routed to. */
	private static final String PORT = "learningserver.port";

	private static class Account {
		String passwordHash, expire, deviceId, setName, stats;
	}

	private final Map<String, Account> accounts = new HashMap<>();
	private HttpServer server;

	/**
	 * An account of the learning system, its licence valid until expire (dd.MM.yyyy); deviceId is
	 * the device it is registered on, or null until its first login registers one.
	 */
	public synchronized void addAccount(String login, String passwordHash, String expire, String deviceId) {
		Account account = new Account();
		account.passwordHash = passwordHash;
		account.expire = expire;
		account.deviceId = deviceId;
		accounts.put(login, account);
	}

	/** The stats last uploaded to the account as the app sent them, or null. */
	public synchronized String uploadedStats(String login) {
		return accounts.get(login).stats;
	}

	/** Starts answering on a free port of 127.0.0.1 and routes the https URLs there. */
	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		route(server.getAddress().getPort());
	}

	/** Stops answering; the https URLs then fail as on a device whose server is down. */
	public void stop() {
		server.stop(0);
		System.clearProperty(PORT);
	}

	/**
	 * Routes every https URL of this JVM to http://127.0.0.1:port with the same path. The factory
	 * can be set once per JVM only, so the port lives in a system property that later servers set
	 * again.
	 */
	private static void route(int port) {
		System.setProperty(PORT, String.valueOf(port));
		try {
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) throws IOException {
					String port = System.getProperty(PORT);
					if (port == null) {
						throw new IOException("no server for " + url);
					}
					return new URL("http", "127.0.0.1", Integer.parseInt(port), url.getFile()).openConnection();
				}
			});
		} catch (Error alreadySet) {
			// set by an earlier test of this JVM: it reads the port from the property too
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		Map<String, String> form = new HashMap<>();
		for (String pair : body.toString(StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String path = exchange.getRequestURI().getPath();
		String reply;
		if (path.equals("/connect/app.asp") && "LOGIN".equals(form.get("cmd"))) {
			reply = login(form);
		} else if (path.equals("/iFConnect/ifConnectApp.asp") && "UPLOAD".equals(form.get("cmd"))) {
			reply = upload(form);
		} else if (path.equals("/iFConnect/ifConnectApp.asp") && "DOWNLOAD".equals(form.get("cmd"))) {
			reply = download(form);
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + reply + "</response>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The account the login u and password hash h name, or null. */
	private Account account(Map<String, String> form) {
		Account account = accounts.get(form.get("u"));
		return account != null && account.passwordHash.equals(form.get("h")) ? account : null;
	}

	private synchronized String login(Map<String, String> form) {
		if (form.getOrDefault("u", "").isEmpty() || form.getOrDefault("h", "").isEmpty()) {
			return "<error>Arguments invalid: empty</error>";
		}
		Account account = account(form);
		if (account == null) {
			return "<error>cERROR_NO_LOGINANDPASSWORD</error>";
		}
		if (account.deviceId == null) {
			account.deviceId = form.get("deviceID");
		}
		return "<user/><status>" + status(account) + "</status><expire>" + account.expire + "</expire><deviceID>"
				+ account.deviceId + "</deviceID>";
	}

	private static String status(Account account) {
		try {
			return new SimpleDateFormat("dd.MM.yyyy").parse(account.expire).after(new Date()) ? "ACTIVE" : "EXPIRED";
		} catch (ParseException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Keeps the stats "qid:last:difficult:wrong:right," of the test set dbversion=testset<name>. */
	private synchronized String upload(Map<String, String> form) {
		Account account = account(form);
		if (account == null) {
			return "<error>cERROR_NO_LOGINANDPASSWORD</error>";
		}
		account.setName = form.get("dbversion").substring("testset".length());
		account.stats = form.get("qstats");
		return "<setname>" + account.setName + "</setname><upload/>";
	}

	/** Serves the kept stats back, one question element each, made = right + wrong. */
	private synchronized String download(Map<String, String> form) {
		Account account = account(form);
		if (account == null) {
			return "<error>cERROR_NO_LOGINANDPASSWORD</error>";
		}
		if (account.stats == null) {
			return "<setname>" + form.get("dbversion").substring("testset".length()) + "</setname>";
		}
		// with an active licence the licence element makes the app replace its stats with these
		StringBuilder reply = new StringBuilder("<setname>" + account.setName + "</setname>"
				+ (status(account).equals("ACTIVE") ? "<licence/>" : ""));
		for (String entry : account.stats.split(",")) {
			if (entry.isEmpty()) {
				continue;
			}
			String[] f = entry.split(":", -1);
			int wrong = Integer.parseInt(f[3]);
			reply.append("<question id=\"").append(f[0]).append("\"><result>").append(f[1].equals("null") ? "" : f[1])
					.append("</result><made>").append(wrong + Integer.parseInt(f[4])).append("</made><wrong>").append(wrong)
					.append("</wrong><difficult>").append(f[2]).append("</difficult></question>");
		}
		return reply.toString();
	}
}
