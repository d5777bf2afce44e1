package net.alrato.oweb;

import com.sun.mail.smtp.SMTPTransport;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.FileTypeMap;
import javax.activation.MimetypesFileTypeMap;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.exec.LogOutputStream;

public class OWEBSMTP {
										
	// secure options
	
	static final int kNotSecure = 0;
	static final int kSecureSSL = 1;
	static final int kSecureSTARTTLS = 2;
	
	// authType bits 
	
	static final int kAuthTypeNone = 0x0000;
	static final int kAuthTypeLOGIN = 0x0001;
	static final int kAuthTypePLAIN = 0x0002;
	static final int kAuthTypeDIGESTMD5 = 0x0004;
	static final int kAuthTypeNTLM = 0x0008;
	static final int kAuthTypeCRAMMD5 = 0x0010;

	static final int kAuthTypeOAUTH2 = 0x0020;
	static File smOauth2Folder;
	
	// error codes
	
	static final int kJSONFileDoesNotExist = 10703;
	static final int kAuthenticationFailed = 10710;
	
	// OAUTH2 specific error codes
	
	static final int kNeedNewOAUTH2AuthorizationCode = 10800;

	// general vars
	
	static final String smCharset = "utf-8";
	int mRequestId;											// current request Id
	volatile boolean mRequestAborted;						// true if the request has been aborted
	boolean mMailShot;										// send message to each recipient separately
	InternetAddress[] mToRecipients;						// For use in mailshot only
	StringBuilder mFailedRecipients;						// Failed per-recipient errors
	String mErrorInfo;
	StringBuffer mLogBuffer;
	String mLog;
	
	Properties mDefaultProperties;

	Session mSession = null;
	SMTPTransport mTransport = null;
	MimeMessage mMessage;
	String mServer;
	int mServerPort = 0;
	String mUser;
	String mPassword;
	String mRealm;
	String mNTLMDomain;
	String mOAUTH2;
	LinkedHashMap<String,String> mUserProps;
	
	// OAUTH 2
	
	String mOAUTH2ClientSecret;
	OAUTH2authority mOAUTH2authority;
	OAUTH2userInfo mOAUTH2userInfo;
    String mOAUTH2authorizationCodeURL;
	
	/**
	 * Construction
	 */
	OWEBSMTP() {
	}
	
	/**
	 * Determine the MIME type for a file.
	 * @param pPath
	 * @return
	 */
	static String getMimeTypeForFile(String pPath) {
		
		FileTypeMap map = MimetypesFileTypeMap.getDefaultFileTypeMap();
		String mimeType = map.getContentType(pPath);
		
		// An empty or missing type falls back to a generic binary type.
		if (mimeType == null || mimeType.length() <= 0) {
			mimeType = "application/octet-string";
		}
		return mimeType;
	}
	
	static void setOmnisOAUTH2FolderPathname(String pPath) {
		
		smOauth2Folder = new File(pPath);
	}
	
