/*
 * Stand-in for the servers behind qTrac (auth-server, qtrac-web and the others the app calls), which can't
 * be had. It serves the paths, fields and status codes the app's service code sends and reads, from users and
 * other data kept in memory, loaded from the readable data file beside it (stubs/server/data.json, or the
 * file named by -Dqtrac.stub.data). It listens on 127.0.0.1 only. Tests call start(port); by hand:
 * java -Dqtrac.stub.port=8089 qtrac.stub.StubServer
 */
package qtrac.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer implements HttpHandler {

	private static final String TAG = "StubServer";

	/** The user fields /auth-server/auth/user answers with, in order. */
	private static final String[] USER_FIELDS = { "username", "fullname", "email", "employeeId", "employee",
			"staffAuth", "daysToPasswordExpiry", "authorities" };

	/** One path's work. */
	interface Handler {
		void handle(Call call) throws IOException;
	}

	private static class Route {
		final String method;
		final String[] segments;
		final Handler handler;

		Route(String method, String path, Handler handler) {
			this.method = method;
			this.segments = path.split("/");
			this.handler = handler;
		}
	}

	/** One request: what it sent, and the way to answer it. */
	class Call {
		final HttpExchange mExchange;
		/** The path segments a route's "*" matched, in order. */
		final List<String> mArgs;
		final String mBody;

		Call(HttpExchange exchange, List<String> args, String body) {
			mExchange = exchange;
			mArgs = args;
			mBody = body;
		}

		String header(String name) {
			String value = mExchange.getRequestHeaders().getFirst(name);
			return value == null ? "" : value;
		}

		Map<String, String> form() {
			Map<String, String> form = new HashMap<>();
			for (String pair : mBody.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			return form;
		}

		/** The user the Bearer token was issued to; answers 401 and returns null when there is none. */
		JsonObject user() throws IOException {
			String auth = header("Authorization");
			String username = auth.startsWith("Bearer ") ? mTokens.get(auth.substring(7).trim()) : null;
			if (username == null) {
				error(401, "invalid_token", "Invalid access token");
				return null;
			}
			return mUsers.get(username);
		}

		void error(int status, String error, String description) throws IOException {
			JsonObject body = new JsonObject();
			body.addProperty("error", error);
			body.addProperty("error_description", description);
			reply(status, body);
		}

		void reply(int status, JsonElement body) throws IOException {
			byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
			mExchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			mExchange.sendResponseHeaders(status, bytes.length);
			OutputStream out = mExchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}

	private final HttpServer mServer;
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();
	private final List<Route> mRoutes = new ArrayList<>();
	private final String mClientSecret;
	private final Map<String, JsonObject> mUsers = new HashMap<>();
	/** Issued access tokens: token to username. */
	private final Map<String, String> mTokens = new HashMap<>();

	private StubServer(int port) throws IOException {
		JsonObject data;
		try (Reader reader = Files.newBufferedReader(Paths.get(System.getProperty("qtrac.stub.data",
				"stubs/server/data.json")), StandardCharsets.UTF_8)) {
			data = JsonParser.parseReader(reader).getAsJsonObject();
		}
		mClientSecret = data.get("clientSecret").getAsString();
		for (JsonElement user : data.getAsJsonArray("users")) {
			mUsers.put(user.getAsJsonObject().get("username").getAsString(), user.getAsJsonObject());
		}

		route("POST", "/auth-server/oauth/token", new Handler() {
			public void handle(Call call) throws IOException {
				oauthToken(call);
			}
		});
		route("POST", "/auth-server/auth/user", new Handler() {
			public void handle(Call call) throws IOException {
				authUser(call);
			}
		});
		route("GET", "/qtrac-web/user/getUserPermissions", new Handler() {
			public void handle(Call call) throws IOException {
				userPermissions(call);
			}
		});

		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this);
		mServer.setExecutor(mExecutor);
		mServer.start();
	}

	public static StubServer start(int port) throws IOException {
		return new StubServer(port);
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		StubServer server = start(Integer.parseInt(System.getProperty("qtrac.stub.port", "8089")));
		System.out.println(TAG + " listening on 127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}

	/** Adds a path; a "*" segment matches any one segment and is handed to the handler in call.mArgs. */
	private void route(String method, String path, Handler handler) {
		mRoutes.add(new Route(method, path, handler));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String[] segments = exchange.getRequestURI().getPath().split("/");
			String body = readBody(exchange.getRequestBody());
			for (Route route : mRoutes) {
				List<String> args = match(route.segments, segments);
				if (args != null && route.method.equals(exchange.getRequestMethod())) {
					synchronized (this) {
						route.handler.handle(new Call(exchange, args, body));
					}
					return;
				}
			}
			new Call(exchange, null, body).error(404, "not_found", "No such path");
		} catch (RuntimeException e) {
			e.printStackTrace();
			new Call(exchange, null, "").error(500, "server_error", String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	private static List<String> match(String[] pattern, String[] segments) {
		if (pattern.length != segments.length) {
			return null;
		}
		List<String> args = new ArrayList<>();
		for (int i = 0; i < pattern.length; i++) {
			if (pattern[i].equals("*")) {
				args.add(segments[i]);
			} else if (!pattern[i].equals(segments[i])) {
				return null;
			}
		}
		return args;
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	private static boolean isTrue(JsonObject object, String name, boolean missing) {
		return object.has(name) ? object.get(name).getAsBoolean() : missing;
	}

	/** OAuth2 password grant for client "qtrac". */
	private void oauthToken(Call call) throws IOException {
		String auth = call.header("Authorization");
		String client = "";
		if (auth.startsWith("Basic ")) {
			try {
				client = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				client = "";
			}
		}
		if (!client.equals("qtrac:" + mClientSecret)) {
			call.error(401, "unauthorized", "Bad client credentials");
			return;
		}
		Map<String, String> form = call.form();
		if (!"password".equals(form.get("grant_type"))) {
			call.error(400, "unsupported_grant_type", "Unsupported grant type: " + form.get("grant_type"));
			return;
		}
		JsonObject user = form.get("username") == null ? null : mUsers.get(form.get("username"));
		if (user == null || !user.get("password").getAsString().equals(form.get("password"))) {
			call.error(400, "invalid_grant", "Bad credentials");
			return;
		}
		if (isTrue(user, "temporaryPassword", false)) {
			call.error(400, "invalid_grant", "Temporary password must be changed 124");
			return;
		}
		String token = UUID.randomUUID().toString();
		mTokens.put(token, user.get("username").getAsString());
		JsonObject body = new JsonObject();
		body.addProperty("access_token", token);
		body.addProperty("token_type", "bearer");
		body.addProperty("expires_in", 43199);
		call.reply(200, body);
	}

	private void authUser(Call call) throws IOException {
		JsonObject user = call.user();
		if (user == null) {
			return;
		}
		if (!isTrue(user, "access", true)) {
			call.error(403, "access_denied", "Access is denied");
			return;
		}
		JsonObject body = new JsonObject();
		for (String field : USER_FIELDS) {
			body.add(field, user.get(field));
		}
		call.reply(200, body);
	}

	private void userPermissions(Call call) throws IOException {
		JsonObject user = call.user();
		if (user == null) {
			return;
		}
		JsonObject permissions = user.getAsJsonObject("permissions");
		if (permissions == null) {
			// nothing configured for this user
			permissions = JsonParser.parseString("{\"company\":\"\",\"restrictToSiteTypes\":[],"
					+ "\"restrictToSiteCategory\":[],\"nonSite\":[],\"isConfigured\":false,\"isActive\":true}")
					.getAsJsonObject();
		}
		call.reply(200, permissions);
	}
}
