/*
 * Stand-in for the servers behind qTrac (auth-server, qtrac-web and the others the app calls), which can't
 * be had. It serves the paths, fields and status codes the app's service code sends and reads, from users and
 * other data kept in memory, loaded from the readable data file beside it (stubs/server/data.json, or the
 * file named by -Dqtrac.stub.data). It listens on 127.0.0.1 only. Tests call start(port); by hand:
 * java -Dqtrac.stub.port=8089 qtrac.stub.StubServer
 */
package qtrac.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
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
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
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
	/** INX people, each with its name, employer and training records. */
	private final JsonArray mInxPeople;
	/** The markers table's columns, as the SDR markers download holds them. */
	private static final String[] MARKER_COLUMNS = { "ID INTEGER", "NAME TEXT", "DEPTH REAL", "OFFSET REAL",
			"PROPERTY_OFFSET REAL", "LENGTH REAL", "TYPE TEXT", "GPS_NORTHING TEXT", "GPS_EASTING TEXT", "SYMBOL TEXT",
			"ROTATION REAL", "GDA94_LAT REAL", "GDA94_LONG REAL" };
	/** SDR markers, as rows of the markers table. */
	private final JsonArray mMarkers;
	/** The other SDR tables' columns, as the app's tables (res/raw/sites, HazardDao) hold them. */
	private static final String[] SITE_COLUMNS = { "id INTEGER", "site_name TEXT", "site_code TEXT", "site_no TEXT",
			"jv_number TEXT", "cellid TEXT", "site_type TEXT", "street_address TEXT", "suburb TEXT", "state TEXT",
			"postcode TEXT", "recall_region TEXT", "gda94_lat REAL", "gda94_long REAL", "key_number TEXT",
			"key_type TEXT", "access_details TEXT", "access_hazard TEXT", "site_contact TEXT", "building_security TEXT",
			"ohs TEXT", "general_comments TEXT" };
	private static final String[] HAZARD_COLUMNS = { "id INTEGER", "hazard_id INTEGER", "site_code TEXT",
			"site_no TEXT", "cellid TEXT", "latitude REAL", "longitude REAL", "comment TEXT", "risk INTEGER",
			"reporter_name TEXT", "qtrac_inspection_id INTEGER" };
	private static final String[] MANHOLE_COLUMNS = { "ID INTEGER", "OWNER TEXT", "NAME TEXT", "NAME2 TEXT",
			"STATUS TEXT", "TYPE TEXT", "EO TEXT", "GDA94_LAT REAL", "GDA94_LONG REAL" };
	private static final String[] SPLICE_COLUMNS = { "ID INTEGER", "NAME TEXT", "ADDRESS TEXT", "TOWN TEXT", "BS TEXT",
			"RS_CODE TEXT", "RS_COMMENTS TEXT", "MODEL TEXT", "MANHOLE TEXT", "OWNER TEXT", "EO TEXT",
			"GEN_COMMENTS TEXT", "HIGH_PROFILE TEXT", "GDA94_LAT REAL", "GDA94_LONG REAL" };
	/** SDR sites, hazards, manholes and splices (null when the data file has none). */
	private final JsonArray mSites;
	private final JsonArray mHazards;
	private final JsonArray mManholes;
	private final JsonArray mSplices;
	/** The app-download host's files: name to content. */
	private final JsonObject mApps;
	/** Wilson car parks, as the car-park service lists them. */
	private final JsonArray mCarParks;
	/** IFMS: accounts (qTrac username to IFMS password and default workgroup), workgroups with their hold queues. */
	private final JsonObject mIfms;
	/** IFMS PRs by number, in the data file's order. */
	private final Map<String, JsonObject> mPrs = new LinkedHashMap<>();
	/** WHS templates, each with its sections and questions. */
	private final JsonArray mTemplates;
	/** WHS inspections by id: created from a template, then filled in by a save. */
	private final Map<Long, JsonObject> mInspections = new HashMap<>();
	/** Inspections saved, by id. */
	private final Map<Long, JsonObject> mSavedInspections = new HashMap<>();
	/** Photos saved, as sent, with their id. */
	private final List<JsonObject> mAttachments = new ArrayList<>();
	/** Inspection e-mails sent: inspectionId, to, subject, mailContent. */
	private final List<JsonObject> mMails = new ArrayList<>();
	/** The last id given to an inspection, question or photo. */
	private long mLastId = 5000;
	/** ATOM: its password and the dispatchers' e-mails. */
	private final JsonObject mAtom;
	/** ATOM tasks by id, in the data file's order. */
	private final Map<String, JsonObject> mTasks = new LinkedHashMap<>();
	/** ONPS sessions given by /atom/getTrails, with the trails they may fetch. */
	private final Map<String, JsonArray> mOnpsSessions = new HashMap<>();
	/** Site audits received, each with its id and images. */
	private final List<JsonObject> mAudits = new ArrayList<>();
	/** Routine task blocks of the routine host, each with its siteCode and dueInDays (from today); closed ones stay, marked. */
	private final JsonArray mRoutines;
	/** The ATOM task summary fields, each with the task field it comes from. */
	private static final String[][] TASK_SUMMARY_FIELDS = { { "id", "id" }, { "order", "order" }, { "status", "status" },
			{ "productName", "productName" }, { "customerName", "customerName" }, { "eoOrCo", "eoOrCo" },
			{ "taskTypeName", "taskTypeName" }, { "daysCando", "daysCando" }, { "revisitDate", "revisitDate" },
			{ "priority", "priority" }, { "borisCcd", "borisRcrd" }, { "siteCodeA", "aEndSiteCode" },
			{ "siteCodeB", "bEndSiteCode" }, { "siteAddressA", "aEndSiteAddress" }, { "siteAddressB", "bEndSiteAddress" } };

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
		mInxPeople = data.getAsJsonArray("inxPeople");
		mMarkers = data.getAsJsonArray("markers");
		mSites = data.getAsJsonArray("sites");
		mHazards = data.getAsJsonArray("hazards");
		mManholes = data.getAsJsonArray("manholes");
		mSplices = data.getAsJsonArray("splices");
		mApps = data.getAsJsonObject("apps");
		mCarParks = data.getAsJsonArray("carParks");
		mIfms = data.getAsJsonObject("ifms");
		for (JsonElement pr : mIfms.getAsJsonArray("prs")) {
			mPrs.put(pr.getAsJsonObject().get("pr").getAsString(), pr.getAsJsonObject());
		}
		mTemplates = data.getAsJsonArray("templates");
		mRoutines = data.getAsJsonArray("routines");
		for (JsonElement hazard : mHazards == null ? new JsonArray() : mHazards) {
			hazardInspection(hazard.getAsJsonObject());
		}
		mAtom = data.getAsJsonObject("atom");
		for (JsonElement task : mAtom.getAsJsonArray("tasks")) {
			mTasks.put(task.getAsJsonObject().get("id").getAsString(), task.getAsJsonObject());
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
		route("POST", "/auth-server/auth/validate", new Handler() {
			public void handle(Call call) throws IOException {
				authValidate(call);
			}
		});
		route("POST", "/qtrac-web/user/changepassword", new Handler() {
			public void handle(Call call) throws IOException {
				JsonObject user = call.user();
				if (user != null) {
					changePassword(call, user);
				}
			}
		});
		route("POST", "/qtrac-web/user/changepasswordext", new Handler() {
			public void handle(Call call) throws IOException {
				// the user signed in with a temporary password has no token yet
				changePassword(call, mUsers.get(call.form().get("username")));
			}
		});
		route("POST", "/qtrac-web/inx/search/inx/name", new Handler() {
			public void handle(Call call) throws IOException {
				inxNames(call);
			}
		});
		route("POST", "/qtrac-web/inx/search/compliance", new Handler() {
			public void handle(Call call) throws IOException {
				inxCompliance(call);
			}
		});
		route("POST", "/qtrac-web/template/search", new Handler() {
			public void handle(Call call) throws IOException {
				templateSearch(call);
			}
		});
		route("POST", "/qtrac-web/inspection/create/*", new Handler() {
			public void handle(Call call) throws IOException {
				inspectionCreate(call);
			}
		});
		route("POST", "/qtrac-web/inspection/save", new Handler() {
			public void handle(Call call) throws IOException {
				inspectionSave(call);
			}
		});
		route("POST", "/qtrac-web/attachment/save", new Handler() {
			public void handle(Call call) throws IOException {
				attachmentSave(call);
			}
		});
		route("POST", "/qtrac-web/inspection/mail/*/pdf", new Handler() {
			public void handle(Call call) throws IOException {
				inspectionMail(call);
			}
		});
		route("GET", "/qtrac-web/inspection/get/*", new Handler() {
			public void handle(Call call) throws IOException {
				inspectionGet(call);
			}
		});
		route("GET", "/qtrac-web/attachment/getByQuestionId/*", new Handler() {
			public void handle(Call call) throws IOException {
				attachmentsByQuestion(call);
			}
		});
		route("GET", "/qtrac-web/attachment/getImage/large/*", new Handler() {
			public void handle(Call call) throws IOException {
				attachmentImage(call);
			}
		});
		route("POST", "/qtrac-web/inspection/hazard/signoff", new Handler() {
			public void handle(Call call) throws IOException {
				hazardSignoff(call);
			}
		});
		route("POST", "/qtrac-web/ifms/login", new Handler() {
			public void handle(Call call) throws IOException {
				ifmsLogin(call);
			}
		});
		route("POST", "/qtrac-web/ifms/retrieveUserDetail", new Handler() {
			public void handle(Call call) throws IOException {
				ifmsUserDetail(call);
			}
		});
		route("POST", "/qtrac-web/ifms/retrieveHoldQueueByWorkGroup", new Handler() {
			public void handle(Call call) throws IOException {
				ifmsHoldQueues(call);
			}
		});
		route("GET", "/qtrac-web/ifms/retrievePRbyWorkGroup/*", new Handler() {
			public void handle(Call call) throws IOException {
				ifmsPrList(call);
			}
		});
		route("GET", "/qtrac-web/ifms/retrievePRbyWorkGroup/*/*", new Handler() {
			public void handle(Call call) throws IOException {
				ifmsPrList(call);
			}
		});
		route("GET", "/qtrac-web/ifms/enquireTicket2/*", new Handler() {
			public void handle(Call call) throws IOException {
				ifmsPr(call);
			}
		});
		route("POST", "/qtrac-web/ifms/acceptPR", new Handler() {
			public void handle(Call call) throws IOException {
				ifmsAccept(call);
			}
		});
		route("POST", "/qtrac-web/ifms/addCommentToTicket", new Handler() {
			public void handle(Call call) throws IOException {
				ifmsComment(call);
			}
		});
		route("POST", "/qtrac-web/ifms/restorePR", new Handler() {
			public void handle(Call call) throws IOException {
				ifmsRestore(call);
			}
		});
		route("POST", "/qtrac-web/ifms/dispatchPR", new Handler() {
			public void handle(Call call) throws IOException {
				ifmsDispatch(call);
			}
		});
		route("GET", "/qtrac-web/ifms/getPRsBySite/*", new Handler() {
			public void handle(Call call) throws IOException {
				ifmsPrsBySite(call);
			}
		});
		route("POST", "/qtrac-web/atom/login", new Handler() {
			public void handle(Call call) throws IOException {
				atomLogin(call);
			}
		});
		route("GET", "/qtrac-web/atom/getTasks", new Handler() {
			public void handle(Call call) throws IOException {
				atomTasks(call);
			}
		});
		route("GET", "/qtrac-web/atom/getTask2/*", new Handler() {
			public void handle(Call call) throws IOException {
				atomTask(call);
			}
		});
		route("POST", "/qtrac-web/atom/addNotes", new Handler() {
			public void handle(Call call) throws IOException {
				atomNotes(call);
			}
		});
		route("POST", "/qtrac-web/atom/setRevisitDate", new Handler() {
			public void handle(Call call) throws IOException {
				atomRevisit(call);
			}
		});
		route("POST", "/qtrac-web/atom/signoff", new Handler() {
			public void handle(Call call) throws IOException {
				atomSignoff(call);
			}
		});
		route("POST", "/qtrac-web/atom/redispatch", new Handler() {
			public void handle(Call call) throws IOException {
				atomRedispatch(call);
			}
		});
		route("POST", "/qtrac-web/atom/getTrails", new Handler() {
			public void handle(Call call) throws IOException {
				atomTrails(call);
			}
		});
		route("POST", "/qtrac-web/atom/getSchematics", new Handler() {
			public void handle(Call call) throws IOException {
				atomSchematic(call);
			}
		});
		route("POST", "/qtrac-web/audit/create", new Handler() {
			public void handle(Call call) throws IOException {
				auditCreate(call);
			}
		});
		route("POST", "/qtrac-web/audit/*/uploadImage", new Handler() {
			public void handle(Call call) throws IOException {
				auditImage(call);
			}
		});
		route("GET", "/qtrac-web/sdr/markers/getLatest", new Handler() {
			public void handle(Call call) throws IOException {
				sdrLatest(call, "markers", MARKER_COLUMNS, mMarkers);
			}
		});
		route("GET", "/qtrac-web/sdr/site/getLatest", new Handler() {
			public void handle(Call call) throws IOException {
				sdrLatest(call, "sites", SITE_COLUMNS, mSites);
			}
		});
		route("GET", "/qtrac-web/sdr/hazard/getLatest", new Handler() {
			public void handle(Call call) throws IOException {
				sdrLatest(call, "hazards", HAZARD_COLUMNS, mHazards);
			}
		});
		route("GET", "/qtrac-web/sdr/manholes/getLatest", new Handler() {
			public void handle(Call call) throws IOException {
				sdrLatest(call, "manholes", MANHOLE_COLUMNS, mManholes);
			}
		});
		route("GET", "/qtrac-web/sdr/splices/getLatest", new Handler() {
			public void handle(Call call) throws IOException {
				sdrLatest(call, "splices", SPLICE_COLUMNS, mSplices);
			}
		});
		route("GET", "/ipa/qTrac/*", new Handler() {
			public void handle(Call call) throws IOException {
				app(call);
			}
		});
		route("POST", "/routine/rest/getRoutinesBySite", new Handler() {
			public void handle(Call call) throws IOException {
				routinesBySite(call);
			}
		});
		route("POST", "/routine/rest/getRoutinesForAllSites", new Handler() {
			public void handle(Call call) throws IOException {
				routinesForAllSites(call);
			}
		});
		route("POST", "/routine/rest/closeRoutine", new Handler() {
			public void handle(Call call) throws IOException {
				closeRoutine(call);
			}
		});
		route("GET", "/ParkingService.svc/rest/GetListActiveCarParks", new Handler() {
			public void handle(Call call) throws IOException {
				carParks(call);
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

	/** The INX people whose "LAST, First" name starts with the search term (" " for all), as "LAST, First (employer)". */
	private void inxNames(Call call) throws IOException {
		if (call.user() == null) {
			return;
		}
		String term = JsonParser.parseString(call.mBody).getAsJsonObject().get("searchTerm").getAsString().trim();
		JsonArray body = new JsonArray();
		for (JsonElement person : mInxPeople) {
			String name = person.getAsJsonObject().get("name").getAsString();
			if (name.toUpperCase().startsWith(term.toUpperCase())) {
				JsonObject item = new JsonObject();
				item.addProperty("searchResponse", name + " (" + person.getAsJsonObject().get("employer").getAsString() + ")");
				body.add(item);
			}
		}
		call.reply(200, body);
	}

	/** The training records of the INX person the search term names (as inxNames answers, or its name alone), a page at a time. */
	private void inxCompliance(Call call) throws IOException {
		if (call.user() == null) {
			return;
		}
		JsonObject request = JsonParser.parseString(call.mBody).getAsJsonObject();
		String term = request.get("searchTerm").getAsString().trim().toUpperCase();
		int perPage = request.get("numberOfRecordsPerPage").getAsInt();
		int first = (request.get("page").getAsInt() - 1) * perPage;
		JsonArray records = new JsonArray();
		int n = 0;
		for (JsonElement element : mInxPeople) {
			JsonObject person = element.getAsJsonObject();
			String name = person.get("name").getAsString() + " (" + person.get("employer").getAsString() + ")";
			if (term.isEmpty() || !name.toUpperCase().startsWith(term)) {
				continue;
			}
			for (JsonElement training : person.getAsJsonArray("training")) {
				if (n >= first && n < first + perPage) {
					JsonObject record = training.getAsJsonObject().deepCopy();
					record.add("employer", person.get("employer"));
					records.add(record);
				}
				n++;
			}
		}
		JsonObject body = new JsonObject();
		body.add("records", records);
		call.reply(200, body);
	}

	/** 200 with an empty body while the Bearer token is one this server issued, 401 otherwise. */
	private void authValidate(Call call) throws IOException {
		if (call.user() != null) {
			call.mExchange.sendResponseHeaders(200, -1);
		}
	}

	/** Stores the new password when the old one is right; the client reads a 200's error_description as the refusal. */
	private void changePassword(Call call, JsonObject user) throws IOException {
		Map<String, String> form = call.form();
		if (user == null || !user.get("password").getAsString().equals(form.get("oldpwd"))) {
			call.error(200, "invalid_password", "Your current password is not correct");
			return;
		}
		user.addProperty("password", form.get("newpwd"));
		user.remove("temporaryPassword");
		user.addProperty("daysToPasswordExpiry", 90);
		call.reply(200, new JsonObject());
	}

	/** The inspection e-mails sent so far. */
	public synchronized List<JsonObject> getMails() {
		return new ArrayList<>(mMails);
	}

	private static long parseId(String id) {
		try {
			return Long.parseLong(id);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** The templates whose title holds the name asked for ("" for all), active or not. */
	private void templateSearch(Call call) throws IOException {
		if (call.user() == null) {
			return;
		}
		String name = JsonParser.parseString(call.mBody).getAsJsonObject().get("name").getAsString().toUpperCase();
		JsonArray records = new JsonArray();
		for (JsonElement template : mTemplates) {
			if (template.getAsJsonObject().get("title").getAsString().toUpperCase().contains(name)) {
				records.add(template);
			}
		}
		JsonObject body = new JsonObject();
		body.add("records", records);
		call.reply(200, body);
	}

	/** A new, blank inspection of a template: its own id, and an id for each of its questions' answers. */
	private void inspectionCreate(Call call) throws IOException {
		JsonObject user = call.user();
		if (user == null) {
			return;
		}
		JsonObject template = null;
		for (JsonElement element : mTemplates) {
			if (element.getAsJsonObject().get("id").getAsLong() == parseId(call.mArgs.get(0))) {
				template = element.getAsJsonObject();
			}
		}
		if (template == null) {
			call.error(404, "not_found", "No template " + call.mArgs.get(0));
			return;
		}
		JsonObject staff = new JsonObject();
		staff.add("username", user.get("username"));
		staff.add("emailAddress", user.get("email"));
		staff.add("fullname", user.get("fullname"));
		staff.add("employeeId", user.get("employeeId"));
		long id = ++mLastId;
		JsonObject inspection = new JsonObject();
		inspection.addProperty("id", id);
		inspection.add("title", template.get("title"));
		inspection.add("description", template.get("description"));
		inspection.addProperty("progress", "");
		inspection.addProperty("version", 0);
		inspection.addProperty("numOfNoInProgress", 0);
		inspection.add("createdBy", staff);
		JsonArray sections = new JsonArray();
		for (JsonElement element : template.getAsJsonArray("sections")) {
			JsonObject section = element.getAsJsonObject().deepCopy();
			section.addProperty("ordering", section.get("ordering").getAsString());
			JsonArray questions = new JsonArray();
			for (JsonElement q : section.getAsJsonArray("questions")) {
				JsonObject question = q.getAsJsonObject().deepCopy();
				question.addProperty("id", ++mLastId);
				question.addProperty("ordering", question.get("ordering").getAsString());
				question.remove("comment");
				question.addProperty("comments", "");
				question.addProperty("answer", "");
				question.addProperty("risk", 0);
				questions.add(question);
			}
			section.add("questions", questions);
			sections.add(section);
		}
		inspection.add("sections", sections);
		mInspections.put(id, inspection);
		call.reply(200, inspection);
	}

	/** Keeps the answers of an inspection made by inspection/create. */
	private void inspectionSave(Call call) throws IOException {
		if (call.user() == null) {
			return;
		}
		JsonObject inspection = JsonParser.parseString(call.mBody).getAsJsonObject();
		long id = inspection.get("id").getAsLong();
		if (!mInspections.containsKey(id)) {
			call.error(404, "not_found", "No inspection " + id);
			return;
		}
		mSavedInspections.put(id, inspection);
		call.reply(200, inspection);
	}

	/** Keeps a photo of an answer of a saved inspection. */
	private void attachmentSave(Call call) throws IOException {
		if (call.user() == null) {
			return;
		}
		JsonObject attachment = JsonParser.parseString(call.mBody).getAsJsonObject();
		if (attachment.get("questionId") == null || inspectionOf(attachment.get("questionId").getAsLong()) == null) {
			call.error(404, "not_found", "No saved answer " + attachment.get("questionId"));
			return;
		}
		attachment.addProperty("id", ++mLastId);
		mAttachments.add(attachment);
		JsonObject body = new JsonObject();
		body.addProperty("id", mLastId);
		call.reply(200, body);
	}

	/** The saved inspection that holds the answer with this id. */
	private JsonObject inspectionOf(long questionId) {
		for (JsonObject inspection : mSavedInspections.values()) {
			for (JsonElement section : inspection.getAsJsonArray("sections")) {
				for (JsonElement question : section.getAsJsonObject().getAsJsonArray("questions")) {
					if (question.getAsJsonObject().get("id").getAsLong() == questionId) {
						return inspection;
					}
				}
			}
		}
		return null;
	}

	/** Mails the PDF of a saved inspection. */
	private void inspectionMail(Call call) throws IOException {
		if (call.user() == null) {
			return;
		}
		long id = parseId(call.mArgs.get(0));
		if (!mSavedInspections.containsKey(id)) {
			call.error(404, "not_found", "No inspection " + id);
			return;
		}
		JsonObject mail = JsonParser.parseString(call.mBody).getAsJsonObject();
		mail.addProperty("inspectionId", id);
		mMails.add(mail);
		call.reply(200, new JsonObject());
	}

	private void inspectionGet(Call call) throws IOException {
		if (call.user() == null) {
			return;
		}
		JsonObject inspection = mSavedInspections.get(parseId(call.mArgs.get(0)));
		if (inspection == null) {
			call.error(404, "not_found", "No inspection " + call.mArgs.get(0));
			return;
		}
		call.reply(200, inspection);
	}

	/** The ids of the photos of one answer. */
	private void attachmentsByQuestion(Call call) throws IOException {
		if (call.user() == null) {
			return;
		}
		JsonArray ids = new JsonArray();
		for (JsonObject attachment : mAttachments) {
			if (attachment.get("questionId").getAsLong() == parseId(call.mArgs.get(0))) {
				ids.add(attachment.get("id"));
			}
		}
		call.reply(200, ids);
	}

	/** The IFMS password check of the Bearer token's user: {"Login":"OK"} or the refusal. */
	private void ifmsLogin(Call call) throws IOException {
		JsonObject user = call.user();
		if (user == null) {
			return;
		}
		JsonObject account = mIfms.getAsJsonObject("accounts").getAsJsonObject(user.get("username").getAsString());
		String password = JsonParser.parseString(call.mBody).getAsJsonObject().get("password").getAsString();
		JsonObject body = new JsonObject();
		body.addProperty("Login", account != null && account.get("password").getAsString().equals(password) ? "OK" : "Bad password");
		call.reply(200, body);
	}

	/** The default workgroup of the user's IFMS account (none without an account). */
	private void ifmsUserDetail(Call call) throws IOException {
		JsonObject user = call.user();
		if (user == null) {
			return;
		}
		JsonObject account = mIfms.getAsJsonObject("accounts").getAsJsonObject(user.get("username").getAsString());
		JsonArray body = new JsonArray();
		if (account != null) {
			JsonObject item = new JsonObject();
			item.add("ifmsdefaultworkgroup", account.get("workgroup"));
			body.add(item);
		}
		call.reply(200, body);
	}

	/** The hold queues of a workgroup (URL-encoded), or every workgroup for "". */
	private void ifmsHoldQueues(Call call) throws IOException {
		if (call.user() == null) {
			return;
		}
		String workGroup = URLDecoder.decode(JsonParser.parseString(call.mBody).getAsJsonObject().get("workGroup").getAsString(),
				StandardCharsets.UTF_8);
		JsonObject workGroups = mIfms.getAsJsonObject("workgroups");
		JsonArray names = new JsonArray();
		if (workGroup.isEmpty()) {
			for (String name : workGroups.keySet()) {
				names.add(name);
			}
		} else if (workGroups.has(workGroup)) {
			names = workGroups.getAsJsonArray(workGroup);
		}
		JsonArray body = new JsonArray();
		for (JsonElement name : names) {
			JsonObject item = new JsonObject();
			item.add("ifmsworkgrouporholdqueue", name);
			body.add(item);
		}
		call.reply(200, body);
	}

	/** "WG" or "WG/HOLDQUEUE": where the PR is now. */
	private static String currentGroup(JsonObject pr) {
		String holdQueue = pr.get("holdQueue").getAsString();
		return pr.get("group").getAsString() + (holdQueue.isEmpty() ? "" : "/" + holdQueue);
	}

	private static JsonObject nameValue(String name, String value) {
		JsonObject item = new JsonObject();
		item.addProperty("Name", name);
		item.addProperty("Value", value);
		return item;
	}

	/** The PRs of a workgroup, or of one of its hold queues, as list rows. */
	private void ifmsPrList(Call call) throws IOException {
		if (call.user() == null) {
			return;
		}
		JsonArray body = new JsonArray();
		for (JsonObject pr : mPrs.values()) {
			if (pr.get("group").getAsString().equals(call.mArgs.get(0))
					&& (call.mArgs.size() == 1 || pr.get("holdQueue").getAsString().equals(call.mArgs.get(1)))) {
				StringBuilder affected = new StringBuilder();
				for (JsonElement service : pr.getAsJsonArray("affected")) {
					affected.append(affected.length() > 0 ? ";" : "").append(service.getAsJsonObject().get("Name").getAsString())
							.append(": ").append(service.getAsJsonObject().get("Value").getAsString());
				}
				JsonObject row = new JsonObject();
				row.add("ifmsprnumber", pr.get("pr"));
				row.add("ifmsprseverity", pr.get("severity"));
				row.add("ifmsprowner", pr.get("owner"));
				row.addProperty("ifmsprcurrent", currentGroup(pr));
				row.add("ifmsprcreatedtime", pr.get("created"));
				row.add("ifmsprpriority", pr.get("priority"));
				row.add("ifmsaffectedphase", pr.get("phase"));
				row.addProperty("ifmsprcanaccept", pr.get("owner").getAsString().isEmpty() ? "Y" : "N");
				row.addProperty("ifmsaffectedservices", affected.toString());
				row.add("ifmsaffectednote", pr.get("note"));
				body.add(row);
			}
		}
		call.reply(200, body);
	}

	/** One PR in full: top, affected services, header and history. */
	private void ifmsPr(Call call) throws IOException {
		if (call.user() == null) {
			return;
		}
		JsonObject pr = mPrs.get(call.mArgs.get(0));
		if (pr == null) {
			call.error(404, "not_found", "No such PR");
			return;
		}
		JsonArray top = new JsonArray();
		top.add(nameValue("Severity", pr.get("severity").getAsString()));
		top.add(nameValue("Priority", pr.get("priority").getAsString()));
		top.add(nameValue("Created", pr.get("created").getAsString()));
		top.add(nameValue("Note", pr.get("note").getAsString()));
		String owner = pr.get("owner").getAsString();
		JsonArray header = new JsonArray();
		header.add(nameValue("Current Group", currentGroup(pr)));
		header.add(nameValue("Owned By", owner.isEmpty() ? "" : pr.get("group").getAsString() + "/" + owner));
		header.add(nameValue("Phase", pr.get("phase").getAsString()));
		JsonObject body = new JsonObject();
		body.add("PR", pr.get("pr"));
		body.add("Top", top);
		body.add("Affected Services", pr.get("affected"));
		body.add("Header", header);
		body.add("History Brief", pr.get("history"));
		call.reply(200, body);
	}

	/**
	 * An IFMS change: the request's PR gets the change in its history and, with a group, that group, hold queue,
	 * owner and phase. Answers as IfmsResponse reads (code 0 is OK).
	 */
	private void ifmsChange(Call call, String title, String comments, String group, String holdQueue, String owner,
			String phase) throws IOException {
		JsonObject user = call.user();
		if (user == null) {
			return;
		}
		JsonObject pr = mPrs.get(JsonParser.parseString(call.mBody).getAsJsonObject().get("prNumber").getAsString());
		JsonObject body = new JsonObject();
		if (pr == null) {
			body.addProperty("ifmsrespcode", "1");
			body.addProperty("ifmsrespdesc", "No such PR");
			call.reply(200, body);
			return;
		}
		JsonObject entry = new JsonObject();
		entry.addProperty("Title", title);
		entry.add("By", user.get("username"));
		entry.addProperty("Date", new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.ENGLISH).format(new Date()));
		entry.addProperty("Comments", comments);
		pr.getAsJsonArray("history").add(entry);
		if (group != null) {
			pr.addProperty("group", group);
			pr.addProperty("holdQueue", holdQueue);
			pr.addProperty("owner", owner == null ? user.get("username").getAsString() : owner);
		}
		if (phase != null) {
			pr.addProperty("phase", phase);
		}
		body.addProperty("ifmsrespcode", "0");
		body.addProperty("ifmsrespdesc", title);
		call.reply(200, body);
	}

	/** Accept into the user's workgroup or one of its hold queues: the user owns it, open. */
	private void ifmsAccept(Call call) throws IOException {
		JsonObject request = JsonParser.parseString(call.mBody).getAsJsonObject();
		String group = request.get("workGroup").getAsString();
		String holdQueue = request.get("holdQueue").getAsString();
		ifmsChange(call, "Accepted", "Accepted into " + (holdQueue.isEmpty() ? group : holdQueue), group, holdQueue, null, "OPN");
	}

	private void ifmsComment(Call call) throws IOException {
		ifmsChange(call, "Comment", JsonParser.parseString(call.mBody).getAsJsonObject().get("prComments").getAsString(),
				null, null, null, null);
	}

	/** Restore: the service is back, the PR goes to the restored phase. */
	private void ifmsRestore(Call call) throws IOException {
		ifmsChange(call, "Restored", JsonParser.parseString(call.mBody).getAsJsonObject().get("restoreComments").getAsString(),
				null, null, null, "RST");
	}

	/** Dispatch to another workgroup with a reason code: nobody owns it until that workgroup accepts it. */
	private void ifmsDispatch(Call call) throws IOException {
		JsonObject request = JsonParser.parseString(call.mBody).getAsJsonObject();
		ifmsChange(call, "Dispatched " + request.get("dispatchReasonCode").getAsString(),
				request.get("dispatchComments").getAsString(), request.get("workGroup").getAsString(), "", "", "DSP");
	}

	/** The numbers of the PRs at a site that are not restored, as a JSON array of strings. */
	private void ifmsPrsBySite(Call call) throws IOException {
		if (call.user() == null) {
			return;
		}
		JsonArray body = new JsonArray();
		for (JsonObject pr : mPrs.values()) {
			if (pr.get("site").getAsString().equals(call.mArgs.get(0)) && !"RST".equals(pr.get("phase").getAsString())) {
				body.add(pr.get("pr"));
			}
		}
		call.reply(200, body);
	}

	/** ATOM login with the ATOM password; the answer lists the dispatchers' e-mails. */
	private void atomLogin(Call call) throws IOException {
		if (call.user() == null) {
			return;
		}
		String password = JsonParser.parseString(call.mBody).getAsJsonObject().get("password").getAsString();
		if (!mAtom.get("password").getAsString().equals(password)) {
			atomStatus(call, "Invalid ATOM password");
			return;
		}
		JsonArray dispatchers = new JsonArray();
		for (JsonElement email : mAtom.getAsJsonArray("dispatchers")) {
			JsonObject dispatcher = new JsonObject();
			dispatcher.add("email", email);
			dispatchers.add(dispatcher);
		}
		JsonObject body = new JsonObject();
		body.addProperty("status", "success");
		body.add("dispatchers", dispatchers);
		call.reply(200, body);
	}

	/** The user's tasks that are not signed off, in the data file's order, as summaries. */
	private void atomTasks(Call call) throws IOException {
		JsonObject user = call.user();
		if (user == null) {
			return;
		}
		JsonArray tasks = new JsonArray();
		for (JsonObject task : mTasks.values()) {
			if (task.get("owner").equals(user.get("username")) && !"Signed off".equals(task.get("status").getAsString())) {
				JsonObject summary = new JsonObject();
				for (String[] field : TASK_SUMMARY_FIELDS) {
					summary.add(field[0], task.get(field[1]));
				}
				tasks.add(summary);
			}
		}
		JsonObject body = new JsonObject();
		body.addProperty("status", "success");
		body.add("tasks", tasks);
		call.reply(200, body);
	}

	private void atomTask(Call call) throws IOException {
		if (call.user() == null) {
			return;
		}
		JsonObject task = mTasks.get(call.mArgs.get(0));
		if (task == null) {
			call.error(404, "not_found", "No such task");
			return;
		}
		JsonObject response = task.deepCopy();
		response.remove("trails");
		JsonObject body = new JsonObject();
		body.addProperty("status", "success");
		body.add("response", response);
		call.reply(200, body);
	}

	/** The task a change names by its id; null (answered) when there is no user or no such task. */
	private JsonObject changedTask(Call call, JsonObject request) throws IOException {
		if (call.user() == null) {
			return null;
		}
		JsonObject task = mTasks.get(request.get("id").getAsString());
		if (task == null) {
			atomStatus(call, "No task " + request.get("id").getAsString());
		}
		return task;
	}

	private static void atomStatus(Call call, String status) throws IOException {
		JsonObject body = new JsonObject();
		body.addProperty("status", status);
		call.reply(200, body);
	}

	/** A note by the user, saved to BORIS or to ATOM only. */
	private void atomNotes(Call call) throws IOException {
		JsonObject request = JsonParser.parseString(call.mBody).getAsJsonObject();
		JsonObject task = changedTask(call, request);
		if (task != null) {
			JsonObject note = new JsonObject();
			note.add("createdBy", call.user().get("fullname"));
			note.add("note", request.get("notes"));
			note.addProperty("savedTo", "true".equals(request.get("saveToBoris").getAsString()) ? "BORIS" : "ATOM");
			note.addProperty("notesCreatedDate", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()));
			task.getAsJsonArray("notes").add(note);
			atomStatus(call, "success");
		}
	}

	private void atomRevisit(Call call) throws IOException {
		JsonObject request = JsonParser.parseString(call.mBody).getAsJsonObject();
		JsonObject task = changedTask(call, request);
		if (task != null) {
			task.add("revisitDate", request.get("revisit_date"));
			atomStatus(call, "success");
		}
	}

	/** Sign-off: the task is done and leaves the user's list. */
	private void atomSignoff(Call call) throws IOException {
		JsonObject task = changedTask(call, JsonParser.parseString(call.mBody).getAsJsonObject());
		if (task != null) {
			task.addProperty("status", "Signed off");
			atomStatus(call, "success");
		}
	}

	/** Redispatch: the task goes back to the dispatchers, nobody owns it. */
	private void atomRedispatch(Call call) throws IOException {
		JsonObject task = changedTask(call, JsonParser.parseString(call.mBody).getAsJsonObject());
		if (task != null) {
			task.addProperty("status", "Redispatched");
			task.addProperty("owner", "");
			atomStatus(call, "success");
		}
	}

	/** The first noOfTrails trails of an order, with a new ONPS session for their schematics. */
	private void atomTrails(Call call) throws IOException {
		if (call.user() == null) {
			return;
		}
		JsonObject request = JsonParser.parseString(call.mBody).getAsJsonObject();
		JsonArray trails = new JsonArray();
		for (JsonObject task : mTasks.values()) {
			if (task.get("order").getAsLong() == request.get("orderNb").getAsLong()) {
				for (JsonElement trail : task.getAsJsonArray("trails")) {
					if (trails.size() < request.get("noOfTrails").getAsInt()) {
						trails.add(trail);
					}
				}
			}
		}
		if (trails.size() == 0) {
			atomStatus(call, "No trails for order " + request.get("orderNb").getAsString());
			return;
		}
		String session = UUID.randomUUID().toString();
		mOnpsSessions.put(session, trails);
		JsonObject body = new JsonObject();
		body.addProperty("status", "success");
		body.add("response", trails);
		body.addProperty("Set-Cookie", session);
		call.reply(200, body);
	}

	/** The schematic of a trail of the session's order, as a PDF. */
	private void atomSchematic(Call call) throws IOException {
		if (call.user() == null) {
			return;
		}
		JsonObject request = JsonParser.parseString(call.mBody).getAsJsonObject();
		JsonArray trails = mOnpsSessions.get(request.get("Set-Cookies").getAsString());
		if (trails == null) {
			call.error(401, "invalid_session", "No such ONPS session");
			return;
		}
		if (!trails.contains(request.get("trail"))) {
			call.error(404, "not_found", "No such trail");
			return;
		}
		byte[] pdf = pdf("Schematic of trail " + request.get("trail").getAsString());
		call.mExchange.getResponseHeaders().set("Content-Type", "application/pdf");
		call.mExchange.sendResponseHeaders(200, pdf.length);
		OutputStream out = call.mExchange.getResponseBody();
		out.write(pdf);
		out.close();
	}

	/** A one-page PDF showing the text. */
	private static byte[] pdf(String text) {
		String content = "BT /F1 18 Tf 72 760 Td (" + text.replaceAll("[()\\\\]", "") + ") Tj ET";
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
				"<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
				.append(start).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/** A site audit (auditDate, siteName, siteCode, siteAddress, category); the answer is its id alone. */
	private void auditCreate(Call call) throws IOException {
		if (call.user() == null) {
			return;
		}
		JsonObject audit = JsonParser.parseString(call.mBody).getAsJsonObject();
		audit.addProperty("id", String.valueOf(mAudits.size() + 1));
		audit.add("images", new JsonArray());
		mAudits.add(audit);
		call.reply(200, new JsonPrimitive(mAudits.size()));
	}

	/** A photo (comment, contentData) of an audit. */
	private void auditImage(Call call) throws IOException {
		if (call.user() == null) {
			return;
		}
		for (JsonObject audit : mAudits) {
			if (audit.get("id").getAsString().equals(call.mArgs.get(0))) {
				audit.getAsJsonArray("images").add(JsonParser.parseString(call.mBody));
				call.reply(200, new JsonObject());
				return;
			}
		}
		call.error(404, "not_found", "No such audit");
	}

	/** For tests: the site audits received, each with its images. */
	public synchronized List<JsonObject> getAudits() {
		return mAudits;
	}

	/** The latest SDR data of a table: a gzip'd SQLite database holding the table's rows. */
	private void sdrLatest(Call call, String table, String[] columns, JsonArray rows) throws IOException {
		if (call.user() == null) {
			return;
		}
		if (rows == null) {
			call.error(404, "not_found", "No new updates available");
			return;
		}
		sendFile(call, SqliteFile.gzip(table, columns, rows));
	}

	/** A file of the app-download host (no sign-in). */
	private void app(Call call) throws IOException {
		JsonElement app = mApps == null ? null : mApps.get(call.mArgs.get(0));
		if (app == null) {
			call.error(404, "not_found", "No such file");
			return;
		}
		sendFile(call, app.getAsString().getBytes(StandardCharsets.UTF_8));
	}

	private static void sendFile(Call call, byte[] body) throws IOException {
		call.mExchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		call.mExchange.sendResponseHeaders(200, body.length);
		OutputStream out = call.mExchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The car-park service's list of active car parks (no sign-in). */
	private void carParks(Call call) throws IOException {
		JsonObject body = new JsonObject();
		body.addProperty("IsSuccessful", true);
		body.add("CarParksList", mCarParks);
		call.reply(200, body);
	}

	/** The Site Data Hazards inspection that raised a hazard, its photos on its first answer. */
	private void hazardInspection(JsonObject hazard) {
		JsonObject question = new JsonObject();
		question.addProperty("id", ++mLastId);
		question.add("comments", hazard.get("comment"));
		JsonObject section = new JsonObject();
		section.add("questions", new JsonArray());
		section.getAsJsonArray("questions").add(question);
		JsonObject inspection = new JsonObject();
		inspection.add("id", hazard.get("qtrac_inspection_id"));
		inspection.addProperty("title", "Site Data Hazards");
		inspection.add("sections", new JsonArray());
		inspection.getAsJsonArray("sections").add(section);
		mSavedInspections.put(hazard.get("qtrac_inspection_id").getAsLong(), inspection);
		for (JsonElement photo : hazard.getAsJsonArray("photos")) {
			JsonObject attachment = new JsonObject();
			attachment.addProperty("id", ++mLastId);
			attachment.add("questionId", question.get("id"));
			attachment.addProperty("contentType", "image/png");
			attachment.add("hiResContentData", photo);
			mAttachments.add(attachment);
		}
	}

	/** A photo, as its bytes. */
	private void attachmentImage(Call call) throws IOException {
		if (call.user() == null) {
			return;
		}
		for (JsonObject attachment : mAttachments) {
			if (attachment.get("id").getAsLong() == parseId(call.mArgs.get(0))) {
				JsonElement data = attachment.has("hiResContentData") ? attachment.get("hiResContentData")
						: attachment.get("contentData");
				sendFile(call, Base64.getMimeDecoder().decode(data.getAsString()));
				return;
			}
		}
		call.error(404, "not_found", "No photo " + call.mArgs.get(0));
	}

	/** The hazard is fixed: it leaves the hazards the SDR download holds. */
	private void hazardSignoff(Call call) throws IOException {
		if (call.user() == null) {
			return;
		}
		String id = JsonParser.parseString(call.mBody).getAsJsonObject().get("hazard_id").getAsString();
		for (JsonElement hazard : mHazards == null ? new JsonArray() : mHazards) {
			if (hazard.getAsJsonObject().get("hazard_id").getAsString().equals(id)) {
				mHazards.remove(hazard);
				atomStatus(call, "success");
				return;
			}
		}
		atomStatus(call, "No hazard " + id);
	}

	/** The routine host's open task blocks of a site, each due (rangeStartDate) dueInDays from today's midnight. */
	private JsonArray routines(String siteCode) {
		JsonArray body = new JsonArray();
		for (JsonElement element : mRoutines) {
			JsonObject routine = element.getAsJsonObject().deepCopy();
			if (routine.get("siteCode").getAsString().equals(siteCode) && !routine.has("closedBy")) {
				routine.addProperty("rangeStartDate", LocalDate.now().plusDays(routine.get("dueInDays").getAsLong())
						.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
				body.add(routine);
			}
		}
		return body;
	}

	/** The routine host answers a request without a signed-in user with its sign-in page. */
	private boolean routineUser(Call call) throws IOException {
		String auth = call.header("Authorization");
		if (auth.startsWith("Bearer ") && mTokens.containsKey(auth.substring(7).trim())) {
			return true;
		}
		byte[] page = "<html><body><h1>Sign in to Routine DB</h1></body></html>".getBytes(StandardCharsets.UTF_8);
		call.mExchange.getResponseHeaders().set("Content-Type", "text/html");
		call.mExchange.sendResponseHeaders(200, page.length);
		call.mExchange.getResponseBody().write(page);
		call.mExchange.getResponseBody().close();
		return false;
	}

	private void routinesBySite(Call call) throws IOException {
		if (routineUser(call)) {
			call.reply(200, routines(JsonParser.parseString(call.mBody).getAsJsonObject().get("siteCode").getAsString()));
		}
	}

	/** Every requested site, with its open task blocks (none: an empty list). */
	private void routinesForAllSites(Call call) throws IOException {
		if (routineUser(call)) {
			JsonObject body = new JsonObject();
			for (JsonElement siteCode : JsonParser.parseString(call.mBody).getAsJsonObject().getAsJsonArray("siteCodes")) {
				body.add(siteCode.getAsString(), routines(siteCode.getAsString()));
			}
			call.reply(200, body);
		}
	}

	/** Closes a task block with the closer's comment: it is gone from later reads. */
	private void closeRoutine(Call call) throws IOException {
		if (!routineUser(call)) {
			return;
		}
		JsonObject request = JsonParser.parseString(call.mBody).getAsJsonObject();
		for (JsonElement routine : mRoutines) {
			if (routine.getAsJsonObject().get("id").getAsLong() == request.get("blockId").getAsLong()) {
				routine.getAsJsonObject().add("closedBy", request.get("closedBy"));
				routine.getAsJsonObject().add("closingComment", request.get("closingComment"));
				call.reply(200, routine);
				return;
			}
		}
		call.error(404, "not_found", "No routine " + request.get("blockId"));
	}
}
