/*
 * Stand-in for an OAUTH2 authority: a plain replacement for the sign-in service, which is not
 * rebuilt here. GET /authorize stands in for the browser sign-in and its redirect, and answers a
 * new authorization code as text; POST /token exchanges an authorization code or a refresh token
 * that it issued for new tokens. Runs on the JDK's HTTP server, on loopback.
 */
package net.alrato.oweb.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInAuthority {

	static final int kExpiresInSeconds = 3600;

	final String mClientID;
	final String mClientSecret;
	final Set<String> mCodes = ConcurrentHashMap.newKeySet();
	final Set<String> mRefreshTokens = ConcurrentHashMap.newKeySet();
	public final Set<String> mAccessTokens = ConcurrentHashMap.newKeySet();	// read by the SMTP stand-in for XOAUTH2
	final HttpServer mServer;

	public StandInAuthority(int pPort, String pClientID, String pClientSecret) throws IOException {

		mClientID = pClientID;
		mClientSecret = pClientSecret;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 0);
		mServer.createContext("/authorize", this::authorize);
		mServer.createContext("/token", this::token);
		mServer.start();
	}

	public int getPort() {

		return mServer.getAddress().getPort();
	}

	public void stop() {

		mServer.stop(0);
	}

	/**
	 * The user has signed in: answer a new authorization code.
	 */
	void authorize(HttpExchange pExchange) throws IOException {

		if (! pExchange.getRequestMethod().equals("GET")) {
			respond(pExchange, 405, "text/plain", "GET only");
			return;
		}
		// The query, client_id and redirect_uri included, is never checked here, while an RFC 6749
		// authority rejects an unknown client or redirect URI.
		String code = UUID.randomUUID().toString();
		mCodes.add(code);
		respond(pExchange, 200, "text/plain", code);
	}

	/**
	 * Exchange an issued authorization code or refresh token for new tokens; anything else gets 400.
	 */
	void token(HttpExchange pExchange) throws IOException {

		Map<String,String> form = new HashMap<>();
		String body = new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						 URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		String grantType = form.get("grant_type");
		boolean granted = pExchange.getRequestMethod().equals("POST")
						  && mClientID.equals(form.get("client_id")) && mClientSecret.equals(form.get("client_secret"))
						  && (("authorization_code".equals(grantType) && form.get("code") != null && mCodes.remove(form.get("code")))
							  || ("refresh_token".equals(grantType) && form.get("refresh_token") != null
								  && mRefreshTokens.remove(form.get("refresh_token"))));
		if (! granted) {
			respond(pExchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
			return;
		}
		String accessToken = UUID.randomUUID().toString();
		String refreshToken = UUID.randomUUID().toString();
		mAccessTokens.add(accessToken);
		mRefreshTokens.add(refreshToken);
		respond(pExchange, 200, "application/json", "{\"access_token\":\"" + accessToken + "\",\"refresh_token\":\""
				+ refreshToken + "\",\"expires_in\":" + kExpiresInSeconds + "}");
	}

	static void respond(HttpExchange pExchange, int pStatus, String pType, String pBody) throws IOException {

		byte[] bytes = pBody.getBytes(StandardCharsets.UTF_8);
		pExchange.getResponseHeaders().set("Content-Type", pType);
		pExchange.sendResponseHeaders(pStatus, bytes.length);
		try (OutputStream os = pExchange.getResponseBody()) {
			os.write(bytes);
		}
	}
}
