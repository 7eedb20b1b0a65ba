/*
 * Stand-in for the e-signature service's REST API, which can't be had here. It answers the calls
 * listed in the project's api-calls notes, and nothing else, from a seed data file
 * (stubs/esign/seed.json): it checks each request's credential, filters, pages and counts the
 * packages, computes the usage report, builds download zips, evidence summaries and documents as
 * small PDFs, serves attachments, and forgets deleted packages. State lives in memory only.
 * It serves under the base path /esign: the tool joins the base URL and its paths with extra
 * slashes, and a base with a path keeps those joins valid request paths.
 *
 * Start: mvn -q compile exec:java@standin [-Dstandin.port=8089] [-Dstandin.seed=FILE]
 */
package esign;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInServer {

	private static final String BASE_PATH = "/esign";

	private final JSONObject seed;
	private final Map<String, JSONObject> userAccounts = new HashMap<>();
	private final Map<String, JSONObject> sessions = new HashMap<>();
	private final Map<String, JSONObject> accessTokens = new HashMap<>();
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		StandInServer standIn = new StandInServer(System.getProperty("standin.seed", "stubs/esign/seed.json"));
		standIn.start(Integer.getInteger("standin.port", 8089));
		System.out.println("Stand-in e-signature service running. Type this URL into the on-prem field: " + standIn.url());
	}

	public StandInServer(String seedFile) throws IOException {
		seed = JSON.parseObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
		for (JSONObject account : seed.getJSONArray("accounts").toJavaList(JSONObject.class)) {
			JSONArray users = account.getJSONArray("users");
			// An account may ask for many plain senders, e.g. to reach the tool's 2000-sender mode.
			for (int i = 1; i <= account.getIntValue("generatedSenders"); i++) {
				JSONObject sender = new JSONObject(true);
				sender.put("id", account.getString("id") + "-sender-" + i);
				sender.put("firstName", "Sender");
				sender.put("lastName", String.valueOf(i));
				sender.put("email", "sender" + i + "@" + account.getString("id") + ".test");
				sender.put("status", "ACTIVE");
				sender.put("type", "REGULAR");
				users.add(sender);
			}
			for (int i = 0; i < users.size(); i++) {
				userAccounts.put(users.getJSONObject(i).getString("id"), account);
			}
		}
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(BASE_PATH, this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			// The tool joins paths with extra slashes: runs of slashes count as one.
			String path = ex.getRequestURI().getPath().substring(BASE_PATH.length()).replaceAll("/+", "/");
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			String method = ex.getRequestMethod();
			if (method.equals("POST") && path.equals("/auth")) {
				JSONObject body = body(ex);
				JSONObject user = findUser(u -> body.getString("email") != null && body.getString("email").equalsIgnoreCase(u.getString("email"))
						&& body.getString("password") != null && body.getString("password").equals(u.getString("password")));
				if (user == null) {
					error(ex, 401, "Wrong email or password.");
					return;
				}
				json(ex, new JSONObject().fluentPut("sessionToken", newToken(sessions, user)));
				return;
			}
			if (method.equals("POST") && path.equals("/apitoken/clientApp/accessToken")) {
				JSONObject body = body(ex);
				JSONObject user = findUser(u -> body.getString("clientId") != null && body.getString("clientId").equals(u.getString("clientId"))
						&& body.getString("secret") != null && body.getString("secret").equals(u.getString("clientSecret")));
				if (user == null) {
					error(ex, 401, "Wrong client id or secret.");
					return;
				}
				json(ex, new JSONObject().fluentPut("accessToken", newToken(accessTokens, user)));
				return;
			}
			JSONObject user = authenticate(ex);
			if (user == null) {
				return;
			}
			JSONObject account = userAccounts.get(user.getString("id"));
			String[] parts = path.substring(1).split("/");
			if (method.equals("GET") && path.equals("/api/session/apiKey")) {
				if (user.getString("apiKey") == null) {
					error(ex, 404, "This user has no API key.");
				} else {
					json(ex, new JSONObject().fluentPut("apiKey", user.getString("apiKey")));
				}
			} else if (method.equals("GET") && path.equals("/api/session")) {
				JSONObject session = new JSONObject(true);
				session.put("account", new JSONObject().fluentPut("owner", account.getString("owner")));
				JSONObject sessionUser = new JSONObject(true);
				for (String key : new String[] { "id", "firstName", "lastName", "email", "status", "type" }) {
					sessionUser.put(key, user.getString(key));
				}
				session.put("user", sessionUser);
				session.put("features", new JSONObject().fluentPut("rolesAndPermissions", account.getBooleanValue("rolesAndPermissions")));
				json(ex, session);
			} else if (method.equals("GET") && path.equals("/api/account/senders")) {
				senders(ex, account, query);
			} else if (method.equals("GET") && parts.length == 5 && path.startsWith("/api/account/senders/") && parts[4].equals("roles")) {
				JSONObject sender = findUser(u -> u.getString("id").equals(parts[3]));
				if (sender == null || userAccounts.get(parts[3]) != account) {
					error(ex, 404, "No such sender.");
				} else {
					send(ex, 200, JSON.toJSONBytes(sender.containsKey("roles") ? sender.getJSONArray("roles") : new JSONArray()), "application/json");
				}
			} else if (method.equals("GET") && path.equals("/api/eslTimeZones")) {
				json(ex, new JSONObject().fluentPut("results", seed.getJSONArray("timezones")));
			} else if (method.equals("GET") && path.equals("/api/reports/usage")) {
				usage(ex, account, query);
			} else if (method.equals("GET") && path.equals("/api/reports/transaction-summary")) {
				transactionSummary(ex, account, query);
			} else if (parts.length >= 3 && parts[1].equals("packages")) {
				JSONObject pkg = findPackage(account, parts[2]);
				if (pkg == null) {
					error(ex, 404, "Package " + parts[2] + " not found.");
				} else if (method.equals("DELETE") && parts.length == 3) {
					account.getJSONArray("packages").remove(pkg);
					json(ex, new JSONObject());
				} else if (method.equals("GET") && parts.length == 4 && parts[3].equals("download")) {
					download(ex, pkg, query);
				} else if (method.equals("GET") && parts.length == 5 && parts[3].equals("attachment")) {
					attachment(ex, pkg, parts[4]);
				} else if (method.equals("GET") && parts.length == 4 && parts[3].equals("fieldSummary")) {
					fieldSummary(ex, pkg);
				} else {
					error(ex, 404, "No such call: " + method + " " + path);
				}
			} else {
				error(ex, 404, "No such call: " + method + " " + path);
			}
		} catch (RuntimeException e) {
			error(ex, 400, "Bad request: " + e.getMessage());
		}
	}

	/** The user behind the request's API key, session cookie or bearer token; answers 401 and gives null otherwise. */
	private JSONObject authenticate(HttpExchange ex) throws IOException {
		String authorization = ex.getRequestHeaders().getFirst("Authorization");
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		JSONObject user = null;
		if (authorization != null && authorization.startsWith("Basic ")) {
			String apiKey = authorization.substring("Basic ".length());
			user = findUser(u -> apiKey.equals(u.getString("apiKey")));
		} else if (authorization != null && authorization.startsWith("Bearer ")) {
			user = accessTokens.get(authorization.substring("Bearer ".length()));
		} else if (cookie != null && cookie.contains("ESIGNLIVE_SESSION_ID=")) {
			user = sessions.get(cookie.replaceAll(".*ESIGNLIVE_SESSION_ID=([^;]*).*", "$1"));
		}
		if (user == null) {
			error(ex, 401, authorization == null && cookie == null ? "No credentials were given." : "The credentials given are not valid.");
		}
		return user;
	}

	private void senders(HttpExchange ex, JSONObject account, Map<String, String> query) throws IOException {
		JSONArray users = account.getJSONArray("users");
		JSONObject answer = new JSONObject(true).fluentPut("count", users.size());
		if (query.containsKey("from")) {
			JSONArray results = new JSONArray();
			for (JSONObject user : page(users.toJavaList(JSONObject.class), query)) {
				JSONObject sender = new JSONObject(true);
				for (String key : new String[] { "id", "firstName", "lastName", "email", "status" }) {
					sender.put(key, user.getString(key));
				}
				results.add(sender);
			}
			answer.put("results", results);
		}
		json(ex, answer);
	}

	private void usage(HttpExchange ex, JSONObject account, Map<String, String> query) throws IOException {
		Map<String, JSONObject> counts = new java.util.LinkedHashMap<>();
		for (JSONObject pkg : inRange(account, query)) {
			JSONObject packages = counts.computeIfAbsent(pkg.getString("ownerUid"), id -> new JSONObject(true));
			String key = pkg.getString("statusAsString").toLowerCase();
			packages.put(key, packages.getIntValue(key) + 1);
		}
		JSONArray senders = new JSONArray();
		counts.forEach((id, packages) -> senders.add(new JSONObject(true).fluentPut("sender", new JSONObject().fluentPut("id", id))
				.fluentPut("packages", packages)));
		json(ex, new JSONObject().fluentPut("senders", senders));
	}

	private void transactionSummary(HttpExchange ex, JSONObject account, Map<String, String> query) throws IOException {
		List<JSONObject> matches = inRange(account, query);
		if (query.containsKey("status")) {
			String status = query.get("status").toUpperCase();
			// The draft query also answers declined, expired and opted-out packages.
			List<String> statuses = status.equals("DRAFT") ? List.of("DRAFT", "DECLINED", "EXPIRED", "OPTED_OUT") : List.of(status);
			matches = matches.stream().filter(p -> statuses.contains(p.getString("statusAsString"))).collect(Collectors.toList());
		}
		if (query.containsKey("senderId")) {
			// A sender's packages are those it owns and those it is a signer of.
			JSONObject sender = findUser(u -> u.getString("id").equals(query.get("senderId")));
			String email = sender == null ? null : sender.getString("email");
			matches = matches.stream().filter(p -> p.getString("ownerUid").equals(query.get("senderId")) || signerEmails(p).contains(email))
					.collect(Collectors.toList());
		}
		JSONArray content = new JSONArray();
		content.addAll(page(matches, query));
		json(ex, new JSONObject(true).fluentPut("totalElements", matches.size()).fluentPut("content", content));
	}

	private void download(HttpExchange ex, JSONObject pkg, Map<String, String> query) throws IOException {
		boolean evidence = "true".equals(query.get("evidenceSummary"));
		boolean flatten = "true".equals(query.get("flatten"));
		byte[] summary = evidence ? evidenceSummary(pkg) : new byte[0];
		if (!"true".equals(query.get("documents"))) {
			send(ex, 200, summary, "application/pdf");
			return;
		}
		Map<String, byte[]> files = new java.util.LinkedHashMap<>();
		for (JSONObject doc : pkg.getJSONArray("documents").toJavaList(JSONObject.class)) {
			files.put(doc.getString("name") + ".pdf", pdf(doc.getString("name"), "Package: " + pkg.getString("name") + " (" + pkg.getString("uid") + ")",
					"Description: " + doc.getString("description"), flatten ? "Flattened document" : "Active document"));
		}
		if (evidence) {
			files.put("evidence-summary.pdf", summary);
		}
		send(ex, 200, zip(files), "application/zip");
	}

	private void attachment(HttpExchange ex, JSONObject pkg, String attachmentId) throws IOException {
		for (JSONObject role : pkg.getJSONArray("roles").toJavaList(JSONObject.class)) {
			for (JSONObject requirement : role.getJSONArray("attachmentRequirements").toJavaList(JSONObject.class)) {
				if (requirement.getString("id").equals(attachmentId) && "COMPLETE".equals(requirement.getString("status"))) {
					// One file comes as itself, several as one zip.
					Map<String, byte[]> files = new java.util.LinkedHashMap<>();
					for (JSONObject file : requirement.getJSONArray("files").toJavaList(JSONObject.class)) {
						files.put(file.getString("name"), ("Attachment " + file.getString("name") + " for " + requirement.getString("name")
								+ " of package " + pkg.getString("uid")).getBytes(StandardCharsets.UTF_8));
					}
					send(ex, 200, files.size() == 1 ? files.values().iterator().next() : zip(files), "application/octet-stream");
					return;
				}
			}
		}
		error(ex, 404, "No uploaded attachment " + attachmentId + " in package " + pkg.getString("uid") + ".");
	}

	private void fieldSummary(HttpExchange ex, JSONObject pkg) throws IOException {
		JSONArray fields = new JSONArray();
		for (JSONObject doc : pkg.getJSONArray("documents").toJavaList(JSONObject.class)) {
			for (JSONObject approval : doc.getJSONArray("approvals").toJavaList(JSONObject.class)) {
				for (JSONObject field : approval.getJSONArray("fields").toJavaList(JSONObject.class)) {
					fields.add(new JSONObject(true).fluentPut("fieldName", field.getString("name")).fluentPut("fieldId", field.getString("id"))
							.fluentPut("fieldValue", field.getString("value")));
				}
			}
		}
		send(ex, 200, JSON.toJSONBytes(fields), "application/json");
	}

	private byte[] evidenceSummary(JSONObject pkg) {
		List<String> lines = new java.util.ArrayList<>(List.of("Evidence Summary", "Package: " + pkg.getString("name") + " (" + pkg.getString("uid") + ")",
				"Status: " + pkg.getString("statusAsString"), "Created: " + pkg.getString("creationDate"), "Updated: " + pkg.getString("updateDate")));
		signerEmails(pkg).forEach(email -> lines.add("Signer: " + email));
		return pdf(lines.toArray(new String[0]));
	}

	/** Packages of the account whose last update lies between startDate and endDate, both included. */
	private List<JSONObject> inRange(JSONObject account, Map<String, String> query) {
		String start = query.containsKey("startDate") ? query.get("startDate") : query.get("from");
		String end = query.containsKey("endDate") ? query.get("endDate") : query.get("to");
		Instant from = Instant.parse(start);
		Instant to = Instant.parse(end);
		return account.getJSONArray("packages").toJavaList(JSONObject.class).stream().filter(p -> {
			Instant updated = Instant.parse(p.getString("updateDate"));
			return !updated.isBefore(from) && !updated.isAfter(to);
		}).collect(Collectors.toList());
	}

	/** The 1-based, inclusive from..to slice of the list. */
	private static <T> List<T> page(List<T> items, Map<String, String> query) {
		int from = Math.max(1, Integer.parseInt(query.get("from")));
		int to = Math.min(items.size(), Integer.parseInt(query.get("to")));
		return from > to ? List.of() : items.subList(from - 1, to);
	}

	private static List<String> signerEmails(JSONObject pkg) {
		return pkg.getJSONArray("roles").toJavaList(JSONObject.class).stream()
				.flatMap(r -> r.getJSONArray("signers").toJavaList(JSONObject.class).stream()).map(s -> s.getString("email"))
				.collect(Collectors.toList());
	}

	private JSONObject findPackage(JSONObject account, String uid) {
		return account.getJSONArray("packages").toJavaList(JSONObject.class).stream().filter(p -> p.getString("uid").equals(uid)).findFirst()
				.orElse(null);
	}

	private JSONObject findUser(java.util.function.Predicate<JSONObject> test) {
		return seed.getJSONArray("accounts").toJavaList(JSONObject.class).stream()
				.flatMap(a -> a.getJSONArray("users").toJavaList(JSONObject.class).stream()).filter(test).findFirst().orElse(null);
	}

	private static String newToken(Map<String, JSONObject> tokens, JSONObject user) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, user);
		return token;
	}

	/** A one-page PDF showing the given lines. */
	static byte[] pdf(String... lines) {
		StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 780 Td 16 TL");
		for (String line : lines) {
			text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
		}
		text.append(" ET");
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xrefOffset = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xrefOffset)
				.append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private static byte[] zip(Map<String, byte[]> files) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				zip.putNextEntry(new ZipEntry(file.getKey()));
				zip.write(file.getValue());
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	private static JSONObject body(HttpExchange ex) throws IOException {
		JSONObject body = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		return body == null ? new JSONObject() : body;
	}

	private static void json(HttpExchange ex, Object answer) throws IOException {
		send(ex, 200, JSON.toJSONBytes(answer), "application/json");
	}

	private static void error(HttpExchange ex, int status, String message) throws IOException {
		send(ex, status, JSON.toJSONBytes(new JSONObject(true).fluentPut("code", status).fluentPut("message", message)), "application/json");
	}

	private static void send(HttpExchange ex, int status, byte[] body, String contentType) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