	/***********************************************************************************************
	 * Build and send an email.
	 * 
	 *	The selected non-OAUTH2 authentication methods are tried first. If they fail to
	 *	authenticate and OAUTH2 was also selected, the send is retried using OAUTH2.
	 * 
	 * @param pRequestId			Request ID
	 * @param pServer				SMTP server, optionally followed by :port
	 * @param pSecure				1 = SSL, 2 = STARTTLS
	 * @param pAuthType
	 * @param pUser
	 * @param pPassword
	 * @param pOAUTH2
	 * @param pRealm
	 * @param pNTLMDomain
	 * @param pUserProps
	 * @param pFrom
	 * @param pSubject
	 * @param pTo
	 * @param pCc
	 * @param pBcc
	 * @param pPriority
	 * @param pExtraHeaders
	 * @param pBodyParts
	 * @param pContent
	 * @param pTimeout
	 * @param pDebugLog
	 * @param pOAUTH2ClientSecret
	 * @param pFlags				bit 0: mailshot email
	 * 
	 * @return 0 if OK, -1 if the request was aborted, else an error code
	 */
	int executeRequest(int pRequestId,
					   String pServer,
					   int pSecure,
					   int pAuthType,
					   String pUser,
					   String pPassword,
					   String pOAUTH2,
					   String pRealm,
					   String pNTLMDomain,
					   LinkedHashMap<String,String> pUserProps,
					   String pFrom,
					   String pSubject,
					   String pTo,
					   String pCc,
					   String pBcc,
					   int pPriority,
					   LinkedHashMap<String,String> pExtraHeaders,
					   ArrayList<BodyPart> pBodyParts,
					   int pContent,
					   int pTimeout,
					   boolean pDebugLog,
					   String pOAUTH2ClientSecret,
					   int pFlags) {
		
		mServer = pServer;
		mUser = pUser;
		mPassword = pPassword;
		mRealm = pRealm;
		mNTLMDomain = pNTLMDomain;
		mOAUTH2 = pOAUTH2;
		mUserProps = pUserProps;
		mOAUTH2ClientSecret = pOAUTH2ClientSecret;
		
		mMailShot = (pFlags & 0x0001) != 0;
		if (mMailShot) {
			mFailedRecipients = new StringBuilder();
		}
		
		if (mUser == null) {
			mUser = "";
		}
		if (mPassword == null) {
			mPassword = "";
		}
		
		Thread currentThread = Thread.currentThread();
		ClassLoader oldClassLoader = currentThread.getContextClassLoader();
		
		try {
			// The context class loader is switched so the mail and activation libraries can find
			// their providers and MIME type files through this class's loader; the finally block
			// restores it.
			currentThread.setContextClassLoader(getClass().getClassLoader());
			
			// start the request
			
			setRequest(pRequestId);				// keep track of the request
			mErrorInfo = null;
			mLog = null;

			if (pDebugLog) {
				mLogBuffer = new StringBuffer();
			} else {
				mLogBuffer = null;
			}
			
			// get server and port number
			
			int colonPos = mServer.indexOf(":");
			if (colonPos != -1) {
				try {
					// The port is read from pServer, the original value, and mServer keeps only
					// the host, e.g. "smtp.example.com:587" gives port 587. A bad port returns
					// 10700 before any connection.
					mServerPort = Integer.parseInt(pServer.substring(colonPos + 1));
					mServer = mServer.substring(0, colonPos);
				} catch(Exception e) {
					mErrorInfo = "Error parsing server port number: " + e.toString();
					return 10700;
				}
			}

			// set the SMTP properties
			
			mDefaultProperties = new Properties();
			
			if (pDebugLog) {
				mDefaultProperties.put("mail.debug", "true");
			}

			if (pSecure == kSecureSSL) {
				mDefaultProperties.put("mail.smtp.ssl.enable", "true");
			} else if (pSecure == kSecureSTARTTLS) {
				mDefaultProperties.put("mail.smtp.starttls.enable", "true");
				mDefaultProperties.put("mail.smtp.starttls.required", "true");
			}
			
			if (pTimeout != 0) {
				// The timeout is given in seconds and the mail properties take milliseconds, e.g.
				// 30 becomes "30000".
				String timeout = Integer.toString(pTimeout * 1000);
				mDefaultProperties.put("mail.smtp.connectiontimeout", timeout);
				mDefaultProperties.put("mail.smtp.timeout", timeout);
				mDefaultProperties.put("mail.smtp.writetimeout", timeout);
			}
			
			// Build the message
			
			int errorCode = buildMessage(pFrom, pSubject, pTo, pCc, pBcc, pPriority, pExtraHeaders, pBodyParts, pContent);
			if (errorCode != 0) {
				return errorCode;
			}
			
			// If authType not set, we will try authType 0
			
			if (pAuthType == kAuthTypeNone) {
				// An auth type of 0 sends with no authentication, as setAuthProps leaves
				// mail.smtp.auth unset.
				return sendMessage(pAuthType, false);
			}
			
			// Try the selected authentication methods first
			
			boolean oauth2 = (pAuthType & kAuthTypeOAUTH2) != 0;
			int authTypeWithoutOAUTH2 = pAuthType & ~kAuthTypeOAUTH2;
			
			if (authTypeWithoutOAUTH2 != 0) {
				errorCode = sendMessage(authTypeWithoutOAUTH2, false);
				// Any error other than an authentication failure, or any failure when OAUTH2 was
				// not also selected, is returned as is; only kAuthenticationFailed with the OAUTH2
				// bit set falls through to the OAUTH2 attempt.
				if (errorCode == 0 || errorCode != kAuthenticationFailed || ! oauth2) {
					return errorCode;
				}
			}
			
			// Only OAUTH2 was requested, or the other methods failed to authenticate

			return sendMessage(kAuthTypeOAUTH2, false);

		} finally {
			// The transport is always closed and the request id cleared, whatever path returns,
			// and the debug log is copied out for the caller.
			abortRequest(pRequestId, true);
			if (mLogBuffer != null) {
				mLog = mLogBuffer.toString();
			}
			currentThread.setContextClassLoader(oldClassLoader);
		}
	}
	
