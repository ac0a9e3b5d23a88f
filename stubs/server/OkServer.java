/*
 * Serves the app's JSON routes from in-memory maps over TLS, reached only through a local CONNECT
 * proxy. The constructor loads the seed notification texts from a classpath resource. It starts
 * the HTTPS server on a free port with a certificate made once per JVM, and runs the proxy's
 * accept loop on daemon threads. useAsProxy must then be called so that HTTPS clients go through
 * the proxy. Each synchronized handle call picks a route from the method, the second path segment
 * and whether a third segment (the id) is present. It accepts any Authorization header that starts
 * with Basic without checking the credentials, and answers 404 for unmatched routes or ids missing
 * from the maps. The notify and reply routes record each push in mOutbox under the target user's
 * gcm value.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's REST server (Client.URL), which can't be had here: a small working
 * replacement on the JDK's HTTPS server, on 127.0.0.1 at a free port. It keeps users, notification
 * texts, history and feedback in memory. GCM can't be had either, so each push is kept in an
 * outbox per GCM id and printed. The app reaches it through the JVM's https.proxyHost/Port, at a
 * proxy that tunnels each CONNECT to it. Its certificate, for Client.URL's host, is made by the
 * JDK's keytool once per JVM and is the JVM's trust store.
 */
public class OkServer implements HttpHandler {

	public final Map<String, JsonObject> mUsers = new LinkedHashMap<String, JsonObject>();
	public final Map<String, JsonObject> mNotifications = new LinkedHashMap<String, JsonObject>();
	public final Map<String, JsonObject> mHistory = new LinkedHashMap<String, JsonObject>();
	public final List<JsonObject> mFeedback = new ArrayList<JsonObject>();
	public final Map<String, List<String>> mOutbox = new LinkedHashMap<String, List<String>>();
	private static final String PASSWORD = "okserver";
	private static SSLContext sTls;
	private final HttpsServer mServer;
	private final ServerSocket mProxy;
	private int mNextUser = 1, mNextNotification = 1, mNextHistory = 1;

