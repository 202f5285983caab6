/*
 * Stand-in for the app's API server, which can't be had. It listens on 127.0.0.1; the app reaches
 * it through the JVM's HTTP proxy setting, so every absolute URL arrives here unchanged:
 * - POST .../ru.service.server/: the page stubs/pages/<pid>.xml, each {label} in it replaced by
 *   the text that formfields ("label::text" pairs joined by "**") carries for that label;
 * - GET ?query_type=setup: the headers of stubs/channels/<channel_id>.properties; getvid: a part
 *   of exactly S<quality> bytes of stubs/channels/sample.3gp; getpic: stubs/channels/picture.png;
 * - any other GET: the file under stubs/ named by the URL's path.
 * Anything missing answers 404. Each request is printed on standard output.
 * Usage: ApiServer <port> [stubs folder]
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class ApiServer implements HttpHandler {
	private final File root;
	private final HttpServer server;
	/** Every request, as printed. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** How long each answer waits, for a slow server. */
	public volatile long delayMillis = 0;
	/** The channel of each user's last setup, which the part requests don't repeat. */
	private final Map<String, Properties> channels = new HashMap<String, Properties>();

	public ApiServer(File root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		ApiServer server = new ApiServer(new File(args.length > 1 ? args[1] : "stubs"), Integer.parseInt(args[0]));
		System.out.println("stand-in API server on 127.0.0.1:" + server.port());
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
			String line = exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body);
			System.out.println(line);
			requests.add(line);
			Thread.sleep(delayMillis);
			Map<String, String> query = parse(exchange.getRequestURI().getRawQuery(), "&");
			if (exchange.getRequestMethod().equals("POST")) {
				page(exchange, parse(body, "&"));
			} else if (query.containsKey("query_type")) {
				broadcast(exchange, query);
			} else {
				send(exchange, 200, file(exchange.getRequestURI().getPath()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, null);
		} finally {
			exchange.close();
		}
	}

	private void page(HttpExchange exchange, Map<String, String> form) throws IOException {
		byte[] page = file("/pages/" + form.get("pid") + ".xml");
		if (page == null) {
			send(exchange, 404, null);
			return;
		}
		String text = new String(page, StandardCharsets.UTF_8);
		String fields = form.get("formfields");
		if (fields != null && !fields.isEmpty()) {
			for (String field : fields.split("\\*\\*")) {
				int split = field.indexOf("::");
				if (split != -1) {
					text = text.replace("{" + field.substring(0, split) + "}", escape(field.substring(split + 2)));
				}
			}
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		send(exchange, 200, text.getBytes(StandardCharsets.UTF_8));
	}

	private void broadcast(HttpExchange exchange, Map<String, String> query) throws IOException {
		String type = query.get("query_type");
		if (type.equals("setup")) {
			Properties channel = new Properties();
			byte[] data = file("/channels/" + query.get("channel_id") + ".properties");
			if (data == null) {
				send(exchange, 404, null);
				return;
			}
			channel.load(new InputStreamReader(new java.io.ByteArrayInputStream(data), StandardCharsets.UTF_8));
			synchronized (channels) {
				channels.put(query.get("user_id"), channel);
			}
			for (String name : channel.stringPropertyNames()) {
				// Header bytes are the UTF-8 bytes of the value, as the phone's server sends them.
				exchange.getResponseHeaders().set(name, new String(channel.getProperty(name).getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
			}
			send(exchange, 200, new byte[0]);
			return;
		}
		Properties channel;
		synchronized (channels) {
			channel = channels.get(query.get("user_id"));
		}
		if (type.equals("getpic")) {
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			send(exchange, 200, file("/channels/picture.png"));
		} else if (type.equals("getvid") && channel != null && channel.getProperty("S" + query.get("quality")) != null) {
			byte[] sample = file("/channels/sample.3gp");
			byte[] part = new byte[Integer.parseInt(channel.getProperty("S" + query.get("quality")))];
			for (int i = 0; i < part.length; i++) {
				part[i] = sample[i % sample.length];
			}
			send(exchange, 200, part);
		} else {
			send(exchange, 404, null);
		}
	}

	/** A file under the stubs folder, or null. */
	private byte[] file(String path) throws IOException {
		File file = new File(root, path);
		if (path.contains("..") || !file.isFile()) {
			return null;
		}
		return Files.readAllBytes(file.toPath());
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		if (body == null && status == 200) {
			status = 404;
		}
		exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static Map<String, String> parse(String text, String separator) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		if (text != null) {
			for (String pair : text.split(separator)) {
				int split = pair.indexOf('=');
				if (split != -1) {
					values.put(pair.substring(0, split), URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
				}
			}
		}
		return values;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
