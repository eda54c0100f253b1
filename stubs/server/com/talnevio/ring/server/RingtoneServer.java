package com.talnevio.ring.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in of the ringtone service (test side, JDK only). The app's many service addresses
 * (hosts under .example over http and https, and 192.168.1.101) all reach this one server:
 * {@link #start()} runs it in-process on a free loopback port and points the JVM's proxy settings
 * at it, so no request leaves the machine. Plain http arrives in absolute form; https arrives as
 * CONNECT, answered 200, then TLS in server mode over the same socket with the self-signed
 * certificate data/ringtone.p12 (*.ringtone.example, *.ringapp.example), which the run also
 * trusts. Connections are kept alive or closed as the client asks; request bodies may be chunked
 * or have a Content-Length. What each path answers is in {@link RingtoneService}.
 *
 * Tests and the start call {@link #start()}: the first call starts it (one server per class loader,
 * i.e. per Robolectric sandbox), every call points the proxy and trust-store settings at it.
 * Tests read or seed the service's state through {@link #service()}.
 */
public class RingtoneServer {

	private static final String STORE_PASSWORD = "changeit";
	private static RingtoneServer shared;

	private final ServerSocket serverSocket;
	private final SSLSocketFactory tls;
	private final RingtoneService service;
	private final File store;

	public static synchronized RingtoneServer start() {
		if (shared == null) {
			try {
				shared = new RingtoneServer(dataDir());
			} catch (Exception e) {
				throw new IllegalStateException("ringtone service stand-in did not start", e);
			}
		}
		shared.useAsProxy();
		return shared;
	}

	public RingtoneService service() {
		return service;
	}

	public int port() {
		return serverSocket.getLocalPort();
	}

	/** stubs/server/data, looked up from the working directory upwards. */
	private static File dataDir() {
		File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
		while (dir != null) {
			File data = new File(dir, "stubs/server/data");
			if (data.isDirectory()) {
				return data;
			}
			dir = dir.getParentFile();
		}
		throw new IllegalStateException("stubs/server/data not found from " + System.getProperty("user.dir"));
	}

	private RingtoneServer(File data) throws Exception {
		store = new File(data, "ringtone.p12");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(store);
		try {
			ks.load(in, STORE_PASSWORD.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, STORE_PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		tls = ctx.getSocketFactory();
		service = new RingtoneService(data);
		serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(new Runnable() {
			public void run() {
				while (true) {
					final Socket s;
					try {
						s = serverSocket.accept();
					} catch (IOException e) {
						return;
					}
					Thread t = new Thread(new Runnable() {
						public void run() {
							serve(s);
						}
					}, "ringtone-service-conn");
					t.setDaemon(true);
					t.start();
				}
			}
		}, "ringtone-service");
		accept.setDaemon(true);
		accept.start();
		System.out.println("[ringtone service] listening on 127.0.0.1:" + port());
	}

	private void useAsProxy() {
		String port = String.valueOf(port());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", port);
		System.setProperty("http.nonProxyHosts", "");
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	private void serve(Socket socket) {
		try {
			socket.setSoTimeout(120000);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			String scheme = "http";
			while (true) {
				Request r = Request.read(in, scheme);
				if (r == null) {
					break;
				}
				if ("CONNECT".equals(r.method)) {
					out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
					// the client sends nothing more before this answer, so nothing is left in the buffer
					SSLSocket ssl = (SSLSocket) tls.createSocket(socket, r.host, port(), true);
					ssl.setUseClientMode(false);
					in = new BufferedInputStream(ssl.getInputStream());
					out = ssl.getOutputStream();
					scheme = "https";
					continue;
				}
				Response resp;
				try {
					resp = service.handle(r);
				} catch (RuntimeException e) {
					e.printStackTrace();
					resp = new Response(500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				}
				boolean keep = r.keepAlive();
				resp.write(out, "HEAD".equals(r.method), keep);
				if (!keep) {
					break;
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** One request as the service sees it; params holds query and form fields, files the uploaded parts. */
	public static class Request {
		public String method, scheme, host, path, version;
		public final Map<String, String> headers = new LinkedHashMap<String, String>();
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		public byte[] body = new byte[0];

		public String header(String name) {
			return headers.get(name.toLowerCase(Locale.ROOT));
		}

		public String param(String name) {
			return params.get(name);
		}

		boolean keepAlive() {
			String c = header("Connection");
			if ("HTTP/1.0".equals(version)) {
				return c != null && c.equalsIgnoreCase("keep-alive");
			}
			return c == null || !c.equalsIgnoreCase("close");
		}

		static Request read(InputStream in, String scheme) throws IOException {
			String line = readLine(in);
			while (line != null && line.isEmpty()) {
				line = readLine(in);
			}
			if (line == null) {
				return null;
			}
			String[] p = line.split(" ");
			if (p.length < 3) {
				throw new IOException("bad request line: " + line);
			}
			Request r = new Request();
			r.method = p[0];
			r.version = p[2];
			r.scheme = scheme;
			for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
				int colon = h.indexOf(':');
				if (colon > 0) {
					r.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
				}
			}
			String target = p[1];
			if ("CONNECT".equals(r.method)) {
				r.host = target;
				return r;
			}
			int schemeEnd = target.indexOf("://");
			if (schemeEnd > 0) {
				int slash = target.indexOf('/', schemeEnd + 3);
				r.host = slash < 0 ? target.substring(schemeEnd + 3) : target.substring(schemeEnd + 3, slash);
				target = slash < 0 ? "/" : target.substring(slash);
			} else {
				r.host = r.header("Host");
			}
			if (r.host != null && r.host.lastIndexOf(':') > r.host.lastIndexOf(']')) {
				r.host = r.host.substring(0, r.host.lastIndexOf(':'));
			}
			int q = target.indexOf('?');
			r.path = q < 0 ? target : target.substring(0, q);
			if (q >= 0) {
				parseForm(target.substring(q + 1), r.params);
			}
			r.body = readBody(in, r);
			String type = r.header("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parseForm(new String(r.body, StandardCharsets.UTF_8), r.params);
			} else if (type != null && type.startsWith("multipart/form-data") && type.contains("boundary=")) {
				parseMultipart(r, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
			}
			return r;
		}

		private static byte[] readBody(InputStream in, Request r) throws IOException {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			String te = r.header("Transfer-Encoding");
			if (te != null && te.toLowerCase(Locale.ROOT).contains("chunked")) {
				while (true) {
					String size = readLine(in);
					if (size == null) {
						throw new IOException("chunked body cut short");
					}
					int semi = size.indexOf(';');
					int n = Integer.parseInt((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
					if (n == 0) {
						for (String t = readLine(in); t != null && !t.isEmpty(); t = readLine(in)) {
							// trailers are ignored
						}
						break;
					}
					copy(in, body, n);
					readLine(in);
				}
			} else if (r.header("Content-Length") != null) {
				copy(in, body, Long.parseLong(r.header("Content-Length")));
			}
			return body.toByteArray();
		}

		private static void copy(InputStream in, OutputStream out, long n) throws IOException {
			byte[] buf = new byte[8192];
			while (n > 0) {
				int k = in.read(buf, 0, (int) Math.min(buf.length, n));
				if (k < 0) {
					throw new IOException("body cut short");
				}
				out.write(buf, 0, k);
				n -= k;
			}
		}

		private static String readLine(InputStream in) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) >= 0 && c != '\n') {
				if (c != '\r') {
					b.write(c);
				}
			}
			if (c < 0 && b.size() == 0) {
				return null;
			}
			return new String(b.toByteArray(), StandardCharsets.UTF_8);
		}

		private static void parseForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
			for (String pair : form.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			}
		}

		private static void parseMultipart(Request r, String boundary) {
			String all = new String(r.body, StandardCharsets.ISO_8859_1);
			String delim = "--" + boundary;
			int at = all.indexOf(delim);
			while (at >= 0) {
				int start = at + delim.length();
				if (all.startsWith("--", start)) {
					break;
				}
				int next = all.indexOf("\r\n" + delim, start);
				if (next < 0) {
					break;
				}
				String part = all.substring(start, next);
				int split = part.indexOf("\r\n\r\n");
				if (split >= 0) {
					String head = part.substring(0, split);
					byte[] content = part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
					String name = attribute(head, "name");
					if (name != null) {
						if (attribute(head, "filename") != null) {
							r.files.put(name, content);
						} else {
							r.params.put(name, new String(content, StandardCharsets.UTF_8));
						}
					}
				}
				at = next + 2;
			}
		}

		private static String attribute(String head, String key) {
			int k = head.indexOf(" " + key + "=\"");
			if (k < 0) {
				k = head.indexOf(";" + key + "=\"");
			}
			if (k < 0) {
				return null;
			}
			int from = k + key.length() + 3;
			return head.substring(from, head.indexOf('"', from));
		}
	}

	/** An answer: status, type and the whole body, with any extra headers. */
	public static class Response {
		final int status;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		public Response(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		public Response header(String name, String value) {
			headers.put(name, value);
			return this;
		}

		void write(OutputStream out, boolean head, boolean keep) throws IOException {
			StringBuilder b = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason()).append("\r\n");
			if (type != null) {
				b.append("Content-Type: ").append(type).append("\r\n");
			}
			b.append("Content-Length: ").append(body.length).append("\r\n");
			for (Map.Entry<String, String> e : headers.entrySet()) {
				b.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
			}
			b.append("Connection: ").append(keep ? "keep-alive" : "close").append("\r\n\r\n");
			out.write(b.toString().getBytes(StandardCharsets.UTF_8));
			if (!head) {
				out.write(body);
			}
			out.flush();
		}

		private String reason() {
			switch (status) {
			case 200: return "OK";
			case 204: return "No Content";
			case 206: return "Partial Content";
			case 400: return "Bad Request";
			case 403: return "Forbidden";
			case 404: return "Not Found";
			case 416: return "Requested Range Not Satisfiable";
			default: return "Error";
			}
		}
	}
}
