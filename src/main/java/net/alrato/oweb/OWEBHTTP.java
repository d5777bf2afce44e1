/*
 * Wraps an Apache HttpClient so each instance runs one HTTP request at a time and keeps the result
 * in fields. The constructor builds the client once, with proxy, timeouts, and either a shared
 * pooled connection manager or an optional custom keystore. executeRequest then builds the request
 * for a method code, adds headers and authentication, runs it and stores status, body and headers,
 * returning an integer error code with detail in mErrorInfo. abortRequest may run on another
 * thread: setRequest and the volatile flag let it cancel the running request by id.
 */
package net.alrato.oweb;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.Base64;

import org.apache.commons.httpclient.ChunkedInputStream;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang.ArrayUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

////////////////////////////////////////////////////////////////////////////////////////////
public class OWEBHTTP
{
    /**
     * Method codes from callers; getRequest maps each to a request class, and any other value
     * gives null and error 10600.
     */
    static final int
        kHttpMethodDelete = 0,
        kHttpMethodGet = 1,
        kHttpMethodHead = 2,
        kHttpMethodOptions = 3,
        kHttpMethodPatch = 4,
        kHttpMethodPost = 5,
        kHttpMethodPut = 6,
        kHttpMethodTrace = 7;

    /**
     * Codes for setupAuthentication: Basic and Digest register credentials for the server's
     * challenge, Digest also primes the auth cache, and BasicPreemptive writes the Authorization
     * header before any challenge.
     */
    static final int
        kAuthTypeNone = 0,
        kAuthTypeBasic = 1,
        kAuthTypeDigest = 2,
        kAuthTypeBasicPreemptive = 3;

    boolean mUseConnectionManager;
    /**
     * Shared by every instance built with pUseConnectionManager; created lazily under a class lock
     * with a total cap of 256 connections.
     */
    static PoolingClientConnectionManager smConnectionManager;
    /**
     * Only when true is a chunked body run through the commons chunk decoder after reading, which
     * also captures trailers.
     */
    static boolean smUseCommonsChunked = false;

    DefaultHttpClient mHttpClient;
    /**
     * Kept for the object's life so the auth cache set in setupAuthentication carries over between
     * requests.
     */
    BasicHttpContext mContext = new BasicHttpContext();
    /**
     * Holds the previous call's auth type so a change can clear the cached auth scheme.
     */
    int mLastAuthenticationType = kAuthTypeNone; // See setupAuthentication

    HttpRequestBase mRequest;
    /**
     * Volatile because abortRequest sets it on another thread and executeRequest reads it in its
     * catch block.
     */
    volatile boolean mRequestAborted = false;
    /**
     * Id of the running request; abortRequest only acts when its id matches, so an abort aimed at
     * an earlier request cannot cancel a later one.
     */
    int mRequestId;

    int mStatusCode;
    String mStatusText;
    String mErrorInfo;
    byte[] mResponseContent;
    Header[] mResponseHeaders;
    org.apache.commons.httpclient.Header[] mTrailers;

