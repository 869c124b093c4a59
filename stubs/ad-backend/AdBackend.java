/*
 * Stand-in for the ad network's backend, which can't be had here: a small HTTPS server on loopback with the
 * self-signed certificate for localhost in localhost.p12 (password "visualtap"; the same file is the clients'
 * trust store). It answers the calls the SDK makes, computing each answer from the request and the data in
 * campaigns.properties. Start it from the project's root:  java stubs/ad-backend/AdBackend.java [PORT]
 */
package adbackend;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdBackend {
	static final Path DIR = Path.of("stubs", "ad-backend");
	private static final char[] PASSWORD = "visualtap".toCharArray();

	private final ServerSocket server;
	private final Properties data = new Properties();
	/** each request as "METHOD path body", oldest first */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	/** the user ids whose install was tracked */
	public final Set<String> installs = Collections.synchronizedSet(new HashSet<>());

	public static void main(String[] args) throws Exception {
		AdBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
		System.out.println("ad backend at " + backend.baseURL());
	}

	/** Starts the backend on loopback; port 0 takes a free one. */
	public static AdBackend start(int port) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(DIR.resolve("localhost.p12").toFile())) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		AdBackend backend = new AdBackend(tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress()));
		Thread acceptor = new Thread(backend::serve, "ad-backend");
		acceptor.start();
		return backend;
	}

	private AdBackend(ServerSocket server) throws IOException {
		this.server = server;
		try (Reader in = Files.newBufferedReader(DIR.resolve("campaigns.properties"), StandardCharsets.UTF_8)) {
			data.load(in);
		}
	}

	public String baseURL() {
		return "https://localhost:" + server.getLocalPort() + "/sdk_backend/";
	}

	public void stop() throws IOException {
		server.close();
	}

	private void serve() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread handler = new Thread(() -> handle(socket), "ad-backend-request");
				handler.setDaemon(true);
				handler.start();
			} catch (IOException closed) {
				return;
			}
		}
	}

	private void handle(Socket socket) {
		try (socket) {
			InputStream in = socket.getInputStream();
			String[] head = readHead(in).split("\r\n");
			String[] requestLine = head[0].split(" ");
			Map<String, String> headers = new HashMap<>();
			for (int i = 1; i < head.length; i++) {
				int colon = head[i].indexOf(':');
				if (colon > 0) headers.put(head[i].substring(0, colon).trim().toLowerCase(), head[i].substring(colon + 1).trim());
			}
			byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
			String form = new String(body, StandardCharsets.UTF_8);
			requests.add(requestLine[0] + " " + requestLine[1] + " " + form);
			String path = requestLine[1];
			String base = "https://" + headers.get("host") + "/sdk_backend/";
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (name.matches("visualtap_[a-z_]+\\.png") && Files.exists(DIR.resolve(name))) {
				answer(socket, "200 OK", "image/png", Files.readAllBytes(DIR.resolve(name)));
			} else if (name.equals("getServerURL.php")) {
				answer(socket, "200 OK", "text/plain", (base + "\n").getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/sdk_backend/") && requestLine[0].equals("POST")) {
				String reply = reply(name, parseForm(form), base);
				answer(socket, "200 OK", "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
			} else {
				answer(socket, "404 Not Found", "text/plain", "NOT_FOUND".getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException | RuntimeException e) {
			System.err.println("ad backend: " + e);
		}
	}

	private String reply(String script, Map<String, String> form, String base) {
		String command = form.getOrDefault("myCommand", "");
		if (script.equals("adTracking.php") && command.equals("trackInstall")) {
			installs.add(form.getOrDefault("userID", ""));
			return "SUCCESS_IS_YES";
		}
		if (script.equals("adTracking.php") && command.equals("logBootUp")) {
			List<String> rejected = Arrays.asList(data.getProperty("rejected", "").split(","));
			return rejected.contains(form.get("productID")) ? "SUCCESS_IS_PRODUCT_REJECTED" : "SUCCESS_IS_YES";
		}
		if (script.equals("returnHandler_android.php") && command.equals("getCampaign")) {
			List<String> abandoned = Arrays.asList(form.getOrDefault("abandoned_campaigns", "").split("_"));
			for (String id : data.getProperty("campaigns", "").split(",")) {
				if (!abandoned.contains(id)) {
					return "SUCCESS_IS_YES" + "LANDSCAPE_" + part(id, "landscape", base) + "PORTRAIT_" + part(id, "portrait", base);
				}
			}
			return "SUCCESS_IS_NO_CAMPAIGN";
		}
		return "ERROR_IS_UNKNOWN_COMMAND";
	}

	/** One orientation's part: the campaign's id, duration, type and rule, then its page, joined by _AND_. */
	private String part(String id, String orientation, String base) {
		return "{vt_campaign_id}_IS_" + id + "{vt_end_campaign_id}"
				+ "_AND_{vt_campaign_duration}_IS_" + data.getProperty(id + ".duration") + "{vt_end_campaign_duration}"
				+ "_AND_{vt_campaign_type}_IS_" + data.getProperty(id + ".type") + "{vt_end_campaign_type}"
				+ "_AND_{vt_campaign_rule}_IS_" + data.getProperty(id + ".rule") + "{vt_end_campaign_rule}"
				+ "_AND_" + data.getProperty(id + "." + orientation).replace("{base}", base);
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : form.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
		}
		return fields;
	}

	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int c, last = 0;
		while ((c = in.read()) >= 0) {
			head.write(c);
			last = last << 8 | c;
			if (last == 0x0D0A0D0A) return head.toString(StandardCharsets.ISO_8859_1).substring(0, head.size() - 4);
		}
		throw new IOException("connection closed before the request's head");
	}

	/** Status line, headers and body in one write, so that the body comes in the same TLS record. */
	private static void answer(Socket socket, String status, String type, byte[] body) throws IOException {
		byte[] head = ("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
		byte[] all = Arrays.copyOf(head, head.length + body.length);
		System.arraycopy(body, 0, all, head.length, body.length);
		OutputStream out = socket.getOutputStream();
		out.write(all);
		out.flush();
	}
}
