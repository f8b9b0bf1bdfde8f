// Stand-in for Twitter's API server, which can't be had here: a small HTTP server on 127.0.0.1 that
// twitter4j is pointed at through its own settings (system properties). Signing in is a plain
// stand-in: the authorize page approves at once. Posting does the real work: it takes only access
// tokens that it issued for verifiers that it issued, and keeps each post's text and picture.
package twitterserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles each request under one lock, in the OAuth order of request token, authorize and access
 * token, then posts. The maps tie each step's token to the previous step's, and issued numbers
 * every token and verifier. Unlike Twitter, it never checks an OAuth signature or a token secret,
 * so any signing passes.
 */
public class TwitterServer {
	/** A post as it arrived: its text and the picture's bytes. */
	public static class Post {
		public final String text;
		public final byte[] media;

		Post(String text, byte[] media) {
			this.text = text;
			this.media = media;
		}
	}

	private static TwitterServer running;

	public final List<Post> posts = new ArrayList<>();
	private final Map<String, String> callbacks = new HashMap<>();
	private final Map<String, String> verifiers = new HashMap<>();
	private final Map<String, String> accessTokens = new HashMap<>();
	private int issued = 0;

	/** Starts the server once and points twitter4j at it. */
	public static synchronized TwitterServer start() throws IOException {
		if (running == null) {
			running = new TwitterServer();
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", running::handle);
			server.start();
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
			System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
			System.setProperty("twitter4j.oauth.authorizationURL", base + "/oauth/authorize");
			System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
		}
		return running;
	}

	/** Forgets every access token issued, as when the user takes back the app's access. */
	public synchronized void revokeAccess() {
		accessTokens.clear();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> oauth = oauthParameters(exchange.getRequestHeaders().getFirst("Authorization"));
		// twitter4j sends oauth_callback and oauth_verifier in the form body
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			oauth.putAll(query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		}
		if (path.equals("/oauth/request_token")) {
			String token = "request-" + ++issued;
			callbacks.put(token, oauth.get("oauth_callback"));
			reply(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=secret-" + issued
					+ "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authorize")) {
			String token = query(exchange.getRequestURI().getRawQuery()).get("oauth_token");
			if (!callbacks.containsKey(token)) {
				reply(exchange, 404, "unknown request token");
				return;
			}
			String verifier = "verifier-" + ++issued;
			verifiers.put(token, verifier);
			exchange.getResponseHeaders().add("Location",
					callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
			reply(exchange, 302, "");
		} else if (path.equals("/oauth/access_token")) {
			String token = oauth.get("oauth_token");
			String verifier = oauth.get("oauth_verifier");
			if (verifier == null || !verifier.equals(verifiers.remove(token))) {
				reply(exchange, 401, "invalid verifier");
				return;
			}
			String access = "access-" + ++issued;
			accessTokens.put(access, "access-secret-" + issued);
			// Every sign-in gets the fixed user_id 1 and screen_name painter, whereas Twitter
			// returns the account that approved.
			reply(exchange, 200, "oauth_token=" + access + "&oauth_token_secret=" + accessTokens.get(access)
					+ "&user_id=1&screen_name=painter");
		} else if (path.equals("/1.1/statuses/update_with_media.json")) {
			if (!accessTokens.containsKey(oauth.get("oauth_token"))) {
				reply(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
				return;
			}
			Map<String, byte[]> parts = multipart(exchange);
			String text = new String(parts.get("status"), StandardCharsets.UTF_8);
			posts.add(new Post(text, parts.get("media[]")));
			// The status returned holds only id, text and user, far fewer fields than a Twitter
			// status. Its id is the running post count, so the first post gets 1.
			reply(exchange, 200, "{\"id\":" + posts.size() + ",\"text\":\"" + text.replace("\\", "\\\\")
					.replace("\"", "\\\"").replace("\n", "\\n") + "\",\"user\":{\"id\":1,\"screen_name\":\"painter\"}}");
		} else {
			reply(exchange, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
		}
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> oauthParameters(String header) {
		Map<String, String> values = new HashMap<>();
		if (header != null) {
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
			while (m.find()) {
				values.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static Map<String, String> query(String query) {
		Map<String, String> values = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	/** The parts of a multipart/form-data body by name; ISO-8859-1 keeps the bytes as they are. */
	private static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, byte[]> parts = new HashMap<>();
		for (String part : body.split(Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (split < 0 || !name.find() || name.start() > split) {
				continue;
			}
			String content = part.substring(split + 4, part.length() - 2);
			parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
		}
		return parts;
	}
}
