/*
 * Tests OWEBHTTP.executeRequest against JDK HttpServer instances on loopback: the request it
 * sends, the status, headers and content it stores, its numeric error codes, Basic, preemptive
 * Basic and Digest authentication, routing through a proxy, and abortRequest. Each test starts its
 * servers through startServer, which records them in mServers so stopServers can shut them all
 * down after the test. Handlers run on the server's threads, and lists that they fill while the
 * test thread reads them are CopyOnWriteArrayLists. OWEBSMTPTest reuses startProxy and await from
 * here.
 */
package net.alrato.oweb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class OWEBHTTPTest {

	/**
	 * JUnit creates a new instance for each test method by default, so each test starts with its
	 * own empty list.
	 */
	final List<HttpServer> mServers = new ArrayList<>();

	@AfterEach
	void stopServers() {
		mServers.forEach(server -> server.stop(0));
	}

	HttpServer startServer(HttpHandler pHandler) throws IOException {
		// Port 0 lets the system pick a free port, so tests do not clash; url reads the chosen
		// port back.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The "/" context matches every path, so one handler serves /basic, /digest, /items and
		// the rest.
		server.createContext("/", pHandler);
		server.start();
		mServers.add(server);
		return server;
	}

	static String url(HttpServer pServer, String pPath) {
		return "http://127.0.0.1:" + pServer.getAddress().getPort() + pPath;
	}

	static void reply(HttpExchange pExchange, int pStatus, String pBody) throws IOException {
		byte[] bytes = pBody.getBytes(StandardCharsets.UTF_8);
		// The JDK server reads 0 as a chunked body of unknown length and -1 as no body, so an
		// empty reply must pass -1.
		pExchange.sendResponseHeaders(pStatus, bytes.length == 0 ? -1 : bytes.length);
		pExchange.getResponseBody().write(bytes);
		pExchange.close();
	}

	/**
	 * A proxy on loopback: records each request line, which holds the absolute URI, and forwards it.
	 */
	HttpServer startProxy(List<String> pSeen) throws IOException {
		return startServer(exchange -> {
			pSeen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			// Proxy.NO_PROXY makes the forwarded request go straight to the target instead of
			// through any system proxy.
			HttpURLConnection connection = (HttpURLConnection)exchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
			connection.setRequestMethod(exchange.getRequestMethod());
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (body.length > 0) {
				connection.setDoOutput(true);
				connection.getOutputStream().write(body);
			}
			int status = connection.getResponseCode();
			// From status 400 upwards HttpURLConnection throws from getInputStream, so the error
			// stream is read instead; it can be null, which gives an empty reply.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			reply(exchange, status, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
		});
	}

	/**
	 * Wait for the latch, 20 seconds at the most: a server that holds a request, or the thread that aborts it.
	 */
	static void await(CountDownLatch pLatch) {
		try {
			pLatch.await(20, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Catching the exception clears the interrupt flag, so it is set again here; a timeout
			// is not reported, and the caller simply goes on.
			Thread.currentThread().interrupt();
		}
	}

	static int get(OWEBHTTP pHttp, String pURI, int pAuthType) {
		// The server in the authentication test expects user and pass, and builds its digest hash
		// from "user:test:pass", with test as its realm.
		return pHttp.executeRequest(1, pURI, OWEBHTTP.kHttpMethodGet, null, null, null, pAuthType, "user", "pass", "test");
	}

	@Test
	void requestSendsMethodHeadersAndBodyAndHoldsTheResponse() throws IOException {
		List<String> seen = new ArrayList<>();
		HttpServer server = startServer(exchange -> {
			seen.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test") + " "
					 + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.getResponseHeaders().add("X-Reply", "yes");
			reply(exchange, 201, "made");
		});
		OWEBHTTP http = new OWEBHTTP(null, false, 10, null, null);

		int code = http.executeRequest(1, url(server, "/items"), OWEBHTTP.kHttpMethodPost, new String[] {"X-Test"},
									   new String[] {"one"}, "hello".getBytes(StandardCharsets.UTF_8),
									   OWEBHTTP.kAuthTypeNone, null, null, null);

		assertEquals(0, code);
		// The handler joins the method, the X-Test header and the body with spaces, so "POST one
		// hello" shows that all three arrived.
		assertEquals(List.of("POST one hello"), seen);
		assertEquals(201, http.mStatusCode);
		assertEquals("Created", http.mStatusText);
		assertEquals("made", new String(http.mResponseContent, StandardCharsets.UTF_8));
		boolean replyHeader = false;
		for (Header header : http.mResponseHeaders) {
			replyHeader |= header.getName().equalsIgnoreCase("X-Reply") && header.getValue().equals("yes");
		}
		assertTrue(replyHeader);

		assertEquals(0, http.executeRequest(2, url(server, "/items"), OWEBHTTP.kHttpMethodPut, null, null, null,
											OWEBHTTP.kAuthTypeNone, null, null, null));
		// With no headers and no body, getFirst gives null and the body reads as empty, hence the
		// trailing space.
		assertEquals("PUT null ", seen.get(1));
	}

	@Test
	void requestRules() throws IOException {
		OWEBHTTP http = new OWEBHTTP(null, false, 5, null, null);
		// A GET with a body is answered 10602; an unknown method number such as 99 is answered
		// 10600, as in OWEBExample.getMethod.
		assertEquals(10602, http.executeRequest(1, "127.0.0.1:1/", OWEBHTTP.kHttpMethodGet, null, null, new byte[1],
												OWEBHTTP.kAuthTypeNone, null, null, null));
		assertEquals(10600, http.executeRequest(1, "127.0.0.1:1/", 99, null, null, null, OWEBHTTP.kAuthTypeNone, null, null, null));

		int freePort;
		// Binding port 0 and closing the socket at once leaves a port with nothing listening, so
		// the GET cannot connect and gives 10601 with text in mErrorInfo.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			freePort = socket.getLocalPort();
		}
		assertEquals(10601, get(http, "127.0.0.1:" + freePort + "/", OWEBHTTP.kAuthTypeNone));
		assertFalse(http.mErrorInfo.isEmpty());
	}

	static String md5(String pText) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(pText.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	@Test
	void authenticationBasicPreemptiveAndDigest() throws IOException {
		List<String> seen = new CopyOnWriteArrayList<>();
		String basic = "Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes(StandardCharsets.UTF_8));
		HttpServer server = startServer(exchange -> {
			String path = exchange.getRequestURI().getPath();
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			seen.add(path + " " + authorization);
			boolean ok;
			if (path.equals("/digest")) {
				Map<String,String> fields = new HashMap<>();
				// Extracts key=value pairs, quoted or not, from the Authorization header; a
				// missing header parses as empty, so every field is null and the check fails.
				Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(authorization == null ? "" : authorization);
				while (m.find()) {
					fields.put(m.group(1), m.group(2));
				}
				try {
					// The response must equal MD5(HA1:nonce:nc:cnonce:auth:HA2), with HA1 =
					// MD5("user:test:pass") and HA2 = MD5("GET:" + uri); it matches only if the
					// client took nonce n0nce and qop auth from the challenge below.
					ok = authorization != null && authorization.startsWith("Digest ")
						 && md5(md5("user:test:pass") + ":n0nce:" + fields.get("nc") + ":" + fields.get("cnonce") + ":auth:"
								+ md5("GET:" + fields.get("uri"))).equals(fields.get("response"));
				} catch (Exception e) {
					throw new IOException(e);
				}
				exchange.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"test\", nonce=\"n0nce\", qop=\"auth\"");
			} else {
				ok = basic.equals(authorization);
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
			}
			// A wrong or missing credential gets 401 together with the challenge, which makes the
			// client retry.
			reply(exchange, ok ? 200 : 401, "");
		});

		OWEBHTTP http = new OWEBHTTP(null, false, 10, null, null);
		assertEquals(0, get(http, url(server, "/basic"), OWEBHTTP.kAuthTypeBasic));
		assertEquals(200, http.mStatusCode);
		// Plain Basic first sends no credentials, gets the 401 challenge and then retries with
		// them, so the server sees two requests.
		assertEquals(List.of("/basic null", "/basic " + basic), seen);

		seen.clear();
		http = new OWEBHTTP(null, false, 10, null, null);
		assertEquals(0, get(http, url(server, "/preemptive"), OWEBHTTP.kAuthTypeBasicPreemptive));
		assertEquals(200, http.mStatusCode);
		// Preemptive Basic sends the credentials with the first request, so only one request
		// arrives.
		assertEquals(List.of("/preemptive " + basic), seen);

		http = new OWEBHTTP(null, false, 10, null, null);
		assertEquals(0, get(http, url(server, "/digest"), OWEBHTTP.kAuthTypeDigest));
		assertEquals(200, http.mStatusCode);
	}

	@Test
	void clientSetUpProxyWithSharedPoolAndBadKeyStore() throws IOException {
		HttpServer server = startServer(exchange -> reply(exchange, 200, "target"));
		List<String> seen = new CopyOnWriteArrayList<>();
		HttpServer proxy = startProxy(seen);

		// The first argument names the proxy as host:port.
		OWEBHTTP http = new OWEBHTTP("127.0.0.1:" + proxy.getAddress().getPort(), true, 10, null, null);
		assertEquals(0, get(http, url(server, "/via"), OWEBHTTP.kAuthTypeNone));
		assertEquals(200, http.mStatusCode);
		assertEquals("target", new String(http.mResponseContent, StandardCharsets.UTF_8));
		// The proxy saw the absolute target URI, so the request went through it and not straight
		// to the server.
		assertEquals(List.of("GET " + url(server, "/via")), seen);

		http = new OWEBHTTP(null, false, 10, "no/such/keystore.p12", "x");
		// A keystore path that does not exist gives 10606.
		assertEquals(10606, get(http, url(server, "/"), OWEBHTTP.kAuthTypeNone));
	}

	@Test
	void abortEndsARequestThatTheServerHolds() throws Exception {
		CountDownLatch received = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		HttpServer server = startServer(exchange -> {
			// The latch tells the aborting thread that the request has reached the server; the
			// handler then holds it until release.
			received.countDown();
			await(release);
			reply(exchange, 200, "late");
		});
		OWEBHTTP http = new OWEBHTTP(null, false, 30, null, null);
		new Thread(() -> {
			await(received);
			// The id 7 matches the id of the request made below.
			http.abortRequest(7, false);
		}).start();

		int code = http.executeRequest(7, url(server, "/hold"), OWEBHTTP.kHttpMethodGet, null, null, null,
									   OWEBHTTP.kAuthTypeNone, null, null, null);
		// Lets the held handler finish instead of waiting out its 20 seconds.
		release.countDown();

		// An aborted request returns 0 and leaves mStatusCode at 0.
		assertEquals(0, code);
		assertEquals(0, http.mStatusCode);
	}
}
