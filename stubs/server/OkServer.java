package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's REST server (Client.URL), which can't be had here: a small working
 * replacement on the JDK's HTTP server, on 127.0.0.1 at a free port. It keeps users, notification
 * texts, history and feedback in memory. GCM can't be had either, so each push is kept in an
 * outbox per GCM id and printed. The app reaches it through the JVM's http.proxyHost/Port.
 */
public class OkServer implements HttpHandler {

	public final Map<String, JsonObject> mUsers = new LinkedHashMap<String, JsonObject>();
	public final Map<String, JsonObject> mNotifications = new LinkedHashMap<String, JsonObject>();
	public final Map<String, JsonObject> mHistory = new LinkedHashMap<String, JsonObject>();
	public final List<JsonObject> mFeedback = new ArrayList<JsonObject>();
	public final Map<String, List<String>> mOutbox = new LinkedHashMap<String, List<String>>();
	private final HttpServer mServer;
	private int mNextUser = 1, mNextNotification = 1, mNextHistory = 1;

	public OkServer() throws IOException {
		JsonArray texts = new JsonParser().parse(new InputStreamReader(
				OkServer.class.getResourceAsStream("/notifications.json"), "UTF-8")).getAsJsonArray();
		for (JsonElement text : texts) {
			JsonObject notification = text.getAsJsonObject();
			mNotifications.put(notification.get("id").getAsString(), notification);
			mNextNotification = Math.max(mNextNotification, notification.get("id").getAsInt() + 1);
		}
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	/**
	 * Points the JVM's HTTP proxy setting, which OkHttp follows, at this server.
	 */
	public OkServer useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
		System.out.println("OkServer: listening on 127.0.0.1:" + mServer.getAddress().getPort());
		return this;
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