    /**
     * Construction never throws; these flags record failures, and executeRequest returns an error
     * code for them before doing anything else.
     */
    boolean mFailedToCreateKeyStore = false;
    boolean mFailedToCreateProxyHost = false;

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor
    OWEBHTTP( String pProxyServerURI, boolean pUseConnectionManager, int pTimeoutInSeconds,
              String pKeyStorePath, String pKeyStorePassword )
    {
        // Prepeare to make Http Request
        mUseConnectionManager = pUseConnectionManager;
        // The pool must exist before the client below is built on it.
        if ( mUseConnectionManager )
            checkConnectionManager();

        HttpHost proxyHost = null;
        if ( pProxyServerURI!=null ) // Proxy not required if null
        {
            pProxyServerURI = checkURIHasScheme( pProxyServerURI );
            proxyHost = getHostFromURI( pProxyServerURI );
            if ( proxyHost==null )
                mFailedToCreateProxyHost = true;
            // We will get error when if try to execute if failed to create
        }

        // With the shared pool, the keystore arguments are ignored; a custom keystore is only used
        // for an unpooled client.
        if ( mUseConnectionManager )
            mHttpClient = new DefaultHttpClient( smConnectionManager );
        else
        {
            if ( pKeyStorePath==null )
                mHttpClient = new DefaultHttpClient();
            else
            { // Instantiate HttpClient with a particular keystore

                // A null password is treated as empty so toCharArray and the factory below get a
                // value.
                if ( pKeyStorePassword==null )
                    pKeyStorePassword = "";
                KeyStore keystore = null;
                try
                {
                    keystore = KeyStore.getInstance( KeyStore.getDefaultType() );
                    InputStream keystoreInput = new FileInputStream( pKeyStorePath );
                    keystore.load( keystoreInput, pKeyStorePassword.toCharArray() );

                    SchemeRegistry schemeRegistry = new SchemeRegistry();
                    SSLSocketFactory lSchemeSocketFactory = new SSLSocketFactory( keystore, pKeyStorePassword );
                    // Only an https scheme on port 443 is registered in this registry, built from
                    // the loaded keystore and password.
                    schemeRegistry.register( new Scheme( "https", 443, lSchemeSocketFactory ) );
                    mHttpClient = new DefaultHttpClient( new BasicClientConnectionManager( schemeRegistry ) );
                }
                catch ( Exception e )
                {
                    // mHttpClient stays null and the parameter setup below is skipped;
                    // executeRequest checks this flag first, so the null client is never reached.
                    mFailedToCreateKeyStore = true;
                    return;
                }
            }
        }

        HttpParams params = mHttpClient.getParams();
        // Allows redirect chains that revisit a URI already seen.
        params.setParameter( "http.protocol.allow-circular-redirects", true );

        if ( proxyHost!=null )
            params.setParameter( "http.route.default-proxy", proxyHost );

        // Seconds become milliseconds, e.g. 30 becomes 30000, used for both the connect and
        // socket-read timeouts; zero means no timeout in HttpClient.
        pTimeoutInSeconds *= 1000;
        HttpConnectionParams.setConnectionTimeout( params, pTimeoutInSeconds );
        HttpConnectionParams.setSoTimeout( params, pTimeoutInSeconds );
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Execute and http request
    int executeRequest( int pRequestId, String pURI, int pMethod, String[] pHeaderNames,
                        String[] pHeaderValues, byte [] pContent, int pAuthenticationType,
                        String pUser, String pPassword, String pRealm )
    {
        if ( mFailedToCreateProxyHost )
            return 10605;  // Failed to get proxy host

        if ( mFailedToCreateKeyStore )
            return 10606;  // Failed to create key store

        // Initialise all output fields
        mErrorInfo = "";
        mResponseContent = null;
        mResponseHeaders = null;
        mTrailers = null;
        mStatusCode = 0;
        mStatusText = "";

        pURI = checkURIHasScheme( pURI );

        // A body is only accepted for POST, PUT or PATCH; for any other method the call fails
        // before a request object exists.
        if ( pContent!=null &&
             ( pMethod!=kHttpMethodPost && pMethod!=kHttpMethodPut && pMethod!=kHttpMethodPatch ) )
            return 10602;

        HttpRequestBase httpRequest = null;
        try
        {
            httpRequest = getRequest( pMethod, pURI, pContent );
            if ( httpRequest==null )
                return 10600; // Could not get request (Unknown bad method)

            // Publishing the request with its id lets abortRequest on another thread cancel it
            // while execute blocks; the finally block clears it again.
            setRequest( httpRequest, pRequestId );

            // Set headers
            if ( pHeaderNames!=null && pHeaderValues!=null )
                for ( int i = 0; i < pHeaderNames.length; i++ )
                    httpRequest.addHeader( pHeaderNames[ i ], pHeaderValues[ i ] );

            // Runs after the caller's headers, so a preemptive Basic header replaces any
            // Authorization header the caller set.
            int authError = setupAuthentication( httpRequest, pURI, pAuthenticationType, pUser, pPassword, pRealm );
            if ( authError!=0 )
                return authError;

            // mContext carries the auth cache from earlier calls on this instance.
            HttpResponse response = mHttpClient.execute( httpRequest, mContext );
            HttpEntity entity = response.getEntity();
            if ( entity!=null )
            {
                // The whole body is read into memory before status and headers are taken.
                mResponseContent = EntityUtils.toByteArray( entity ); // Read
                if ( smUseCommonsChunked && entity.isChunked()
                     && mResponseContent!=null && mResponseContent.length>0 )
                {// decode chunked, probably only used for testing, if at all
                    // The commons ChunkedInputStream parses the bytes as chunks and, at end of
                    // stream, attaches any trailer fields to the GetMethod it is given, which is
                    // only used to collect them.
                    ByteArrayInputStream bs = new ByteArrayInputStream( mResponseContent );
                    GetMethod m = new GetMethod();
                    ChunkedInputStream cis = new ChunkedInputStream( bs, m );
                    // Starts at the raw length; the buffer grows if needed.
                    ByteArrayBuffer baBuf = new ByteArrayBuffer( mResponseContent.length );
                    int cur = 0;
                    byte[] buf = new byte[ 4096 ];
                    while ( ( cur = cis.read( buf ) )!=-1 )
                        baBuf.append( buf, 0, cur );

                    mResponseContent = baBuf.toByteArray();
                    bs.close();

                    mTrailers = m.getResponseFooters();

                    cis.close();
                }

            }
            StatusLine status = response.getStatusLine();
            mStatusCode = status.getStatusCode();
            mStatusText = status.getReasonPhrase();
            mResponseHeaders = response.getAllHeaders();
            // Trailers are turned into HttpCore headers and appended after the regular headers, so
            // callers get one array.
            if ( mTrailers!=null && mTrailers.length>0 )
            { // Add the trailers
                Header[] trailers = new Header[ mTrailers.length ];
                for ( int i = 0; i<mTrailers.length; i++ )
                    trailers[ i ] = new BasicHeader( mTrailers[ i ].getName(), mTrailers[ i ].getValue() );
                mResponseHeaders = (Header[])ArrayUtils.addAll( mResponseHeaders, trailers );
            }
        }
        catch ( Exception e )
        {
            // The failed request is aborted so it does not keep its connection; it may already
            // have been aborted by abortRequest.
            if ( httpRequest!=null )
                httpRequest.abort();

            // An exception caused by abortRequest is expected and reported as success; any other
            // failure reports its cause's text when there is one, else the exception's own
            // message.
            if ( !mRequestAborted )
            {
                Throwable cause = e.getCause();
                if ( cause!=null )
                {
                    mErrorInfo = cause.toString();
                    return 10601; // Exception. Http Request execute exception
                }

                mErrorInfo = e.getLocalizedMessage();
                return 10601; // Exception. Http Request execute exception
            }
            else
                return 0; // Clean up, we terminate HTTP request, just return no error.
        }
        finally
        {
            // Clearing also resets mRequestAborted, so an abort that arrives after this point
            // finds no request and does nothing.
            setRequest( null, 0 );
        }

        return 0; // No error
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Get HttpRequestBase of correct subclass
    private HttpRequestBase getRequest( int pMethod, String pURI, byte [] pContent )
    {
        if ( pContent==null )
            pContent = new byte[ 0 ]; // No content is sent as an empty body
        switch ( pMethod )
        {
            case kHttpMethodGet :
                return new HttpGet( pURI );
            case kHttpMethodPost :
                {
                    HttpPost post = new HttpPost( pURI );
                    post.setEntity( new ByteArrayEntity( pContent ) );
                    return post;
                }
            case kHttpMethodPut :
                {
                    HttpPut put = new HttpPut( pURI );
                    put.setEntity( new ByteArrayEntity( pContent ) );
                    return put;
                }
            case kHttpMethodPatch :
                {
                    HttpPatch patch = new HttpPatch( pURI );
                    patch.setEntity( new ByteArrayEntity( pContent ) );
                    return patch;
                }
            case kHttpMethodOptions :
                return new HttpOptions( pURI );
            case kHttpMethodDelete :
                return new HttpDelete( pURI );
            case kHttpMethodTrace :
                return new HttpTrace( pURI );
            case kHttpMethodHead :
                return new HttpHead( pURI );
        }
        return null; // Unknown bad method
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Make sure URI has a scheme
    static String checkURIHasScheme( String pURI )
    {
        if ( !pURI.regionMatches( true, 0, "http://", 0, 7 ) &&
             !pURI.regionMatches( true, 0, "https://", 0, 8 ) )
            return "http://" + pURI;
        else
            return pURI;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Get HttpHost from URI
    private HttpHost getHostFromURI( String pURI )
    {
        try
        {
            // extractHost keeps the scheme, host and port; on a syntax error the message goes to
            // mErrorInfo and the caller gets null.
            return URIUtils.extractHost( new URI( pURI ) );
        }
        catch ( URISyntaxException e )
        {
            mErrorInfo = e.getMessage();
            return null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Set the correct Http Authentication
    private int setupAuthentication( HttpRequestBase pRequest, String pURI, int pAuthenticationType,
                                     String pUser, String pPassword, String pRealm )
    {
        // With kAuthTypeNone nothing is registered, but credentials set by earlier calls stay in
        // the client's provider, and the type is still recorded below.
        if ( pAuthenticationType!=kAuthTypeNone )
        {
            HttpHost host = getHostFromURI( pURI );
            if ( host==null )
                return 10604; // Could not get host from URL

            // Credentials are scoped to the target host and port, so they are only offered to that
            // server.
            mHttpClient.getCredentialsProvider()
            .setCredentials( new AuthScope( host ), new UsernamePasswordCredentials( pUser, pPassword ) );

            // Clearing the cache keeps, for example, a digest scheme primed on an earlier call
            // from being reused after a switch to Basic.
            if ( mLastAuthenticationType!=pAuthenticationType )
                // Changed authentication type, so clear context so we don't use previous auth type
                mContext.setAttribute( "http.auth.auth-cache", null );

            if ( pAuthenticationType==kAuthTypeDigest )
            {
                // A fresh cache holding a DigestScheme ties digest to this host; a non-empty
                // pRealm is set on the scheme up front.
                AuthCache lAuthCache = new BasicAuthCache();
                DigestScheme lDigestAuth = new DigestScheme();
                if ( pRealm!=null && pRealm.length()>0 )
                    lDigestAuth.overrideParamter( "realm", pRealm ); // Set realm
                lAuthCache.put( host, lDigestAuth );
                mContext.setAttribute( "http.auth.auth-cache", lAuthCache );
            }
            else if ( pAuthenticationType==kAuthTypeBasicPreemptive )
            {
                // The header is built by hand: user:password in ISO-8859-1, Base64 encoded. For
                // example, user a and password b give 'Basic YTpi', and a null user or password
                // becomes the text null.
                String auth = pUser + ":" + pPassword;
                byte[] encodedAuth = Base64.getEncoder()
                .encode( auth.getBytes( Charset.forName( "ISO-8859-1" ) ) );
                String authHeader = "Basic " + new String( encodedAuth );
                pRequest.setHeader( "Authorization", authHeader );
            }
        }
        // Recorded even for kAuthTypeNone, so the next change of type is detected.
        mLastAuthenticationType = pAuthenticationType;
        return 0;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Synchronize request stuff
    private synchronized void setRequest( HttpRequestBase pRequest, int pRequestId )
    {
        // Synchronized with abortRequest so the request and its id are always seen together.
        mRequest = pRequest;
        mRequestId = pRequestId;
        mRequestAborted = false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Abort request if still running
    synchronized void abortRequest( int pRequestId, boolean pNormalClose )
    {
        // Nothing runs between requests, or after the finally block in executeRequest has cleared
        // the request.
        if ( mRequest==null )
            return;

        // Only the current request is cancelled, and only once; an id from an earlier call is
        // ignored.
        if ( !mRequestAborted && pRequestId==mRequestId )
        {
            // Set before the abort, so the executing thread sees it when its request fails.
            mRequestAborted = true;
            mRequest.abort();
            mRequestId = 0;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Get the (static) PoolingClientConnectionManager if needed
    private static synchronized void checkConnectionManager()
    {
        // Synchronized on the class so instances built at the same time create only one pool.
        if ( smConnectionManager==null )
        {
            smConnectionManager = new PoolingClientConnectionManager();
            smConnectionManager.setMaxTotal( 256 );
        }
    }

}
