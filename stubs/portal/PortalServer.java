package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the portal's server (http://www.portal.example), which the app cannot have here: a small HTTP
 * server on loopback. start() points the JVM's standard proxy setting (http.proxyHost / http.proxyPort) at it,
 * so that the app's own http URLs reach it unchanged. It answers /checkUpdate from the release it was given,
 * signs a WeChat user in at /user/login/wechat_app (code "0" and that user's address; code "1" without an
 * openid), and serves the files it was given; anything else is 404.
 */
public class PortalServer {
	private static PortalServer running;

	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private volatile String release;

	/** The one server of this JVM, started on first use. */
	public static synchronized PortalServer start() throws IOException {
		if (running == null) {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			running = new PortalServer();
			server.createContext("/", running::answer);
			server.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		}
		return running;
	}

	/** The release that /checkUpdate announces. */
	public void release(int versionCode, String url, boolean force) {
		release = String.format("{\"code\":\"0\",\"version_code\":%d,\"url\":\"%s\",\"force_update_flag\":\"%s\"}",
				versionCode, url, force ? "1" : "0");
	}

	/** A file served at path, such as a picture. */
	public void serve(String path, byte[] body) {
		files.put(path, body);
	}

	private static String login(HttpExchange exchange) throws IOException {
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String openid = "";
		for (String field : form.split("&")) {
			if (field.startsWith("openid=")) {
				openid = URLDecoder.decode(field.substring("openid=".length()), StandardCharsets.UTF_8);
			}
		}
		if (openid.isEmpty() || "null".equals(openid)) {
			return "{\"code\":\"1\",\"msg\":\"openid missing\"}";
		}
		return "{\"code\":\"0\",\"data\":\"http://" + exchange.getRequestHeaders().getFirst("Host")
				+ "/user/home?openid=" + URLEncoder.encode(openid, StandardCharsets.UTF_8) + "\"}";
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = "/checkUpdate".equals(path) && release != null
				? release.getBytes(StandardCharsets.UTF_8) : files.get(path);
		if ("/user/login/wechat_app".equals(path)) {
			body = login(exchange).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}
}
