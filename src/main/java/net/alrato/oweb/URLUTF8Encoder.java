package net.alrato.oweb;

import java.nio.charset.StandardCharsets;

////////////////////////////////////////////////////////////////////////////////////////////
// Percent-encodes URI query names and values as UTF-8
public class URLUTF8Encoder
{
    static final char[] kHexDigits = "0123456789ABCDEF".toCharArray();

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Append pValue to pUri, every byte but the unreserved characters (RFC 3986) as %XX; a space
    // goes as %20
    static void encode( StringBuilder pUri, String pValue )
    {
        // Each UTF-8 byte is encoded on its own: "é" gives C3 A9, so "%C3%A9".
        byte[] bytes = pValue.getBytes( StandardCharsets.UTF_8 );
        for ( int i = 0; i < bytes.length; i++ )
        {
            // The mask keeps bytes 0x80 and up positive, so b >> 4 indexes kHexDigits within 0 to
            // 15.
            int b = bytes[ i ] & 0xFF;
            if ( ( b>='A' && b<='Z' ) || ( b>='a' && b<='z' ) || ( b>='0' && b<='9' ) ||
                 b=='-' || b=='_' || b=='.' || b=='~' )
                pUri.append( (char)b );
            else
                pUri.append( '%' ).append( kHexDigits[ b >> 4 ] ).append( kHexDigits[ b & 0x0F ] );
        }
    }

} // URLUTF8Encoder
