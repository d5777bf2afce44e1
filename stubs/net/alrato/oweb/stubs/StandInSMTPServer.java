/*
 * Stand-in SMTP server, on the served package subethasmtp, on loopback. It serves one mail
 * domain, the one of its user, and rejects recipients of any other with 550, as a server that does
 * not relay. It accepts AUTH LOGIN, PLAIN and CRAM-MD5 for its one user and password, and XOAUTH2
 * with an access token that the stand-in authority has issued. It offers STARTTLS on its port and
 * implicit SSL on a second port, with the keystore stubs/standin.p12. It prints each message that
 * it receives, envelope and data, to standard output, and keeps it in mReceived.
 */
package net.alrato.oweb.stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.subethamail.smtp.AuthenticationHandler;
import org.subethamail.smtp.AuthenticationHandlerFactory;
import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.auth.LoginAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.smtp.auth.MultipleAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.PlainAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.UsernamePasswordValidator;
import org.subethamail.smtp.server.SMTPServer;

public class StandInSMTPServer {

	static final String kKeyStore = "stubs/standin.p12";
	static final char[] kKeyStorePassword = "standin".toCharArray();

	/**
	 * A message as the stand-in received it.
	 */
	public static class Received {
		public final String mMechanism;					// the AUTH mechanism of its session
		public final String mFrom;
		public final List<String> mRecipients;
		public final String mData;

		Received(String pMechanism, String pFrom, List<String> pRecipients, String pData) {
			mMechanism = pMechanism;
			mFrom = pFrom;
			mRecipients = pRecipients;
			mData = pData;
		}
	}

	final String mUser;
	final String mPassword;
	final String mDomain;
	final StandInAuthority mAuthority;
	final Map<String,String> mSessionMechanisms = new ConcurrentHashMap<>();
	public final List<Received> mReceived = new CopyOnWriteArrayList<>();
	public volatile Runnable mOnData;						// if set, run as the DATA step starts
	final SMTPServer mServer;
	final SMTPServer mSSLServer;

	public StandInSMTPServer(int pPort, int pSSLPort, String pUser, String pPassword, StandInAuthority pAuthority) throws Exception {

		mUser = pUser;
		mPassword = pPassword;
		mDomain = pUser.substring(pUser.indexOf('@') + 1).toLowerCase();
		mAuthority = pAuthority;

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream is = new FileInputStream(kKeyStore)) {
			keyStore.load(is, kKeyStorePassword);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, kKeyStorePassword);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), null, null);

		mServer = builder(pPort).enableTLS().showAuthCapabilitiesBeforeSTARTTLS(true)
								.startTlsSocketFactory(sslContext).build();
		mSSLServer = builder(pSSLPort).serverSocketFactory(sslContext).build();
		mServer.start();
		mSSLServer.start();
	}

	public int getPort() {

		return mServer.getPortAllocated();
	}

	public int getSSLPort() {

		return mSSLServer.getPortAllocated();
	}

	public void stop() {

		mServer.stop();
		mSSLServer.stop();
	}

	SMTPServer.Builder builder(int pPort) {

		MultipleAuthenticationHandlerFactory auth = new MultipleAuthenticationHandlerFactory();
		auth.addFactory(new LoginAuthenticationHandlerFactory(validator("LOGIN")));
		auth.addFactory(new PlainAuthenticationHandlerFactory(validator("PLAIN")));
		auth.addFactory(factory("CRAM-MD5"));
		auth.addFactory(factory("XOAUTH2"));
		return SMTPServer.port(pPort).bindAddress(InetAddress.getLoopbackAddress()).hostName("localhost")
						 .authenticationHandlerFactory(auth).messageHandlerFactory(this::messageHandler);
	}

	UsernamePasswordValidator validator(String pMechanism) {

		return (pUser, pPassword, pContext) -> {
			if (! mUser.equals(pUser) || ! mPassword.equals(pPassword)) {
				throw new LoginFailedException();
			}
			mSessionMechanisms.put(pContext.getSessionId(), pMechanism);
		};
	}

	/**
	 * CRAM-MD5 (a challenge, then the user and the HMAC-MD5 of the challenge keyed with the password),
	 * or XOAUTH2 (user and bearer token, on the AUTH line or after an empty challenge).
	 */
	AuthenticationHandlerFactory factory(String pMechanism) {

		return new AuthenticationHandlerFactory() {
			@Override
			public List<String> getAuthenticationMechanisms() {
				return Collections.singletonList(pMechanism);
			}

			@Override
			public AuthenticationHandler create() {
				return new AuthenticationHandler() {
					String mChallenge;

					@Override
					public Optional<String> auth(String pLine, MessageContext pContext) throws RejectException {
						String[] words = pLine.trim().split(" ");
						if (mChallenge == null && pMechanism.equals("CRAM-MD5")) {
							mChallenge = "<" + UUID.randomUUID() + "@localhost>";
							return Optional.of("334 " + encode(mChallenge));
						}
						if (mChallenge == null && words.length < 3) {
							mChallenge = "";
							return Optional.of("334 ");
						}
						String reply = new String(Base64.getDecoder().decode(words[words.length - 1]), StandardCharsets.UTF_8);
						boolean ok;
						if (pMechanism.equals("CRAM-MD5")) {
							ok = reply.equals(mUser + " " + hmacMD5(mPassword, mChallenge));
						} else {
							List<String> fields = Arrays.asList(reply.split("\u0001"));
							ok = fields.contains("user=" + mUser) && fields.stream().anyMatch(field ->
								 field.startsWith("auth=Bearer ") && mAuthority.mAccessTokens.contains(field.substring(12)));
						}
						if (! ok) {
							throw new RejectException(535, "5.7.8 Authentication credentials invalid");
						}
						mSessionMechanisms.put(pContext.getSessionId(), pMechanism);
						return Optional.empty();
					}

					@Override
					public Object getIdentity() {
						return mUser;
					}
				};
			}
		};
	}

	MessageHandler messageHandler(MessageContext pContext) {

		return new MessageHandler() {
			String mFrom;
			List<String> mRecipients = new ArrayList<>();

			@Override
			public void from(String pFrom) {
				mFrom = pFrom;
			}

			@Override
			public void recipient(String pRecipient) throws RejectException {
				if (! pRecipient.toLowerCase().endsWith("@" + mDomain)) {
					throw new RejectException(550, "5.7.1 " + pRecipient + ": relaying denied");
				}
				mRecipients.add(pRecipient);
			}

			@Override
			public String data(InputStream pData) throws IOException {
				Runnable onData = mOnData;
				if (onData != null) {
					onData.run();
				}
				String data = new String(pData.readAllBytes(), StandardCharsets.UTF_8);
				Received received = new Received(mSessionMechanisms.get(pContext.getSessionId()), mFrom, mRecipients, data);
				System.out.println("stand-in SMTP server received, AUTH " + received.mMechanism + ", MAIL FROM " + mFrom
								   + ", RCPT TO " + mRecipients + ":\n" + data);
				mReceived.add(received);
				return null;
			}

			@Override
			public void done() {
			}
		};
	}

	static String encode(String pText) {

		return Base64.getEncoder().encodeToString(pText.getBytes(StandardCharsets.UTF_8));
	}

	static String hmacMD5(String pKey, String pText) {

		try {
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(pKey.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(pText.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
