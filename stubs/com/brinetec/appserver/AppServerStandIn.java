/*
 * Stand-in for the application's own server, which cannot be had here: one HTTP server on
 * 127.0.0.1 with the endpoints the app calls. It keeps the forms, messages and files sent to it and
 * lists the forms back, serves JSON data (paged), feeds, pages and files from the folder it is
 * given, and answers the update check from the configuration it is given. Its login endpoints are a
 * sign-in service's plain stand-in: they accept the users they are given.
 */
package com.brinetec.appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppServerStandIn {
	private final HttpServer server;
	private final File folder;
	/** Forms sent, by form name, in order */
	public final Map<String, List<JSONObject>> forms = new HashMap<String, List<JSONObject>>();
	/** Forms sent by e-mail: the address, then the form */
	public final List<String[]> emails = new ArrayList<String[]>();
	/** Messages sent to the owner: pseudo, title, message */
	public final List<String[]> messages = new ArrayList<String[]>();
	/** Files stored, by name */
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** Accepted logins and their passwords */
	public final Map<String, String> users = new HashMap<String, String>();
	public File configuration;
	public int configurationVersion;
	public boolean blocked;

	/**
	 * @param folder holds data/ (JSON as {"items":[...]} and feeds), pages/ and files/
	 */
	public AppServerStandIn(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			try {
				handle(ex, ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()));
			} catch (Exception e) {
				reply(ex, 500, "text/plain", e.toString().getBytes());
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex, String path, Map<String, String> q) throws IOException, JSONException {
		switch (path) {
		case "/remoting/sendform.php":
			forms.computeIfAbsent(q.get("formname"), k -> new ArrayList<JSONObject>()).add(new JSONObject(q.get("form")));
			text(ex, "success");
			return;
		case "/remoting/sendformemail.php":
			emails.add(new String[] {q.get("destemail"), q.get("form")});
			text(ex, "success");
			return;
		case "/remoting/listform.php":
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject form : forms.getOrDefault(q.get("formname"), Collections.<JSONObject>emptyList())) {
				if (matches(form, q))
					list.add(form);
			}
			final String sort = q.getOrDefault("sort", "");
			if (!sort.equals("")) {
				list.sort((a, b) -> a.optString(sort).compareTo(b.optString(sort)));
				if ("1".equals(q.get("sortdir")))
					Collections.reverse(list);
			}
			text(ex, "success" + page(new JSONArray(list), q));
			return;
		case "/remoting/sendmessage.php":
			messages.add(new String[] {q.get("pseudo"), q.get("title"), q.get("message")});
			text(ex, "success");
			return;
		case "/remoting/login.php":
		case "/remoting/partnerlogin.php":
			boolean ok = q.get("pwd") != null && q.get("pwd").equals(users.get(q.get("login")));
			text(ex, "{\"result\":\"" + (ok ? "loginok" : "loginfailed") + "\"}");
			return;
		case "/remoting/storefile.php":
			String name = "f" + (files.size() + 1) + ".jpg";
			files.put(name, ex.getRequestBody().readAllBytes());
			text(ex, "success:" + name);
			return;
		case "/remoting/getfile.php":
			byte[] file = files.get(q.get("file"));
			reply(ex, file == null ? 404 : 200, "image/jpeg", file == null ? new byte[0] : file);
			return;
		case "/remoting/checkupdate.php":
			text(ex, "success:" + configurationVersion + ":" + (blocked ? 1 : 0));
			return;
		case "/remoting/getconfig.php":
			reply(ex, 200, "text/xml; charset=UTF-8", Files.readAllBytes(configuration.toPath()));
			return;
		}
		File served = new File(folder, path);
		if (!served.isFile() || !served.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
			reply(ex, 404, "text/plain", new byte[0]);
		} else if (path.startsWith("/data/") && path.endsWith(".json")) {
			String json = new String(Files.readAllBytes(served.toPath()), StandardCharsets.UTF_8);
			text(ex, "success" + page(new JSONObject(json).getJSONArray("items"), q));
		} else {
			reply(ex, 200, path.endsWith(".html") ? "text/html; charset=UTF-8" : path.endsWith(".rss") ? "text/xml; charset=UTF-8" : "application/octet-stream",
					Files.readAllBytes(served.toPath()));
		}
	}

	/** The search text in a value, and each filter criteria=value */
	private static boolean matches(JSONObject form, Map<String, String> q) {
		String search = q.getOrDefault("s", "");
		if (!search.equals("") && !form.toString().contains(search))
			return false;
		int filters = Integer.parseInt(q.getOrDefault("fcount", "0"));
		for (int f = 0; f < filters; f++) {
			if (!form.optString(q.get("f" + f + "c")).equals(q.get("f" + f + "v")))
				return false;
		}
		return true;
	}

	/** The items from si, cnt of them at most, with the total count */
	private static String page(JSONArray items, Map<String, String> q) throws JSONException {
		int start = Integer.parseInt(q.getOrDefault("si", "0"));
		int count = Integer.parseInt(q.getOrDefault("cnt", "10"));
		JSONArray page = new JSONArray();
		for (int i = start; i < Math.min(items.length(), start + count); i++)
			page.put(items.get(i));
		return new JSONObject().put("totalItems", items.length()).put("items", page).toString();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return q;
	}

	private static void text(HttpExchange ex, String body) throws IOException {
		reply(ex, 200, "text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
