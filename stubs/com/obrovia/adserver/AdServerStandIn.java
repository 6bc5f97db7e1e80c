/*
 * Stand-in for the ad service (ads, stats and favorites servers), which cannot be had here.
 * One HTTP server on 127.0.0.1: getads.php answers the ads XML file it is given, without the ads of
 * the categories in nocat and ordered as sort asks, upstats.php keeps the stats posted,
 * favupdate.php answers the distance of each asked ad from that ad's own element in the same file,
 * and leaves out an ad that has none.
 * Run: java ... com.obrovia.adserver.AdServerStandIn PORT ADS_XML_FILE
 */
package com.obrovia.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServerStandIn {
	/** One ad element of the ads file, with the blank after it */
	private static final Pattern AD = Pattern.compile("<ad\\b.*?</ad>\\s*", Pattern.DOTALL);
	private final HttpServer server;
	private final File adsFile;
	/** Each stats JSON posted to upstats.php, in order */
	public final List<String> uploadedStats = new ArrayList<String>();
	/** Query strings of the getads.php requests, in order */
	public final List<String> adsRequests = new ArrayList<String>();

	public AdServerStandIn(int port, File adsFile) throws IOException {
		this.adsFile = adsFile;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/remoting/getads.php", ex -> {
			String query = ex.getRequestURI().getRawQuery();
			adsRequests.add(query);
			String ads = new String(Files.readAllBytes(adsFile.toPath()), StandardCharsets.UTF_8);
			reply(ex, 200, "text/xml; charset=UTF-8", chooseAds(ads, query).getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/remoting/upstats.php", ex -> {
			uploadedStats.add(formField(ex, "stats"));
			reply(ex, 200, "text/plain", "OK".getBytes());
		});
		server.createContext("/remoting/favupdate.php", ex -> {
			String ads = new String(Files.readAllBytes(adsFile.toPath()), StandardCharsets.UTF_8);
			StringBuilder json = new StringBuilder("{\"ads\":[");
			Matcher ids = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]*)\"").matcher(String.valueOf(formField(ex, "input")));
			while (ids.find()) {
				Matcher ad = AD.matcher(ads);
				String distance = null;
				while (distance == null && ad.find())
					distance = ids.group(1).equals(element(ad.group(), "id")) ? element(ad.group(), "distance") : null;
				if (distance != null) {
					json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
						.append("{\"id\":\"").append(ids.group(1)).append("\",\"distance\":").append(distance).append("}");
				}
			}
			reply(ex, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The server's choice: the ads of the list whose catid is not in nocat, by distance for
	 * sort=proximity or by validityend for sort=expdate (ads without the value last), else in file order.
	 */
	private static String chooseAds(String ads, String query) throws IOException {
		List<String> hidden = Arrays.asList(String.valueOf(field(query, "nocat")).split(","));
		String sort = field(query, "sort");
		String key = "proximity".equals(sort) ? "distance" : "expdate".equals(sort) ? "validityend" : null;
		Matcher ad = AD.matcher(ads);
		List<String> chosen = new ArrayList<String>();
		int start = -1, end = 0;
		while (ad.find()) {
			start = start < 0 ? ad.start() : start;
			end = ad.end();
			if (!hidden.contains(element(ad.group(), "catid")))
				chosen.add(ad.group());
		}
		if (key != null)
			chosen.sort(Comparator.comparingDouble(a -> {
				String value = element(a, key);
				return value == null ? Double.MAX_VALUE : Double.parseDouble(value);
			}));
		return start < 0 ? ads : ads.substring(0, start) + String.join("", chosen) + ads.substring(end);
	}

	private static String element(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1).trim() : null;
	}

	private static String formField(HttpExchange ex, String name) throws IOException {
		return field(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), name);
	}

	/** The decoded value of the field in a URL-encoded body or query, or null */
	private static String field(String body, String name) throws IOException {
		for (String pair : String.valueOf(body).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv[0].equals(name)) {
				return kv.length > 1 ? URLDecoder.decode(kv[1], "ISO-8859-1") : "";
			}
		}
		return null;
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		AdServerStandIn s = new AdServerStandIn(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Ad service stand-in on http://127.0.0.1:" + s.getPort());
	}
}
