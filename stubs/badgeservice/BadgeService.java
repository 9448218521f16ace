/*
 * Stand-in for the badge service, which can't be had here: developers.badgeservice.example (HTTPS)
 * answers /showbadgeforproduct from a table of products, and stats.badgeservice.example (HTTP)
 * records the SDK's event posts so that they can be read back. It serves 127.0.0.1:443 with the
 * default SSL context (javax.net.ssl.keyStore) and 127.0.0.1:80; JVM settings point the two host
 * names at this machine.
 */
package badgeservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

public class BadgeService {

	private final Map<String, Boolean> products = new ConcurrentHashMap<>();
	private final List<Map<String, String>> events = new CopyOnWriteArrayList<>();
	private HttpsServer developers;
	private HttpServer stats;

	public void setShowBadge(String productId, boolean showBadge) {
		products.put(productId, showBadge);
	}

	/**
	 * The form fields of each stats post, in the order received.
	 */
	public List<Map<String, String>> events() {
		return events;
	}

	public void start() throws Exception {
		developers = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		developers.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		developers.createContext("/showbadgeforproduct", exchange -> {
			String answer = answer(form(exchange).get("productId"));
			reply(exchange, answer == null ? 404 : 200, answer == null ? "unknown product" : answer);
		});
		stats = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		stats.createContext("/", exchange -> {
			events.add(form(exchange));
			reply(exchange, 200, "OK");
		});
		developers.start();
		stats.start();
	}

	public void stop() {
		developers.stop(0);
		stats.stop(0);
	}

	/**
	 * The JSON answer for a product, or null for a product that the table doesn't hold.
	 */
	protected String answer(String productId) {
		Boolean show = productId == null ? null : products.get(productId);
		return show == null ? null : "{\"status\":" + (show ? 1 : 0) + "}";
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
