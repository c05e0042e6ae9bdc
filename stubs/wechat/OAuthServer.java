package wechat;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * Stand-in for WeChat's OAuth server (https://api.weixin.qq.com/sns/...), a sign-in service that cannot be had
 * here. install() puts in place, once for the JVM, a URL stream handler for https that answers the app's two
 * calls for the users it was given, with no traffic leaving the machine: /sns/oauth2/access_token trades a
 * user's auth code for an access token and the openid, /sns/userinfo gives that user's profile. An unknown code
 * or token gets WeChat's error JSON; any other https address is not found. Plain Java only: the JVM keeps one
 * handler factory for all tests.
 */
public class OAuthServer {
	private static OAuthServer installed;

	private final Map<String, String[]> userByCode = new ConcurrentHashMap<>();
	private final Map<String, String[]> userByToken = new ConcurrentHashMap<>();

	public static synchronized OAuthServer install() {
		if (installed == null) {
			OAuthServer server = new OAuthServer();
			URLStreamHandler https = new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) {
					return server.new Connection(url);
				}
			};
			URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? https : null);
			installed = server;
		}
		return installed;
	}

	/** A user who signs in with the auth code that WeChat hands the app. */
	public void user(String code, String openid, String unionid, String nickname, String headimgurl) {
		userByCode.put(code, new String[] { openid, unionid, nickname, headimgurl });
	}

	private String answer(URL url) {
		Map<String, String> query = new HashMap<>();
		for (String field : String.valueOf(url.getQuery()).split("&")) {
			int eq = field.indexOf('=');
			if (eq > 0) {
				query.put(field.substring(0, eq), URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		if (!"api.weixin.qq.com".equals(url.getHost())) {
			return null;
		}
		if ("/sns/oauth2/access_token".equals(url.getPath())) {
			// Any appid, secret or grant_type is accepted, and a code works again; WeChat checks
			// those and takes each code once.
			String[] user = query.get("code") == null ? null : userByCode.get(query.get("code"));
			if (user == null) {
				return "{\"errcode\":40029,\"errmsg\":\"invalid code\"}";
			}
			String token = UUID.randomUUID().toString();
			userByToken.put(token, user);
			// Unlike WeChat, no refresh_token is given.
			return String.format("{\"access_token\":\"%s\",\"expires_in\":7200,\"openid\":\"%s\",\"scope\":\"snsapi_userinfo\"}",
					token, json(user[0]));
		}
		if ("/sns/userinfo".equals(url.getPath())) {
			String[] user = query.get("access_token") == null ? null : userByToken.get(query.get("access_token"));
			if (user == null || !user[0].equals(query.get("openid"))) {
				return "{\"errcode\":40001,\"errmsg\":\"invalid credential\"}";
			}
			// WeChat's answer also has sex, province, city, country and privilege.
			return String.format("{\"openid\":\"%s\",\"unionid\":\"%s\",\"nickname\":\"%s\",\"headimgurl\":\"%s\"}",
					json(user[0]), json(user[1]), json(user[2]), json(user[3]));
		}
		return null;
	}

	private static String json(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private class Connection extends HttpsURLConnection {
		private String body;

		Connection(URL url) {
			super(url);
		}

		@Override
		public void connect() throws IOException {
			if (!connected) {
				body = answer(url);
				connected = true;
			}
		}

		@Override
		public InputStream getInputStream() throws IOException {
			connect();
			if (body == null) {
				throw new FileNotFoundException(url.toString());
			}
			return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
		}

		@Override
		public int getResponseCode() throws IOException {
			connect();
			return body == null ? HTTP_NOT_FOUND : HTTP_OK;
		}

		@Override
		public void disconnect() {
		}

		@Override
		public boolean usingProxy() {
			return false;
		}

		@Override
		public String getCipherSuite() {
			return null;
		}

		@Override
		public Certificate[] getLocalCertificates() {
			return null;
		}

		@Override
		public Certificate[] getServerCertificates() {
			return null;
		}
	}
}
