package net.alrato.oweb;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Date;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

////////////////////////////////////////////////////////////////////////////////////////////
// Class to hold OAUTH2userInfo config data
public class OAUTH2userInfo extends JSONFile
{
    /**
     * Keys of the per-user .info file, all stored as strings, including the expiry time.
     */
    static final String kExpires = "expires";
    static final String kAccessToken = "accessToken";
    static final String kRefreshToken = "refreshToken";

    OAUTH2authority mAuthority;

    String mAccessToken, mRefreshToken;
    long mExpires;
    boolean mHaveRefreshedToken = false;

    BasicHttpContext mContext;
    DefaultHttpClient mHttpClient;
    static PoolingClientConnectionManager smConnectionManager;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    OAUTH2userInfo( OAUTH2authority pAuthority, String pAuthorityDir, String pUser )
    {
        // Read the user info file
        super( pAuthorityDir, pUser.concat( ".info" ) );
        mAuthority = pAuthority;

        // A missing user file is not a read failure here; 10800 tells the caller the user must
        // authorize afresh.
        if ( mErrorCode==OWEBSMTP.kJSONFileDoesNotExist ) // No user info,
        {
            mErrorInfo = null;
            mErrorCode = OWEBSMTP.kNeedNewOAUTH2AuthorizationCode;
            return;
        }

        if ( mErrorCode!=0 )
            return;

        // Read user info
        String expires = (String)mJSON.get( kExpires );
        mAccessToken = (String)mJSON.get( kAccessToken );
        mRefreshToken = (String)mJSON.get( kRefreshToken );

        // Any missing or empty field is treated like no user info, forcing a new authorization.
        if ( expires==null || mAccessToken==null || mRefreshToken==null ||
             expires.length()==0 || mAccessToken.length()==0 || mRefreshToken.length()==0 )
        {
            mErrorCode = OWEBSMTP.kNeedNewOAUTH2AuthorizationCode;
            return;
        }

        // Milliseconds since the epoch, as written by writeUserInfoFile.
        mExpires = Long.parseLong( expires ); // The expire time OR the time we've have to get a new token is coming soon

        Date now = new Date();
        // A failed refresh replaces mErrorCode, so the object reports failure even though the
        // stored tokens were read.
        if ( mExpires < now.getTime() ) // Time to refresh access token?, note we fail if there is an error
        {
            mErrorCode = refreshAccessToken(); // Get a new access token
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Get access token given authorization code
    int getAccessToken( String pAuthorizationCode )
    {
        prepareForHttp();
        UrlEncodedFormEntity postEntity = mAuthority.getAccessTokenPostEntity( pAuthorizationCode );
        if ( postEntity==null )
            return 10712; // Could not get access token post data

        return postTokenEntity( postEntity );
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Get a new access token using the refresh token
    int refreshAccessToken()
    {
        prepareForHttp();
        UrlEncodedFormEntity postEntity = mAuthority.getRefreshTokenPostEntity( mRefreshToken );
        if ( postEntity==null )
            return 10713; // Could not get refresh token post data

        return postTokenEntity( postEntity );
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Immediately before doing Http stuff, get ready, called when getting or refreshing a token
    private void prepareForHttp()
    {
        // The client and context are created once per object and reused for later token requests.
        if ( mHttpClient!=null )
            return;

        checkConnectionManager();
        mContext = new BasicHttpContext();
        mHttpClient = new DefaultHttpClient( smConnectionManager );
        if ( mAuthority.mProxyServer!=null && mAuthority.mProxyServer.length()>0 )
        {
            HttpParams params = mHttpClient.getParams();
            // The configured string is taken with or without a scheme, as OWEBHTTP takes its proxy.
            params.setParameter( "http.route.default-proxy",
                                 URIUtils.extractHost( URI.create( OWEBHTTP.checkURIHasScheme( mAuthority.mProxyServer ) ) ) );
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    private int postTokenEntity( UrlEncodedFormEntity pEntity )
    {

        HttpPost request = new HttpPost( mAuthority.mTokenURL );
        request.setEntity( pEntity );
        request.setHeader( "content-type", "application/x-www-form-urlencoded" );

        try
        {
            HttpResponse response = mHttpClient.execute( request, mContext );
            HttpEntity entity = response.getEntity();
            if ( entity==null )
                return 10715; // Could not get entity

            byte[] responseContent = EntityUtils.toByteArray( entity );
            JSONObject json = (JSONObject)JSONValue.parseWithException( responseContent );
            mAccessToken = (String)json.get( "access_token" );
            String refreshToken = (String)json.get( "refresh_token" );
            // The refresh token is kept when the response omits it, so later refreshes still work.
            if ( refreshToken!=null ) // Not alway present when getting a new Access token from refresh token
                mRefreshToken = refreshToken;

            // Throws if expires_in is missing or not parsed as an Integer; the catch turns that
            // into 10714.
            long expiresIn = ( (Integer)json.get( "expires_in" ) ).intValue(); // Will expire in expiresIn seconds

            Date now = new Date();
            // For example expires_in 3600 gives now plus 3,600,000 ms.
            mExpires = now.getTime() + ( 1000 * expiresIn ); // The expire time OR the time we've have to get a new token is coming soon

            // The new tokens are persisted before success is returned; a write failure returns
            // 10714 though the fields are already updated.
            writeUserInfoFile();
            return 0;
        }
        catch ( Exception e )
        {
            mErrorInfo = e.toString();
            return 10714;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void writeUserInfoFile() throws UnsupportedEncodingException, IOException
    {
        JSONObject mainObj = new JSONObject();
        mainObj.put( kAccessToken, mAccessToken );
        mainObj.put( kExpires, Long.toString( mExpires ) );
        mainObj.put( kRefreshToken, mRefreshToken );
        // Overwrites the file that was read in the constructor.
        FileOutputStream fos = new FileOutputStream( mJSONFile );
        try
        {
            fos.write( mainObj.toString().getBytes( "utf-8" ) );
        }
        finally
        {
            fos.close();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Get the (static) PoolingClientConnectionManager if needed
    private static synchronized void checkConnectionManager()
    {
        // Synchronized so concurrent first calls create only one shared pool.
        if ( smConnectionManager==null )
        {
            smConnectionManager = new PoolingClientConnectionManager();
            smConnectionManager.setMaxTotal( 256 );
        }
    }

} // OAUTH2userInfo
