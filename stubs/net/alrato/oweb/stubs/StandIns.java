/*
 * Starts the stand-ins on loopback: the stand-in SMTP server (STARTTLS on its port, implicit SSL
 * on a second port) and the stand-in OAUTH2 authority, and prints where they listen.
 */
package net.alrato.oweb.stubs;

public class StandIns {

	/**
	 * Arguments, each with its default: SMTP port 2525, SSL port 2465, authority port 9000,
	 * user bob@example.com, password secret, client ID cid, client secret csecret.
	 */
	public static void main(String[] pArgs) throws Exception {

		String[] args = {"2525", "2465", "9000", "bob@example.com", "secret", "cid", "csecret"};
		System.arraycopy(pArgs, 0, args, 0, Math.min(pArgs.length, args.length));

		StandInAuthority authority = new StandInAuthority(Integer.parseInt(args[2]), args[5], args[6]);
		StandInSMTPServer smtp = new StandInSMTPServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[3], args[4], authority);
		System.out.println("stand-in SMTP server on 127.0.0.1:" + smtp.getPort() + " (STARTTLS) and 127.0.0.1:" + smtp.getSSLPort()
						   + " (SSL), user " + args[3] + ", password " + args[4]);
		System.out.println("stand-in OAUTH2 authority on http://127.0.0.1:" + authority.getPort()
						   + " (/authorize, /token), client ID " + args[5] + ", client secret " + args[6]);
		Thread.currentThread().join();
	}
}
