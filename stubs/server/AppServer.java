/*
 * Stand-in for the app's server, JDK only. GET serves the files of its data folder (app JSON,
 * promo messages, images); POST does the work: device registration hands out ids, the mailing
 * list keeps the emails, Facebook registration keeps one profile per token, login checks email
 * and password against data/users.txt ("email password" a line) and hands out a session token,
 * logout ends that session. Replies are JSON.
 *
 * Alone: java stubs/server/AppServer.java [port] [data folder]   (8765 and stubs/server/data)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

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
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves each request through handle: a POST body is read as a URL-encoded form and passed, with
 * the first path segment, to post, which builds its JSON reply by hand; any other method gets the
 * named file under the data folder, or 404 with no body. Device ids, emails, Facebook profiles and
 * sessions live only in memory, so a restart loses them.
 */
public class AppServer implements HttpHandler {
	public final List<String> emails = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> facebookProfiles = new ConcurrentHashMap<String, String>();
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private final AtomicInteger devices = new AtomicInteger();
	private final File data;

	private AppServer(File data) {
		this.data = data;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;

		start(port, new File(args.length > 1 ? args[1] : "stubs/server/data"));
		System.out.println("App server on http://localhost:" + port + "/");
	}

	public static AppServer start(int port, File data) throws IOException {
		AppServer server = new AppServer(data);
		HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);

		http.createContext("/", server);
		http.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		byte[] body = new byte[0];
		int status = 200;

		if ("POST".equals(exchange.getRequestMethod())) {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			body = post(path.split("/")[0], parseForm(form)).getBytes(StandardCharsets.UTF_8);
		} else if (new File(data, path).isFile()) {
			body = Files.readAllBytes(new File(data, path).toPath());
		} else {
			status = 404;
		}

		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String post(String action, Map<String, String> form) throws IOException {
		String token = form.get("token");

		switch (action) {
		case "register":
			return "{\"id\": \"" + devices.incrementAndGet() + "\"}";
		case "mailing_list":
			emails.add(form.get("email"));
			return "{\"result\": \"ok\"}";
		case "facebook":
			String profile = facebookProfiles.get(token);
			if (profile == null) {
				profile = profile("Facebook user " + (facebookProfiles.size() + 1), token);
				facebookProfiles.put(token, profile);
			}
			return "{\"user_profile\": " + profile + "}";
		case "login":
			for (String line : Files.readAllLines(new File(data, "users.txt").toPath())) {
				String[] user = line.trim().split("\\s+");

				if (user.length == 2 && user[0].equals(form.get("email")) && user[1].equals(form.get("password"))) {
					token = UUID.randomUUID().toString();
					sessions.put(token, user[0]);
					return "{\"user_profile\": " + profile(user[0], token) + "}";
				}
			}
			return "{\"error\": \"wrong email or password\"}";
		case "logout":
			return sessions.remove(token == null ? "" : token) != null ? "{\"result\": \"ok\"}" : "{\"error\": \"no such session\"}";
		default:
			return "{\"error\": \"unknown action\"}";
		}
	}

	private static String profile(String name, String token) {
		return "{\"name\": \"" + name + "\", \"token\": \"" + token + "\"}";
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> values = new HashMap<String, String>();

		for (String pair : form.split("&")) {
			String[] keyValue = pair.split("=", 2);

			if (keyValue.length == 2) {
				values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
			}
		}
		return values;
	}
}
