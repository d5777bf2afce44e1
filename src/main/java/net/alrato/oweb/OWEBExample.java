package net.alrato.oweb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.http.Header;

/**
 * A short example that does the host program's part: it creates the worker objects, calls their
 * package-private members and prints what they hold.
 *
 *	http METHOD URI [BODY]
 *	smtp SERVER[:PORT] FROM TO SUBJECT TEXT [AUTHTYPE USER PASSWORD [AUTHORITY]]
 *
 * AUTHORITY is a folder in the current folder that holds config.json. With -Ddebug=true the
 * SMTP log is printed too.
 */
public class OWEBExample {

	public static void main(String[] pArgs) throws IOException {

		// http needs METHOD and URI, smtp needs SERVER, FROM, TO, SUBJECT and TEXT, hence 3 and 6
		// arguments counting the command word.
		if (pArgs.length >= 3 && pArgs[0].equals("http")) {
			http(pArgs);
		} else if (pArgs.length >= 6 && pArgs[0].equals("smtp")) {
			smtp(pArgs);
		} else {
			System.err.println("usage: http METHOD URI [BODY]\n"
							   + "       smtp SERVER[:PORT] FROM TO SUBJECT TEXT [AUTHTYPE USER PASSWORD [AUTHORITY]]");
			System.exit(2);
		}
	}

	static int getMethod(String pName) {

		// Any case is accepted: "get" and "GET" give the same method.
		switch (pName.toUpperCase()) {
			case "DELETE": return OWEBHTTP.kHttpMethodDelete;
			case "GET": return OWEBHTTP.kHttpMethodGet;
			case "HEAD": return OWEBHTTP.kHttpMethodHead;
			case "OPTIONS": return OWEBHTTP.kHttpMethodOptions;
			case "PATCH": return OWEBHTTP.kHttpMethodPatch;
			case "POST": return OWEBHTTP.kHttpMethodPost;
			case "PUT": return OWEBHTTP.kHttpMethodPut;
			case "TRACE": return OWEBHTTP.kHttpMethodTrace;
			default: return -1;			// executeRequest answers 10600
		}
	}

	static void http(String[] pArgs) {

		OWEBHTTP http = new OWEBHTTP(null, false, 30, null, null);
		byte[] body = pArgs.length > 3 ? pArgs[3].getBytes(StandardCharsets.UTF_8) : null;
		// The first argument is the request number that abortRequest takes; no headers are sent
		// and no authentication is used.
		int code = http.executeRequest(1, pArgs[2], getMethod(pArgs[1]), null, null, body,
									   OWEBHTTP.kAuthTypeNone, null, null, null);
		System.out.println("code " + code + (code != 0 ? ": " + http.mErrorInfo : ""));
		if (code == 0) {
			System.out.println(http.mStatusCode + " " + http.mStatusText);
			for (Header header : http.mResponseHeaders) {
				System.out.println(header.getName() + ": " + header.getValue());
			}
			// The content is printed as UTF-8 whatever charset the response declares.
			if (http.mResponseContent != null) {
				System.out.println();
				System.out.println(new String(http.mResponseContent, StandardCharsets.UTF_8));
			}
		}
	}

	static void smtp(String[] pArgs) throws IOException {

		// This is set before executeRequest, so an AUTHORITY folder is looked up under the current
		// folder.
		OWEBSMTP.setOmnisOAUTH2FolderPathname(".");
		OWEBSMTP smtp = new OWEBSMTP();
		boolean debug = Boolean.getBoolean("debug");
		ArrayList<OWEBSMTP.BodyPart> parts = new ArrayList<OWEBSMTP.BodyPart>();
		parts.add(new OWEBSMTP.BodyPart(OWEBSMTP.BodyPart.kPartTypeChar, "text/plain", null, "utf-8", null, null, null,
										pArgs[5].getBytes(StandardCharsets.UTF_8), null));
		int authType = pArgs.length > 6 ? Integer.parseInt(pArgs[6]) : OWEBSMTP.kAuthTypeNone;
		// FROM, SUBJECT and TO go in that order, hence pArgs 2, 4, 3; the last argument 0 sends
		// one message to all recipients, not a mailshot.
		int code = smtp.executeRequest(1, pArgs[1], OWEBSMTP.kNotSecure, authType, getArg(pArgs, 7), getArg(pArgs, 8),
									   getArg(pArgs, 9), null, null, null, pArgs[2], pArgs[4], pArgs[3], null, null, 3, null,
									   parts, 1, 30, debug, null, 0);
		printResult(smtp, code, debug);

		if (code == OWEBSMTP.kNeedNewOAUTH2AuthorizationCode) {
			// The host shows this page in a browser; the user signs in and the code comes back
			System.out.println("Sign in at " + smtp.mOAUTH2authorizationCodeURL);
			System.out.print("Authorization code: ");
			// End of input gives null, which goes on as an empty code.
			String authorizationCode = new BufferedReader(new InputStreamReader(System.in)).readLine();
			code = smtp.getAccessTokenAndRetry(2, authorizationCode == null ? "" : authorizationCode.trim());
			printResult(smtp, code, debug);
		}
	}

	static String getArg(String[] pArgs, int pIndex) {

		return pArgs.length > pIndex ? pArgs[pIndex] : null;
	}

	static void printResult(OWEBSMTP pSMTP, int pCode, boolean pDebug) {

		// Unlike http, mErrorInfo is printed whenever it is set, even with code 0.
		System.out.println("code " + pCode + (pSMTP.mErrorInfo != null ? ": " + pSMTP.mErrorInfo : ""));
		if (pDebug && pSMTP.mLog != null) {
			System.out.println(pSMTP.mLog);
		}
	}
}