	/**
	 * Build the message
	 * @param pFrom
	 * @param pSubject
	 * @param pTo
	 * @param pCc
	 * @param pBcc
	 * @param pPriority
	 * @param pExtraHeaders
	 * @param pBodyParts
	 * @param pContent
	 * @return 0 if OK, else error code
	 */
	private int buildMessage(String pFrom,
							  String pSubject,
							  String pTo,
							  String pCc,
							  String pBcc,
							  int pPriority,
							  LinkedHashMap<String,String> pExtraHeaders,
							  ArrayList<BodyPart> pBodyParts,
							  int pContent) {
		
		// The message is created without a session
		
		mMessage = new MimeMessage((Session)null);
				
		try {
			if (pFrom != null) {
				mMessage.setFrom(new InternetAddress(pFrom));
			} else {
				// With no from address the message's from is set by setFrom() with no argument,
				// here with no session.
				mMessage.setFrom();
			}
			if (pTo != null) {
				// The TO list is always parsed; for a mailshot it is kept aside and set one
				// address at a time when sending.
				mToRecipients = InternetAddress.parse(pTo, false);
				if (! mMailShot) {
					mMessage.setRecipients(Message.RecipientType.TO, mToRecipients);
				}
			}
			if (pCc != null) {
				mMessage.setRecipients(Message.RecipientType.CC, InternetAddress.parse(pCc, false));
			}
			if (pBcc != null) {
				mMessage.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(pBcc, false));
			}
			mMessage.setSubject(pSubject, smCharset);
			
			mMessage.addHeader("X-Priority", Integer.toString(pPriority));
			mMessage.setHeader("X-Mailer" , "Omnis SMTP");
			mMessage.setSentDate(new Date());
			
			addExtraHeaders(mMessage, pExtraHeaders);
			addContent(mMessage, pContent, pBodyParts);
			
		} catch (Exception e) {
			mErrorInfo = e.toString();
			return 10709;
		}
		return 0;
	}

	/**
	 * Send the message!
	 * 
	 * @param pAuthType
	 * @param pRetry				true if retrying the send with a newly acquired access token;
	 * 								OAUTH2 is then not set up again, so no further refresh is attempted
	 * @return 0 if OK, -1 if the request was aborted, else an error code
	 */
	private int sendMessage(int pAuthType, boolean pRetry) {
		
		// The defaults are passed as a fallback table, so per-attempt auth and user properties
		// override them without changing mDefaultProperties between attempts.
		Properties props = new Properties(mDefaultProperties);		// create the properties from the default properties
		setAuthProps(props, pAuthType);								// set authorisation properties
		// User properties are added after the auth properties, so a user value for the same key
		// wins.
		addUserProperties(props);
		
		// On a retry the access token already in mPassword is used as is, so handleOAUTH2 is
		// skipped and no refresh can follow a failed connect.
		boolean oauth2 = ! pRetry && ((pAuthType & kAuthTypeOAUTH2) != 0) && mOAUTH2 != null && mOAUTH2.length() > 0;

		if (oauth2) {
			int errorCode = handleOAUTH2();
			if (errorCode != 0) {
				return errorCode;
			}
			mPassword = mOAUTH2userInfo.mAccessToken;
		}
			
		// A new session is made for each attempt, because the properties differ per authentication
		// type.
		mSession = Session.getInstance(props, null);     

		if (mLogBuffer != null) {
			mSession.setDebug(true);
			LogOutputStream losStdOut = new LogOutputStream() {
				@Override
				protected void processLine(String line, int level) {
				   mLogBuffer.append(line);
				   mLogBuffer.append("\r\n");
				}
			};
			mSession.setDebugOut(new PrintStream(losStdOut));
		}

		boolean refreshOAUTH2AccessTokenAndRetry = false;

		try {
			// Send the message
			
			int errorCode = doConnectAndSend();
			if (errorCode != 0) {
				return errorCode;
			}
			
		} catch (MessagingException e) {
			mErrorInfo = e.toString();
			if (e instanceof AuthenticationFailedException) {
				// A refresh is tried once per user info object; with no refresh token the caller
				// must obtain a new authorization code and call getAccessTokenAndRetry.
				if (oauth2 && ! mOAUTH2userInfo.mHaveRefreshedToken) {
					if (mOAUTH2userInfo.mRefreshToken == null) {
						return kNeedNewOAUTH2AuthorizationCode;
					}
					refreshOAUTH2AccessTokenAndRetry = true;
				}
				if (! refreshOAUTH2AccessTokenAndRetry) {
					return kAuthenticationFailed;
				}
			}
			if (! refreshOAUTH2AccessTokenAndRetry) {
				return 10701;
			}
		}

		// OAUTH2 authentication failed: refresh the access token and retry
		
		if (refreshOAUTH2AccessTokenAndRetry) {
			int errorCode = mOAUTH2userInfo.refreshAccessToken();	// Get a refreshed access token
			if (errorCode != 0) {
				mErrorInfo = mOAUTH2userInfo.mErrorInfo;
				return errorCode;
			}
			mPassword = mOAUTH2userInfo.mAccessToken;
			try {
				return doConnectAndSend();
			} catch (MessagingException e) {
				// An authentication failure after a refreshed token means the refresh did not
				// help, so a new authorization code is needed.
				if (e instanceof AuthenticationFailedException) {
					return kNeedNewOAUTH2AuthorizationCode;
				}
				mErrorInfo = e.toString();
				return 10701;
			}
		}
		return 0;
	}
	
	private int doConnectAndSend() throws MessagingException {
		
		mTransport = (SMTPTransport)mSession.getTransport("smtp");

		if (mServerPort != 0) {
			mTransport.connect(mServer, mServerPort, mUser, mPassword);
		} else {
			mTransport.connect(mServer, mUser, mPassword);
		}
		
		// Abort is checked after connecting and after sending, as abortRequest may be called from
		// another thread while the transport blocks.
		if (mRequestAborted) {
			return -1;
		}
		
		if (mMailShot) {
			// In a mailshot each TO address is sent a separate copy, replacing the previous TO
			// recipient; CC and BCC stay on the message, so they receive one copy per TO address.
			// A failure for one address is recorded and the loop goes on.
			for (int i = 0; i < mToRecipients.length; i++) {
				InternetAddress address = mToRecipients[i];
			    mMessage.setRecipient(Message.RecipientType.TO, address);
			    try {
			    	mTransport.sendMessage(mMessage, mMessage.getAllRecipients());
			    } catch(SendFailedException e) {
			    	Address[] invalidAddresses = e.getInvalidAddresses();
					if (invalidAddresses != null && invalidAddresses.length > 0) {
						addAddressToFailedRecipients(invalidAddresses[0].toString(), 10717, e.toString());
					} else {
						Address[] unsentAddresses = e.getValidUnsentAddresses();
						if (unsentAddresses != null && unsentAddresses.length > 0) {
							addAddressToFailedRecipients(unsentAddresses[0].toString(), 10718, e.toString());
						} else {
							addAddressToFailedRecipients(address.toString(), 10719, e.toString());
						}
					}
			    } catch(MessagingException e) {
			    	addAddressToFailedRecipients(address.toString(), 10720, e.toString());
			    }
			}
		} else {
			mTransport.sendMessage(mMessage, mMessage.getAllRecipients());
		}
		
		if (mRequestAborted) {
			return -1;
		}
		
		return 0;
	}
	
	void addAddressToFailedRecipients(String pAddress, int pErrorCode, String pNativeErrorText) {
		
		mFailedRecipients.append(pAddress);
		mFailedRecipients.append('\0');
		mFailedRecipients.append(pErrorCode);
		mFailedRecipients.append('\0');
		mFailedRecipients.append(pNativeErrorText);
		mFailedRecipients.append('\0');
	}
	
	/**
	 * Exchange a newly acquired authorization code for an access token, then retry sending
	 * the email using OAUTH2.
	 * @param pRequestId
	 * @param pAuthorizationCode
	 * @return 0 if OK, else an error code
	 */
	int getAccessTokenAndRetry(int pRequestId, String pAuthorizationCode) {
		
		int errorCode;
		
		// This call starts a new request id, so a later abort for the old id has no effect, and
		// the debug log is emptied before the retry.
		setRequest(pRequestId);				// keep track of the new request and reset the logging!
		if (mLogBuffer != null) {
			mLogBuffer.setLength(0);
		}
		
		errorCode = mOAUTH2userInfo.getAccessToken(pAuthorizationCode);
		
		if (errorCode != 0) {
			mErrorInfo = mOAUTH2userInfo.mErrorInfo;
			return errorCode;
		}
		
		mPassword = mOAUTH2userInfo.mAccessToken;
		
		Thread currentThread = Thread.currentThread();
		ClassLoader oldClassLoader = currentThread.getContextClassLoader();
		
		try {
		    currentThread.setContextClassLoader(getClass().getClassLoader());
			errorCode = sendMessage(kAuthTypeOAUTH2, true);
		} catch (Exception e) {
			mErrorInfo = e.toString();
			return 10701;
		} finally {
			abortRequest(pRequestId, true);
			if (mLogBuffer != null) {
				mLog = mLogBuffer.toString();
			}
			currentThread.setContextClassLoader(oldClassLoader);
		}
		
		return errorCode;
	}
	
	String getFailedMailshotRecipients() {
		
		if (! mMailShot) {
			return null;
		}
		// The extra NUL marks the end of the list, so an empty list is a single NUL; each call
		// appends another one.
		mFailedRecipients.append('\0');
		return mFailedRecipients.toString();
	}
	
	/**
	 * Synchronized to avoid races with aborting the request from another thread.
	 * 
	 * @param pRequestId
	 */
	private synchronized void setRequest(int pRequestId) {
		mRequestId = pRequestId;
		mRequestAborted = false;
	}
	
	synchronized void clearRequestId(int pRequestId) {  
	    
		// The request is cleared only once and only for the current id, so a late abort for a
		// finished request leaves a newer one alone.
		if (! mRequestAborted && pRequestId == mRequestId) {
			mRequestAborted = true;
			mRequestId = 0;
		}
	}
	
	/**
	 * Mark the request as aborted and close the transport.
	 * 
	 * @param pRequestId
	 * @param pNormalClose			if false, the transport's socket is closed first
	 */
	void abortRequest(int pRequestId, boolean pNormalClose) {
		
		clearRequestId(pRequestId);
		
		if (mTransport != null) {
			// The socket is closed by reflection only for an abnormal close, so a send blocked in
			// another thread fails at once instead of waiting for the timeout; a missing field or
			// failed access sends control to the catch, which nulls the transport, so the finally
			// block's close call then throws and is swallowed.
			try {
				if (! pNormalClose) {
					// If we have already sent the message, our socket will be null
				
					Field f = mTransport.getClass().getDeclaredField("serverSocket");
					f.setAccessible(true);
					Socket s = (Socket)f.get(mTransport);
					if (s != null) {
						s.close();
					}
				}
			} catch (Exception e) {
				mTransport = null;
			} finally {
				try {
					mTransport.close();
				} catch (Exception e) {
				}
				mTransport = null;
			}
		}
	}

	private void setAuthProps(Properties pProps,  int pAuthType) {
		
		// The OAUTH2 objects are cleared on every attempt, so they only hold values set up by
		// handleOAUTH2 for this send.
		mOAUTH2userInfo = null;
		mOAUTH2authority = null;
		
		if (pAuthType == kAuthTypeNone) {
			return;
		}
		
		pProps.put("mail.smtp.auth", "true");
		
		// Mechanisms
		
		StringBuilder mechanisms = new StringBuilder();
		
		// Each unselected mechanism is disabled and the selected ones are listed in this fixed
		// order, e.g. LOGIN and PLAIN give "LOGIN PLAIN".
		checkAuthType(pProps, pAuthType, kAuthTypeDIGESTMD5, "mail.smtp.auth.digest-md5.disable", "DIGEST-MD5", mechanisms);
		checkAuthType(pProps, pAuthType, kAuthTypeLOGIN, "mail.smtp.auth.login.disable", "LOGIN", mechanisms);
		checkAuthType(pProps, pAuthType, kAuthTypePLAIN, "mail.smtp.auth.plain.disable", "PLAIN", mechanisms);
		checkAuthType(pProps, pAuthType, kAuthTypeNTLM, "mail.smtp.auth.ntlm.disable", "NTLM", mechanisms);
		
		if (mechanisms.length() > 0) {
			pProps.put("mail.smtp.auth.mechanisms", mechanisms.toString());
		}
		
		// Realm
		
		if ((pAuthType & kAuthTypeDIGESTMD5) != 0 && mRealm != null) {
			pProps.put("mail.smtp.sasl.realm", mRealm);
		}
		
		// NTLM
		
		if ((pAuthType & kAuthTypeNTLM) != 0 && mNTLMDomain != null) {
			pProps.put("mail.smtp.auth.ntlm.domain", mNTLMDomain);
		}
		
		// CRAM-MD5 and OAUTH2 (SASL)
		
		boolean crammd5 = (pAuthType & kAuthTypeCRAMMD5) != 0;
		boolean oauth2 = (pAuthType & kAuthTypeOAUTH2) != 0;
		
		if (crammd5 || oauth2) {
			pProps.put("mail.smtp.sasl.enable", "true");
			// CRAM-MD5 takes precedence, so when both bits are set the SASL mechanism is CRAM-MD5,
			// not XOAUTH2.
			if (crammd5) {
				pProps.put("mail.smtp.sasl.mechanisms", "CRAM-MD5");
			} else {
				pProps.put("mail.smtp.sasl.mechanisms", "XOAUTH2");
			}
		}
	}
	
	private void checkAuthType(Properties pProps,
								  int pAuthType,
								  int pFlagToCheck,
								  String pDisableProperty,
								  String pMechanism,
								  StringBuilder pMechanisms) {
		
		if ((pAuthType & pFlagToCheck) != 0) {
			if (pMechanisms.length() > 0) {
				pMechanisms.append(' ');
			}
			pMechanisms.append(pMechanism);
		} else {
			pProps.put(pDisableProperty, "true");
		}
	}
	
	private int handleOAUTH2() {
		
		// First check if an OAUTH file has been specified
		
		if (mOAUTH2 == null || mOAUTH2.length() == 0) {
			return 10702;
		}
		
		// This initializes an OAUTH2authority object
		
		mOAUTH2authority = new OAUTH2authority(mOAUTH2, mUser, mOAUTH2ClientSecret);
		
		if (mOAUTH2authority.mErrorCode != 0) {
			mErrorInfo = mOAUTH2authority.mErrorInfo;
			return mOAUTH2authority.mErrorCode;
		}
		
		mOAUTH2authorizationCodeURL = mOAUTH2authority.mAuthorizationCodeURL;
		
		// This initializes an OAUTH2userInfo object
		
		mOAUTH2userInfo = new OAUTH2userInfo(mOAUTH2authority, mOAUTH2, mUser);
		
		if (mOAUTH2userInfo.mErrorCode != 0) {
			mErrorInfo = mOAUTH2userInfo.mErrorInfo;
			return mOAUTH2userInfo.mErrorCode;
		}
		
		return 0;
	}
	
	private void addUserProperties(Properties pProps) {
		
		if (mUserProps != null) {
			Set<String> propNames = mUserProps.keySet();
			for (Iterator<String> iterator = propNames.iterator(); iterator.hasNext();) {
				String key = iterator.next();
				// Null or empty keys are skipped and null values become empty strings, since
				// Properties rejects null.
				if (key != null && key.length() > 0) {
					String value = mUserProps.get(key);
					if (value == null) {
						value = "";
					}
					pProps.put(key, value);
				}
			}
		}
	}
	
	private void addExtraHeaders(MimeMessage pMsg, LinkedHashMap<String,String> pExtraHeaders) throws MessagingException {
		
		if (pExtraHeaders != null) {
			Set<String> hdrNames = pExtraHeaders.keySet();
			for (Iterator<String> iterator = hdrNames.iterator(); iterator.hasNext();) {
				String key = iterator.next();
				// Null or empty header names are skipped; null values are sent as empty header
				// values.
				if (key != null && key.length() > 0) {
					String value = pExtraHeaders.get(key);
					if (value == null) {
						value = "";
					}
					pMsg.addHeader(key, value);
				}
			}
		}
	}
	
	/**
	 * Add the mail content
	 *
	 * @param pMsg
	 * @param pContent				1-based index of the root body part in pBodyParts
	 * @param pBodyParts
	 * @throws MessagingException
	 */
	private void addContent(MimePart pMsg, int pContent, ArrayList<BodyPart> pBodyParts) throws MessagingException {
			
		// Root body part

		BodyPart rootBp = pBodyParts.get(pContent - 1);
		if (rootBp.mPartType == BodyPart.kPartTypeMulti) {
			setMultiBodyPart(pMsg, rootBp, pBodyParts);
		} else if (rootBp.mPartType == BodyPart.kPartTypeFile) {
			setSingleFileBodyPart(pMsg, rootBp);
		} else {
			setSingleDataBodyPart(pMsg, rootBp);
		}
	}
	
	/**
	 * Set the settings for a MimePart multipart body part
	 * 
	 * @param pMsgBodyPart
	 * @param pBodyPart
	 * @param pBodyParts
	 * @throws MessagingException
	 */
	private void setMultiBodyPart(MimePart pMsgBodyPart, BodyPart pBodyPart, ArrayList<BodyPart> pBodyParts) throws MessagingException {
		
		// The disposition string is passed as the multipart subtype, e.g. "mixed" or
		// "alternative".
		MimeMultipart mp = new MimeMultipart(pBodyPart.mDisposition);

		for (int i = 0; i < pBodyPart.mParts.length; i++) {
			
			// Now the children
			
			MimeBodyPart mbp = new MimeBodyPart();
			addContent(mbp, pBodyPart.mParts[i], pBodyParts);
			mp.addBodyPart(mbp);
		}
		
		pMsgBodyPart.setContent(mp);
	}
	
	/**
	 * Set the settings for a MimePart single file body part
	 * 
	 * @param pMsgBodyPart
	 * @param pBodyPart
	 * @throws MessagingException
	 */
	private void setSingleFileBodyPart(MimePart pMsgBodyPart, BodyPart pBodyPart) throws MessagingException {
		
		DataSource ds = new FileDataSource(pBodyPart.mPath);
		pMsgBodyPart.setDataHandler(new DataHandler(ds));
		setSingleBodyPartInfo(pMsgBodyPart, pBodyPart);
	}
	
	/**
	 * Set the settings for a MimePart single data body part
	 * 
	 * @param pMsgBodyPart
	 * @param pBodyPart
	 * @throws MessagingException
	 */
	private void setSingleDataBodyPart(MimePart pMsgBodyPart, BodyPart pBodyPart) throws MessagingException {
		
		DataSource ds = new ByteArrayDataSource(pBodyPart.mData, pBodyPart.mMIMEtype);
		pMsgBodyPart.setDataHandler(new DataHandler(ds));
		setSingleBodyPartInfo(pMsgBodyPart, pBodyPart);
	}
	
	/**
	 * Set details that are common to the single body parts
	 * 
	 * @param pMsgBodyPart
	 * @param pBodyPart
	 * @throws MessagingException
	 */
	private void setSingleBodyPartInfo(MimePart pMsgBodyPart, BodyPart pBodyPart) throws MessagingException {
		
		if (pBodyPart.mCharset != null) {
			// Content-Type is added after setDataHandler and uses mMIMEtype, with the charset
			// appended when one is given.
			pMsgBodyPart.addHeader("Content-Type", pBodyPart.mMIMEtype + "; charset=" + pBodyPart.mCharset);
		} else {
			pMsgBodyPart.addHeader("Content-Type", pBodyPart.mMIMEtype);
		}
		if (pBodyPart.mEncoding != null) {
			pMsgBodyPart.addHeader("Content-Transfer-Encoding", pBodyPart.mEncoding);
		}
		if (pBodyPart.mDisposition != null) {
			pMsgBodyPart.setDisposition(pBodyPart.mDisposition);
		}
		if (pBodyPart.mFilename != null) {
			pMsgBodyPart.setFileName(pBodyPart.mFilename);
		}
	}
		
	static class BodyPart {
		
		static final int kPartTypeFile = 1;
		static final int kPartTypeChar = 2;
		static final int kPartTypeBin = 3;
		static final int kPartTypeMulti = 4;

		int mPartType;
		String mMIMEtype;
		String mEncoding;
		String mCharset;
		String mDisposition;
		String mPath;
		String mFilename;
		byte[] mData;
		int[] mParts;
		
		BodyPart(int pPartType, String pMIMEtype, String pEncoding, String pCharset, String pDisposition,
				 String pPath, String pFilename, byte[] pData, int[] pParts) {
			mPartType = pPartType;
			mMIMEtype = pMIMEtype;
			mEncoding = pEncoding;
			mCharset = pCharset;
			mDisposition = pDisposition;
			mPath = pPath;
			mFilename = pFilename;
			mData = pData;
			mParts = pParts;
		}
	}
}