	public OkServer() throws Exception {
		JsonArray texts = new JsonParser().parse(new InputStreamReader(
				OkServer.class.getResourceAsStream("/notifications.json"), "UTF-8")).getAsJsonArray();
		for (JsonElement text : texts) {
			JsonObject notification = text.getAsJsonObject();
			mNotifications.put(notification.get("id").getAsString(), notification);
			mNextNotification = Math.max(mNextNotification, notification.get("id").getAsInt() + 1);
		}
		mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
		mServer.createContext("/", this);
		mServer.start();
		mProxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			try {
				while (true) {
					Socket client = mProxy.accept();
					daemon(() -> tunnel(client));
				}
			} catch (IOException e) {
				System.out.println("OkServer: proxy stopped: " + e);
			}
		});
	}

	/**
	 * Points the JVM's HTTPS proxy setting, which OkHttp follows, at this server's proxy.
	 */
	public OkServer useAsProxy() {
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(mProxy.getLocalPort()));
		System.out.println("OkServer: listening on 127.0.0.1:" + mProxy.getLocalPort());
		return this;
	}

	/**
	 * Makes the key and certificate for Client.URL's host and trusts the certificate.
	 */
	private static synchronized SSLContext tls() throws Exception {
		if (sTls == null) {
			char[] password = PASSWORD.toCharArray();
			File keys = File.createTempFile("okserver", ".p12");
			File trust = File.createTempFile("okserver-trust", ".p12");
			keys.delete();
			String host = URI.create(com.calvitro.ok.webservice.Client.URL).getHost();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "server", "-keyalg", "RSA", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host,
					"-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD).inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keys)) {
				keyStore.load(in, password);
			}
			KeyStore trustStore = KeyStore.getInstance("PKCS12");
			trustStore.load(null, password);
			trustStore.setCertificateEntry("server", keyStore.getCertificate("server"));
			try (OutputStream out = new FileOutputStream(trust)) {
				trustStore.store(out, password);
			}
			System.setProperty("javax.net.ssl.trustStore", trust.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keyStore, password);
			sTls = SSLContext.getInstance("TLS");
			sTls.init(factory.getKeyManagers(), null, null);
		}
		return sTls;
	}

	/**
	 * Answers a CONNECT, then passes the bytes both ways between the client and the HTTPS server.
	 * Anything else, such as a plain HTTP request, is refused.
	 */
	private void tunnel(Socket client) {
		try {
			InputStream in = client.getInputStream();
			StringBuilder head = new StringBuilder();
			for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) >= 0; ) {
				head.append((char) b);
			}
			if (!head.toString().startsWith("CONNECT ")) {
				System.out.println("OkServer: refused, not a CONNECT: " + head.toString().split("\r\n")[0]);
				client.getOutputStream().write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
				client.close();
				return;
			}
			Socket server = new Socket("127.0.0.1", mServer.getAddress().getPort());
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("UTF-8"));
			pipe(server, client);
			pipe(client, server);
		} catch (IOException e) {
			System.out.println("OkServer: tunnel closed: " + e);
		}
	}

	private static void pipe(Socket from, Socket to) {
		daemon(() -> {
			byte[] buffer = new byte[8192];
			try {
				for (int n; (n = from.getInputStream().read(buffer)) >= 0; ) {
					to.getOutputStream().write(buffer, 0, n);
				}
			} catch (IOException ignored) {
				// the other way closed the sockets
			}
			try {
				from.close();
				to.close();
			} catch (IOException ignored) {
				// already closed
			}
		});
	}

	private static void daemon(Runnable work) {
		Thread thread = new Thread(work, "OkServer");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String[] path = exchange.getRequestURI().getPath().split("/");
		String id = path.length > 3 ? path[3] : null;
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		JsonObject body = method.equals("GET") ? null : new JsonParser().parse(
				new InputStreamReader(exchange.getRequestBody(), "UTF-8")).getAsJsonObject();
		String request = String.valueOf(body);
		int status = 404;
		Object answer = "{\"detail\":\"Not found.\"}";
		String route = path.length > 2 ? method + " " + path[2] + (id == null ? "" : " id") : "";
		if (auth == null || !auth.startsWith("Basic ")) {
			status = 401;
			answer = "{\"detail\":\"Authentication credentials were not provided.\"}";
		} else if (route.equals("POST appusers")) {
			if (findUser(body.get("login").getAsString()) != null) {
				status = 400;
				answer = "{\"login\":[\"app user with this login already exists.\"]}";
			} else {
				body.addProperty("id", mNextUser++);
				mUsers.put(body.get("id").getAsString(), body);
				status = 201;
				answer = body;
			}
		} else if (route.equals("GET appusers")) {
			String query = exchange.getRequestURI().getRawQuery();
			String login = query == null ? "" : URLDecoder.decode(query.replaceFirst("^login=", ""), "UTF-8");
			JsonObject user = findUser(login);
			JsonArray users = new JsonArray();
			if (user != null) {
				users.add(user);
			}
			status = 200;
			answer = users;
		} else if (route.equals("PUT appusers id") && mUsers.containsKey(id)) {
			status = 200;
			answer = update(mUsers.get(id), body);
		} else if (route.equals("POST appnotifications")) {
			body.addProperty("id", mNextNotification++);
			mNotifications.put(body.get("id").getAsString(), body);
			status = 201;
			answer = body;
		} else if (route.equals("PUT appnotifications id") && mNotifications.containsKey(id)) {
			status = 200;
			answer = update(mNotifications.get(id), body);
		} else if (route.equals("POST notify id")) {
			JsonObject destiny = findUser(body.get("destiny").getAsString());
			JsonObject notification = mNotifications.get(body.get("notification").getAsString());
			if (mUsers.containsKey(id) && destiny != null && notification != null) {
				JsonObject history = new JsonObject();
				history.addProperty("id", mNextHistory++);
				history.addProperty("sender", id);
				history.add("destiny", destiny.get("id"));
				history.add("notification", notification.get("id"));
				mHistory.put(history.get("id").getAsString(), history);
				JsonObject push = new JsonObject();
				push.addProperty("type", "notification");
				push.add("sender", mUsers.get(id).get("login"));
				push.add("id", history.get("id"));
				push.add("msg", notification.get("text"));
				push(destiny, push);
				status = 200;
				answer = "{\"status\":true}";
			}
		} else if (route.equals("POST reply id") && mHistory.containsKey(id)
				&& mUsers.containsKey(body.get("id").getAsString())) {
			JsonObject history = mHistory.get(id);
			String replier = body.get("id").getAsString();
			String other = history.get(replier.equals(history.get("destiny").getAsString()) ? "sender" : "destiny").getAsString();
			JsonObject msg = new JsonObject();
			msg.add("reply", body.get("reply"));
			msg.add("history", history.get("id"));
			JsonObject push = new JsonObject();
			push.addProperty("type", "reply");
			push.add("sender", mUsers.get(replier).get("login"));
			push.add("id", history.get("notification"));
			push.add("msg", msg);
			push(mUsers.get(other), push);
			status = 200;
			answer = "{\"status\":true}";
		} else if (route.equals("POST feedback")) {
			mFeedback.add(body);
			status = 200;
			answer = "{\"status\":true}";
		}
		byte[] bytes = answer.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
		System.out.println("OkServer: " + method + " " + exchange.getRequestURI().getPath() + " " + request + " -> " + status + " " + answer);
	}

	private static JsonObject update(JsonObject stored, JsonObject body) {
		for (Map.Entry<String, JsonElement> field : body.entrySet()) {
			stored.add(field.getKey(), field.getValue());
		}
		return stored;
	}

	private JsonObject findUser(String login) {
		for (JsonObject user : mUsers.values()) {
			if (user.get("login").getAsString().equals(login)) {
				return user;
			}
		}
		return null;
	}

	private void push(JsonObject user, JsonObject push) {
		String gcm = user.get("gcm").getAsString();
		if (!mOutbox.containsKey(gcm)) {
			mOutbox.put(gcm, new ArrayList<String>());
		}
		mOutbox.get(gcm).add(push.toString());
		System.out.println("OkServer: push to " + gcm + ": " + push);
	}
}
