/*
 * Stand-in for the ad service (ads, stats and favorites servers), which cannot be had here.
 * One HTTP server on 127.0.0.1: getads.php answers the ads XML file it is given, upstats.php keeps
 * the stats posted, favupdate.php answers the distance of each asked ad from that same file.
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
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServerStandIn {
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
			adsRequests.add(ex.getRequestURI().getRawQuery());
			reply(ex, 200, "text/xml; charset=UTF-8", Files.readAllBytes(adsFile.toPath()));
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
				Matcher ad = Pattern.compile("<id>" + Pattern.quote(ids.group(1)) + "</id>.*?<distance>([0-9.]+)</distance>", Pattern.DOTALL).matcher(ads);
				if (ad.find()) {
					json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
						.append("{\"id\":\"").append(ids.group(1)).append("\",\"distance\":").append(ad.group(1)).append("}");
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

	private static String formField(HttpExchange ex, String name) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String pair : body.split("&")) {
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
