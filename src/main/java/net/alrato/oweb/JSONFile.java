/*
 * Base for settings kept as JSON files in a per-authority folder under OWEBSMTP.smOauth2Folder.
 * The constructor finds the file and parses it at once. It leaves the parsed object in mJSON and a
 * result code in mErrorCode, and subclass constructors check that code before reading any field.
 */
package net.alrato.oweb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import net.minidev.json.parser.ParseException;

public abstract class JSONFile
{
    /**
     * Zero after a successful read; subclasses may overwrite it with their own codes after
     * checking fields.
     */
    public int mErrorCode = 0;
    public String mErrorInfo;
    File mJSONFile;
    JSONObject mJSON;

    JSONFile( String pAuthorityDir, String pFileName )
    {
        File authorityDir = new File( OWEBSMTP.smOauth2Folder, pAuthorityDir );
        mJSONFile = new File( authorityDir, pFileName );
        // The read runs inside construction, so mJSON is only usable once this has set zero.
        mErrorCode = readJSONFile( mJSONFile );
    }

    // Read a JSON file, return 0 if okay
    int readJSONFile( File pFile )
    {
        if ( !pFile.exists() )
            return OWEBSMTP.kJSONFileDoesNotExist;

        // An empty file counts as missing and is deleted, so the next write starts fresh.
        if ( pFile.length() == 0 )
        {
            pFile.delete(); // Remove zero length file
            return OWEBSMTP.kJSONFileDoesNotExist;
        }

        FileInputStream fis;
        try
        {
            fis = new FileInputStream( pFile );
        }
        catch ( FileNotFoundException e )
        {
            mErrorInfo = e.toString();
            return OWEBSMTP.kJSONFileDoesNotExist;
        }

        InputStreamReader isr;
        try
        {
            isr = new InputStreamReader( fis, "utf-8" );
        }
        catch ( UnsupportedEncodingException e )
        {
            mErrorInfo = e.toString();
            return 10704;
        }

        try
        {
            // The cast expects the top-level JSON value to be an object; any other top-level type
            // throws ClassCastException, which lands in the generic catch below.
            mJSON = (JSONObject) JSONValue.parseWithException( isr );
            return 0;
        }
        catch ( IOException e )
        {
            mErrorInfo = e.toString();
            return 10705;
        }
        catch ( ParseException e )
        {
            mErrorInfo = e.toString();
            return 10706;
        }
        catch ( Exception e )
        {
            mErrorInfo = e.toString();
            return 10716;
        }
        finally
        {
            try
            {
                isr.close(); // Closes the file input stream too
            }
            catch ( IOException e )
            {
            }
        }
    }


}
