/*
 * Stand-in for Facebook's Graph server, which can't be reached from here. It answers the SDK's
 * https requests in-process, through a URLStreamHandlerFactory: GET graph.<domain>/v2.x/me and
 * me/friends, for the account that the login page issued the request's access token to. A token
 * it did not issue gets Graph's OAuth error (code 190), an unknown path an error, and any other
 * https host fails, so nothing leaves the machine.
 */
package facebookstub;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GraphServer {
	private static final Map<String, JSONObject> accountsByToken = new ConcurrentHashMap<>();
	private static boolean installed;

	private GraphServer() {
	}

	/** Answers https from now on. The JVM takes one such factory, so a second call does nothing. */
	public static synchronized void install() {
		if (!installed) {
			URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler() : null);
			installed = true;
		}
	}

	/** A new access token for the account, as issued when the player logs in. */
	static String issueToken(JSONObject account) {
		String token = UUID.randomUUID().toString().replace("-", "");
		accountsByToken.put(token, account);
		return token;
	}

	private static final class Handler extends URLStreamHandler {
		@Override
		protected URLConnection openConnection(URL url) throws IOException {
			if (!url.getHost().startsWith("graph.")) {
				throw new UnknownHostException(url.getHost() + " is not served here");
			}
			return new Connection(url);
		}
	}

	private static final class Connection extends HttpURLConnection {
		private byte[] body;

		Connection(URL url) {
			super(url);
		}

		@Override
		public void connect() {
			if (connected) {
				return;
			}
			connected = true;
			try {
				answer();
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		private void answer() throws JSONException {
			JSONObject account = accountsByToken.get(String.valueOf(parameter("access_token")));
			String path = url.getPath().replaceFirst("^/v\\d+\\.\\d+/", "");
			if (account == null) {
				error(400, "OAuthException", 190, "Invalid OAuth access token.");
			} else if (!"GET".equals(method)) {
				error(400, "GraphMethodException", 100, "Unsupported " + method + " request.");
			} else if (path.equals("me")) {
				ok(new JSONObject().put("id", account.getString("id")).put("name", account.getString("name")));
			} else if (path.equals("me/friends")) {
				// Returns the account's whole friends list under "data", unlike Graph, which lists
				// only friends who also use the app.
				ok(new JSONObject().put("data", account.getJSONArray("friends")));
			} else {
				error(404, "GraphMethodException", 100, "Unknown path: " + path);
			}
		}

		private String parameter(String name) {
			String query = url.getQuery() == null ? "" : url.getQuery();
			for (String pair : query.split("&")) {
				String[] parts = pair.split("=", 2);
				if (parts.length == 2 && parts[0].equals(name)) {
					return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
				}
			}
			return null;
		}

		private void ok(JSONObject json) {
			responseCode = HTTP_OK;
			body = json.toString().getBytes(StandardCharsets.UTF_8);
		}

		private void error(int status, String type, int code, String message) throws JSONException {
			responseCode = status;
			JSONObject error = new JSONObject().put("message", message).put("type", type).put("code", code);
			body = new JSONObject().put("error", error).toString().getBytes(StandardCharsets.UTF_8);
		}

		@Override
		public int getResponseCode() {
			connect();
			return responseCode;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			connect();
			if (responseCode >= 400) {
				// A 404 gives a plain IOException here, whereas the JDK's HttpURLConnection throws
				// FileNotFoundException.
				throw new IOException("HTTP " + responseCode + " for " + url);
			}
			return new ByteArrayInputStream(body);
		}

		@Override
		public InputStream getErrorStream() {
			return connected && responseCode >= 400 ? new ByteArrayInputStream(body) : null;
		}

		@Override
		public void disconnect() {
		}

		@Override
		public boolean usingProxy() {
			return false;
		}
	}
}
