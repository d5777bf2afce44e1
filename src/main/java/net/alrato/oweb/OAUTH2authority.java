/*
 * Loads an OAuth2 authority's config.json, checks the required settings and builds the browser URL
 * that asks for an authorization code. It then supplies the form bodies posted to the token
 * endpoint, either to trade that code for an access token or to refresh one. The constructor stops
 * early on a read or check failure and leaves later fields null, so callers must test mErrorCode
 * before using any field.
 */
package net.alrato.oweb;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

////////////////////////////////////////////////////////////////////////////////////////////
// Class to hold OAUTH2Authority config data
public class OAUTH2authority extends JSONFile
{
    // The authority folder contains the config data as a JSON file
    static final String kAuthURL = "authURL";
    static final String kTokenURL = "tokenURL";
    static final String kProxyServer = "proxyServer";
    static final String kScope = "scope";
    static final String kRedirectURI = "redirectURI";
    static final String kClientID = "clientID";
    static final String kClientSecret = "clientSecret";

    String mAuthURL, mTokenURL, mProxyServer, mScope, mRedirectURI, mClientID, mClientSecret;
    String mAuthorizationCodeURL;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    OAUTH2authority( String pAuthorityDir, String pUser, String pClientSecret )
    {
        // Read the configuration file
        super( pAuthorityDir, "config.json" );

        // A failed read leaves mJSON null, so returning here avoids dereferencing it.
        if ( mErrorCode != 0 )
            return;

        // Each cast expects a JSON string; a number or other type stored under one of these keys
        // throws ClassCastException out of the constructor.
        mAuthURL = (String)mJSON.get( kAuthURL );
        mTokenURL = (String)mJSON.get( kTokenURL );
        mProxyServer = (String)mJSON.get( kProxyServer );
        mScope = (String)mJSON.get( kScope );
        mRedirectURI = (String)mJSON.get( kRedirectURI );
        mClientID = (String)mJSON.get( kClientID );
        // A non-empty secret passed in wins over the one in the file; a null or empty argument
        // falls back to the file value.
        if ( pClientSecret==null || pClientSecret.length()<=0 )
            mClientSecret = (String)mJSON.get( kClientSecret );
        else
            mClientSecret = pClientSecret;

        // The proxy server must be present but may be empty, which means no proxy; the client
        // secret is not checked here, so it may stay null.
        if ( mAuthURL==null || mTokenURL==null || mProxyServer==null || mScope==null || mRedirectURI==null || mClientID==null ||
             mAuthURL.length()==0 || mTokenURL.length()==0 || mScope.length()==0 || mRedirectURI.length()==0 || mClientID.length()==0 )
        {
            mErrorCode = 10707;
            return;
        }

        // Create URL to launch in browser for Authorization code
        // https://auth.example/authorize?client_id=12345678&redirect_uri=https://localhost&response_type=code&scope=user.read%20offline_access;
        StringBuilder sb = new StringBuilder( mAuthURL );
        // Parameters follow the '?' and are joined by '&'; only the last call passes true, so no
        // trailing '&' is left.
        sb.append( '?' );
        addUriParameter( sb, "client_id", mClientID, false ); // Add ClientID
        addUriParameter( sb, "redirect_uri", mRedirectURI, false ); // Add Redirect URI
        addUriParameter( sb, "response_type", "code", false ); // Add Response type ='code'
        addUriParameter( sb, "scope", mScope, false ); // Add scope
        addUriParameter( sb, "login_hint", pUser, true ); // Add login-hint;
        mAuthorizationCodeURL = sb.toString();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void addUriParameter( StringBuilder pUri, String pName, String pValue, boolean pIsLast )
    {
        // Name and value each go through URLUTF8Encoder, which writes into the same builder that
        // is turned into the URL afterwards.
        URLUTF8Encoder.encode( pUri, pName );
        pUri.append( '=' );
        URLUTF8Encoder.encode( pUri, pValue );
        if ( !pIsLast )
            pUri.append( '&' );
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Returns UrlEncodedFormEntity to post to get Access Token
    UrlEncodedFormEntity getAccessTokenPostEntity( String pAuthorizationCode )
    {
        // Authorization-code grant: the code from the browser step plus client credentials, and
        // the same redirect URI that was sent in the authorization URL.
        ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        try
        {
            nameValuePairs.add( new BasicNameValuePair( "code", pAuthorizationCode ) );
            nameValuePairs.add( new BasicNameValuePair( "client_id", mClientID ) );
            nameValuePairs.add( new BasicNameValuePair( "client_secret", mClientSecret ) );
            nameValuePairs.add( new BasicNameValuePair( "redirect_uri", mRedirectURI ) );
            nameValuePairs.add( new BasicNameValuePair( "grant_type", "authorization_code" ) );
            return new UrlEncodedFormEntity( nameValuePairs, "utf-8" );
        }
        catch ( UnsupportedEncodingException e )
        {
            // Null tells the caller the body could not be built; OAUTH2userInfo turns it into its
            // own error code.
            return null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Returns UrlEncodedFormEntity to post to refresh Access Token
    UrlEncodedFormEntity getRefreshTokenPostEntity( String pRefreshToken )
    {
        ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        try
        {
            // Refresh requests send the stored refresh token instead of a code and carry no
            // redirect_uri.
            nameValuePairs.add( new BasicNameValuePair( "refresh_token", pRefreshToken ) );
            nameValuePairs.add( new BasicNameValuePair( "client_id", mClientID ) );
            nameValuePairs.add( new BasicNameValuePair( "client_secret", mClientSecret ) );
            nameValuePairs.add( new BasicNameValuePair( "grant_type", "refresh_token" ) );
            return new UrlEncodedFormEntity( nameValuePairs, "utf-8" );
        }
        catch ( UnsupportedEncodingException e )
        {
            return null;
        }
    }


} // OAUTH2Authority
