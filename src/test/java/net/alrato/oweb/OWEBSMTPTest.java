package net.alrato.oweb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.alrato.oweb.stubs.StandInAuthority;
import net.alrato.oweb.stubs.StandInSMTPServer;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OWEBSMTPTest {

	static final String kUser = "bob@example.com";
	static final String kPassword = "secret";

	static StandInAuthority smAuthority;
	static StandInSMTPServer smServer;
	@TempDir
	static File smFolder;

	@BeforeAll
	static void startStandIns() throws Exception {
		smAuthority = new StandInAuthority(0, "cid", "csecret");
		smServer = new StandInSMTPServer(0, 0, kUser, kPassword, smAuthority);
		OWEBSMTP.setOmnisOAUTH2FolderPathname(smFolder.getPath());
	}

	@AfterAll
	static void stopStandIns() {
		smServer.stop();
		smAuthority.stop();
	}

	@BeforeEach
	void clearReceived() {
		smServer.mReceived.clear();
	}

	static ArrayList<OWEBSMTP.BodyPart> text(String pText) {
		ArrayList<OWEBSMTP.BodyPart> parts = new ArrayList<>();
		parts.add(new OWEBSMTP.BodyPart(OWEBSMTP.BodyPart.kPartTypeChar, "text/plain", null, "utf-8", null, null, null,
										pText.getBytes(StandardCharsets.UTF_8), null));
		return parts;
	}

	static int send(OWEBSMTP pSMTP, int pPort, int pSecure, int pAuthType, String pPassword, String pAuthority,
					LinkedHashMap<String,String> pUserProps, String pTo, int pFlags) {
		return pSMTP.executeRequest(1, "127.0.0.1:" + pPort, pSecure, pAuthType, kUser, pPassword, pAuthority, null, null,
									pUserProps, kUser, "Hello", pTo, null, null, 3, null, text("Hi"), 1, 30, false, null, pFlags);
	}

	static int send(OWEBSMTP pSMTP, int pAuthType, String pPassword, String pAuthority) {
		return send(pSMTP, smServer.getPort(), OWEBSMTP.kNotSecure, pAuthType, pPassword, pAuthority, null, "alice@example.com", 0);
	}

	static String config(String pProxy) {
		return "{\"authURL\": \"http://127.0.0.1:" + smAuthority.getPort() + "/authorize\", \"tokenURL\": \"http://127.0.0.1:"
			   + smAuthority.getPort() + "/token\", \"proxyServer\": \"" + pProxy + "\", \"scope\": \"mail.send offline_access\","
			   + " \"redirectURI\": \"https://localhost/cb?x=1\", \"clientID\": \"cid\", \"clientSecret\": \"csecret\"}";
	}

	static String authority(String pName, String pConfig) throws IOException {
		File folder = new File(smFolder, pName);
		folder.mkdirs();
		Files.writeString(new File(folder, "config.json").toPath(), pConfig);
		return pName;
	}

	static File infoFile(String pAuthority) {
		return new File(new File(smFolder, pAuthority), kUser + ".info");
	}

	static JSONObject info(String pAuthority) throws IOException {
		return (JSONObject)JSONValue.parse(Files.readString(infoFile(pAuthority).toPath()));
	}

	static void changeInfo(String pAuthority, String pKey, String pValue) throws IOException {
		JSONObject info = info(pAuthority);
		info.put(pKey, pValue);
		Files.writeString(infoFile(pAuthority).toPath(), info.toString());
	}

	/**
	 * The host's part of a first OAUTH2 send: 10800, the user signs in at the authorization URL (the
	 * stand-in answers the code), and the code is handed to getAccessTokenAndRetry.
	 */
	static void authorize(String pAuthority) {
		OWEBSMTP smtp = new OWEBSMTP();
		assertEquals(OWEBSMTP.kNeedNewOAUTH2AuthorizationCode, send(smtp, OWEBSMTP.kAuthTypeOAUTH2, "", pAuthority));
		OWEBHTTP http = new OWEBHTTP(null, false, 10, null, null);
		assertEquals(0, http.executeRequest(1, smtp.mOAUTH2authorizationCodeURL, OWEBHTTP.kHttpMethodGet, null, null, null,
											OWEBHTTP.kAuthTypeNone, null, null, null));
		assertEquals(0, smtp.getAccessTokenAndRetry(2, new String(http.mResponseContent, StandardCharsets.UTF_8)));
	}

	@Test
	void sendMultipartToEveryRecipient() throws IOException {
		File file = new File(smFolder, "notes.txt");
		Files.writeString(file.toPath(), "file body");
		ArrayList<OWEBSMTP.BodyPart> parts = new ArrayList<>();
		parts.add(new OWEBSMTP.BodyPart(OWEBSMTP.BodyPart.kPartTypeMulti, null, null, null, "mixed", null, null, null, new int[] {2, 3}));
		parts.addAll(text("text body"));
		parts.add(new OWEBSMTP.BodyPart(OWEBSMTP.BodyPart.kPartTypeFile, "text/plain", null, null, "attachment", file.getPath(),
										"report.txt", null, null));
		LinkedHashMap<String,String> headers = new LinkedHashMap<>();
		headers.put("X-Extra", "extra value");
		OWEBSMTP smtp = new OWEBSMTP();

		int code = smtp.executeRequest(1, "127.0.0.1:" + smServer.getPort(), OWEBSMTP.kNotSecure, OWEBSMTP.kAuthTypeLOGIN, kUser,
									   kPassword, null, null, null, null, kUser, "Report", "alice@example.com", "carol@example.com",
									   "dave@example.com", 1, headers, parts, 1, 30, true, null, 0);

		assertEquals(0, code);
		assertEquals(1, smServer.mReceived.size());
		StandInSMTPServer.Received received = smServer.mReceived.get(0);
		assertEquals(List.of("alice@example.com", "carol@example.com", "dave@example.com"), received.mRecipients);
		for (String expected : new String[] {"Subject: Report", "Cc: carol@example.com", "X-Extra: extra value", "X-Priority: 1",
											 "multipart/mixed", "text body", "filename=report.txt", "file body"}) {
			assertTrue(received.mData.contains(expected), expected);
		}
		assertTrue(smtp.mLog.contains("MAIL FROM"));

		assertEquals(10700, smtp.executeRequest(1, "127.0.0.1:smtp", OWEBSMTP.kNotSecure, OWEBSMTP.kAuthTypeLOGIN, kUser,
												kPassword, null, null, null, null, kUser, "Report", "alice@example.com", null, null,
												3, null, text("Hi"), 1, 30, false, null, 0));
	}

	@Test
	void authenticationMechanisms() throws IOException {
		int[] authTypes = {OWEBSMTP.kAuthTypeLOGIN, OWEBSMTP.kAuthTypePLAIN, OWEBSMTP.kAuthTypeCRAMMD5};
		String[] mechanisms = {"LOGIN", "PLAIN", "CRAM-MD5"};
		for (int i = 0; i < authTypes.length; i++) {
			assertEquals(0, send(new OWEBSMTP(), authTypes[i], kPassword, null), mechanisms[i]);
			assertEquals(mechanisms[i], smServer.mReceived.get(i).mMechanism);
		}
		assertEquals(OWEBSMTP.kAuthenticationFailed, send(new OWEBSMTP(), OWEBSMTP.kAuthTypeLOGIN, "wrong", null));

		String authority = authority("fallback", config(""));
		authorize(authority);
		assertEquals(0, send(new OWEBSMTP(), OWEBSMTP.kAuthTypeLOGIN | OWEBSMTP.kAuthTypeOAUTH2, "wrong", authority));
		assertEquals("XOAUTH2", smServer.mReceived.get(smServer.mReceived.size() - 1).mMechanism);
	}

	@Test
	void securitySTARTTLSAndSSL() {
		LinkedHashMap<String,String> trust = new LinkedHashMap<>();
		trust.put("mail.smtp.ssl.trust", "*");
		assertEquals(0, send(new OWEBSMTP(), smServer.getPort(), OWEBSMTP.kSecureSTARTTLS, OWEBSMTP.kAuthTypeLOGIN, kPassword, null,
							 trust, "alice@example.com", 0));
		assertEquals(0, send(new OWEBSMTP(), smServer.getSSLPort(), OWEBSMTP.kSecureSSL, OWEBSMTP.kAuthTypeLOGIN, kPassword, null,
							 trust, "alice@example.com", 0));
		assertEquals(2, smServer.mReceived.size());
	}

	@Test
	void oauth2AuthorizationURLAndConfigRules() throws IOException {
		String authority = authority("url", config("").replaceFirst("http://127.0.0.1:\\d+/authorize", "http://127.0.0.1:9000/authorize"));
		OWEBSMTP smtp = new OWEBSMTP();
		assertEquals(OWEBSMTP.kNeedNewOAUTH2AuthorizationCode, send(smtp, OWEBSMTP.kAuthTypeOAUTH2, "", authority));
		assertEquals("http://127.0.0.1:9000/authorize?client_id=cid&redirect_uri=https%3A%2F%2Flocalhost%2Fcb%3Fx%3D1"
					 + "&response_type=code&scope=mail.send%20offline_access&login_hint=bob%40example.com",
					 smtp.mOAUTH2authorizationCodeURL);
		StringBuilder encoded = new StringBuilder();
		URLUTF8Encoder.encode(encoded, "é");
		assertEquals("%C3%A9", encoded.toString());

		new File(smFolder, "empty").mkdirs();
		assertEquals(OWEBSMTP.kJSONFileDoesNotExist, send(new OWEBSMTP(), OWEBSMTP.kAuthTypeOAUTH2, "", "empty"));
		assertEquals(10707, send(new OWEBSMTP(), OWEBSMTP.kAuthTypeOAUTH2, "",
								 authority("partial", config("").replace("\"clientID\": \"cid\",", ""))));
	}

	@Test
	void oauth2StoredTokensExpiredOrRejectedAreRefreshed() throws IOException {
		String authority = authority("stored", config(""));
		authorize(authority);

		String accessToken = (String)info(authority).get("accessToken");
		changeInfo(authority, "expires", "1");
		assertEquals(0, send(new OWEBSMTP(), OWEBSMTP.kAuthTypeOAUTH2, "", authority));
		assertNotEquals(accessToken, info(authority).get("accessToken"));
		assertTrue(Long.parseLong((String)info(authority).get("expires")) > System.currentTimeMillis());

		changeInfo(authority, "accessToken", "rejected");
		assertEquals(0, send(new OWEBSMTP(), OWEBSMTP.kAuthTypeOAUTH2, "", authority));
		assertTrue(smAuthority.mAccessTokens.contains(info(authority).get("accessToken")));
		assertEquals(3, smServer.mReceived.size());
	}

	@Test
	void oauth2AuthorizationCodeStoresTokensForTheNextSend() throws IOException {
		String authority = authority("code", config(""));
		authorize(authority);
		assertEquals(1, smServer.mReceived.size());
		assertEquals("XOAUTH2", smServer.mReceived.get(0).mMechanism);
		String stored = Files.readString(infoFile(authority).toPath());
		assertTrue(smAuthority.mAccessTokens.contains(info(authority).get("accessToken")));

		assertEquals(0, send(new OWEBSMTP(), OWEBSMTP.kAuthTypeOAUTH2, "", authority));
		assertEquals(2, smServer.mReceived.size());
		assertEquals(stored, Files.readString(infoFile(authority).toPath()));
	}

	@Test
	void oauth2TokenRequestsGoThroughTheConfiguredProxy() throws IOException {
		List<String> seen = new CopyOnWriteArrayList<>();
		OWEBHTTPTest servers = new OWEBHTTPTest();
		HttpServer proxy = servers.startProxy(seen);
		try {
			String authority = authority("proxy", config("127.0.0.1:" + proxy.getAddress().getPort()));
			authorize(authority);
			changeInfo(authority, "expires", "1");
			assertEquals(0, send(new OWEBSMTP(), OWEBSMTP.kAuthTypeOAUTH2, "", authority));
			String token = "POST http://127.0.0.1:" + smAuthority.getPort() + "/token";
			assertEquals(List.of(token, token), seen);
		} finally {
			servers.stopServers();
		}
	}

	@Test
	void mailshotSendsACopyToEachAndListsTheRejected() {
		OWEBSMTP smtp = new OWEBSMTP();
		assertEquals(0, send(smtp, smServer.getPort(), OWEBSMTP.kNotSecure, OWEBSMTP.kAuthTypeLOGIN, kPassword, null, null,
							 "ann@example.com, x@elsewhere.org, ben@example.com", 1));
		assertEquals(2, smServer.mReceived.size());
		assertEquals(List.of("ann@example.com"), smServer.mReceived.get(0).mRecipients);
		assertEquals(List.of("ben@example.com"), smServer.mReceived.get(1).mRecipients);
		String failed = smtp.getFailedMailshotRecipients();
		assertTrue(failed.startsWith("x@elsewhere.org\u000010717\u0000"), failed);
		assertEquals(3, failed.split("\u0000").length);
	}

	@Test
	void abortEndsASendThatTheServerHolds() throws Exception {
		CountDownLatch inData = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		smServer.mOnData = () -> {
			inData.countDown();
			OWEBHTTPTest.await(release);
		};
		OWEBSMTP smtp = new OWEBSMTP();
		new Thread(() -> {
			OWEBHTTPTest.await(inData);
			smtp.abortRequest(1, false);
		}).start();
		try {
			long start = System.nanoTime();
			int code = send(smtp, OWEBSMTP.kAuthTypeLOGIN, kPassword, null);
			long seconds = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - start);
			assertNotEquals(0, code);
			assertTrue(seconds < 10, seconds + " s");
		} finally {
			smServer.mOnData = null;
			release.countDown();
		}
	}

	@Test
	void mimeTypeForFile() {
		assertEquals("text/html", OWEBSMTP.getMimeTypeForFile("page.html"));
		assertEquals("application/octet-stream", OWEBSMTP.getMimeTypeForFile("data.unknown"));
	}
}
