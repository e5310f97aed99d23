// Stub of the web servers the app calls (feed, ad, data update, school site): serves files from stubs/server/www by host and path.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

public class StubServer {

	/** While set, each request waits for it to open: a slow network. */
	public static volatile CountDownLatch gate;

	/**
	 * One server per JVM: its port is kept in a system property, so a later call returns that port
	 * without binding again; synchronized stops two first calls from starting two servers.
	 */
	public static synchronized int start() {
		String known = System.getProperty("stub.server.port");
		if (known != null) {
			return Integer.parseInt(known);
		}
		try {
			// Port 0 lets the system pick a free port, which is read back below.
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			// Daemon threads let the JVM exit while the server is still running.
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}));
			server.createContext("/", StubServer::handle);
			// The dispatcher thread takes its daemon status from the thread that starts the server.
			Thread starter = new Thread(server::start, "stub-server-start");
			starter.setDaemon(true);
			starter.start();
			// Waits for start to return, so the server is dispatching before its port is handed
			// out.
			starter.join();
			int port = server.getAddress().getPort();
			// The JVM's HTTP proxy points here, so HttpURLConnection requests to any host reach
			// this server with an absolute URI, from which find reads the host.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(port));
			System.setProperty("stub.server.port", String.valueOf(port));
			return port;
		} catch (IOException | InterruptedException e) {
			throw new RuntimeException("Cannot start the stub server", e);
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			// Read once into a local, so a test that clears gate mid-request cannot give null
			// between the check and await.
			CountDownLatch wait = gate;
			if (wait != null) {
				wait.await();
			}
			File file = find(ex);
			if (file == null || !file.isFile()) {
				send(ex, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			ex.close();
		}
	}

	private static File find(HttpExchange ex) {
		URI uri = ex.getRequestURI();
		String host = uri.getHost();
		// Without the proxy the URI holds only a path, so the host comes from the Host header with
		// its port dropped: "host:8080" gives "host".
		if (host == null) {
			host = ex.getRequestHeaders().getFirst("Host");
			if (host == null) {
				return null;
			}
			int colon = host.indexOf(':');
			if (colon >= 0) {
				host = host.substring(0, colon);
			}
		}
		String path = uri.getPath();
		if (path == null || path.isEmpty()) {
			path = "/";
		}
		if (host.contains("..") || path.contains("..")) {
			return null;
		}
		String root = System.getProperty("stub.root", "stubs/server/www");
		// Host h and path /feed.xml give stubs/server/www/h/feed.xml.
		File file = new File(root, host + path);
		String query = uri.getRawQuery();
		// When the path names a folder, each query value in order picks a deeper entry and the
		// parameter names are ignored. Characters other than letters, digits, dot, underscore and
		// hyphen become underscores, so ?id=12&f=a b gives folder/12/a_b. A parameter with no
		// value gives a 404.
		if (file.isDirectory() && query != null && !query.isEmpty()) {
			for (String param : query.split("&")) {
				int eq = param.indexOf('=');
				String value = eq >= 0 ? param.substring(eq + 1) : "";
				value = URLDecoder.decode(value, StandardCharsets.UTF_8);
				value = value.replaceAll("[^A-Za-z0-9._-]", "_");
				if (value.isEmpty() || value.contains("..")) {
					return null;
				}
				file = new File(file, value);
			}
		}
		return file;
	}

	/**
	 * Chosen by file extension, ignoring case, with octet-stream for anything else.
	 */
	private static String contentType(String name) {
		String lower = name.toLowerCase();
		if (lower.endsWith(".xml")) {
			return "text/xml";
		} else if (lower.endsWith(".htm") || lower.endsWith(".html")) {
			return "text/html";
		} else if (lower.endsWith(".txt") || lower.endsWith(".csv")) {
			return "text/plain";
		} else if (lower.endsWith(".pdf")) {
			return "application/pdf";
		}
		return "application/octet-stream";
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// A length of -1 sends no body, so for HEAD the Content-Length header is set by hand to
		// the file's real size.
		if ("HEAD".equals(ex.getRequestMethod()) || body.length == 0) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
