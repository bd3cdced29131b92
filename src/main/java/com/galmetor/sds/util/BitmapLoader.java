/*
 * Decodes a full-colour Bitmap from a file, content, or http(s) Uri. decodeBitmap first opens the
 * Uri and reads only the image bounds to check that it is a decodable image. It then closes that
 * stream and decodes from a fresh one, since the probe has consumed the first. When decoding runs
 * out of memory, decodeWithRetry reopens the Uri and tries again with the sample size raised by
 * one, trading resolution for memory. A failure at any step yields null rather than an exception.
 */
package com.galmetor.sds.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class BitmapLoader
{
	private static final String TAG = "DecodeUtils";
	public static Bitmap decodeBitmap( Context context, Uri uri )
	{
		Bitmap result = null;

        InputStream stream = openStream(context, uri);

        if(stream != null){
            // readImageSize fills this with the width, then the height.
            int size[] = new int[2];
            boolean isReadable = readImageSize(stream, size);
            StreamUtils.close( stream );

            // Only an image with positive bounds is decoded; otherwise null is returned.
            if(isReadable == true){
                result = decodeWithRetry(context, uri, createDecodeOptions(), 0);
            }
        }
		
		return result;
	}    

    static Bitmap decodeWithRetry(Context context, Uri uri, Options opts, int retryCount)
    {
    	Bitmap result = null;
    	Log.d(TAG, "decodeBitmap");
        // Retry counts 0 through 10 allow at most eleven attempts; past that, null is returned.
        if ( retryCount <= 10 )
        {
        	InputStream stream = openStream( context, uri );
        	if ( stream != null )
        	{
	        	try
	        	{
	        		result = BitmapFactory.decodeStream( new BufferedInputStream( stream ), null, opts );
		            StreamUtils.close( stream );
	        	}
	        	catch ( OutOfMemoryError e )
	        	{
	        		Log.d(TAG, "out of memory !!");
		            StreamUtils.close( stream );
		            
		        	if ( result != null )
		        	{
		        		result.recycle();
		        	}
		        	
		        	// Raising the sample size shrinks each side: 2 decodes a quarter of the
		        	// pixels, 3 one ninth. The same Options object carries the new value into the
		        	// next attempt.
		        	opts.inSampleSize++;
		        	result = decodeWithRetry(context, uri, opts, retryCount + 1);
	        	}
        	}
        }

        return result;
    }
    
    //open stream ----------------------------------
    public static InputStream openStream( Context context, Uri uri )
	{
    	InputStream result = null;

        if ( uri != null )
        {
        	String scheme = uri.getScheme();

            // A Uri without a scheme is treated as a plain file path; any scheme other than file,
            // content, http or https gives null.
            if ( scheme == null || "file".equals( scheme ) )
            {
            	result = openFileStream( uri.getPath() );
            }
            else if ( ContentResolver.SCHEME_CONTENT.equals( scheme ) )
            {
            	result = openContentStream( context, uri );
            }
            else if ( "http".equals( scheme ) || "https".equals( scheme ) )
            {
            	result = openHttpStream( uri );
            }
    	}

        return result;
    }

	//read image size ---------------------------------------
	public static boolean readImageSize( InputStream stream, int[] size )
	{
		boolean result = true;

		
		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		
        // inJustDecodeBounds makes the decoder fill only outWidth and outHeight without allocating
        // pixels. A stream it cannot read leaves them at zero or below, so false is returned.
        BitmapFactory.decodeStream( new BufferedInputStream( stream ), null, opts );

        if ( opts.outHeight > 0 && opts.outWidth > 0 )
        {
        	size[0] = opts.outWidth;
        	size[1] = opts.outHeight;
        }
        else
        {
        	result = false;
        }
        
		return result;
	}


     //open file --------------------------------
    static InputStream openFileStream( String path )
	{
    	InputStream result = null;

        try
        {
            result = new FileInputStream( path );
        }
        catch ( FileNotFoundException e )
        {
            e.printStackTrace();
        }

        return result;
    }

	//open input --------------------------------
	static InputStream openContentStream( Context context, Uri uri )
	{
		InputStream result = null;

		try
		{
			result = context.getContentResolver().openInputStream(uri);
		}
		catch ( FileNotFoundException e )
		{
			e.printStackTrace();
		}

		return result;
	}

	//open http ---------------------------------------
	static InputStream openHttpStream( Uri uri )
	{
		InputStream result = null;

		URL url = null;
		try
		{
			url = new URL( uri.toString() );
		}
		catch ( MalformedURLException e )
		{
			e.printStackTrace();
			return null;
		}

		HttpURLConnection connection = null;
		try
		{
			connection = ( HttpURLConnection ) url.openConnection();
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			return null;
		}

		// Redirects are followed by hand: a 301, 302 or 303 reply makes the method call itself
		// with the Location header. This also lets a redirect change scheme, for example from http
		// to https.
		connection.setInstanceFollowRedirects( false );
		int statusCode;
		try
		{
			statusCode = connection.getResponseCode();
			if ( statusCode == HttpURLConnection.HTTP_MOVED_PERM ||
					statusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
					statusCode == HttpURLConnection.HTTP_SEE_OTHER )
			{
				String newUrl = connection.getHeaderField( "Location" );
				return openHttpStream( Uri.parse( newUrl ) );
			}

			// getContent opens the same URL again and returns its body as a stream; an IO failure
			// leaves the result null.
			result = ( InputStream ) url.getContent();
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}

		return result;
	}

    //create decode options ----------------------------
    static Options createDecodeOptions() {
        Options opts = new Options();

        //keep color scheme same as original image.

        opts.inScaled = false;
        // Turning off density scaling and dithering and using ARGB_8888 keeps the decoded pixels
        // at the source's size and colour depth.
        opts.inPreferredConfig = Config.ARGB_8888;
        opts.inDither = false;
        opts.inJustDecodeBounds = false;
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        // Gives the decoder a 16 KB scratch buffer. inSampleSize starts at 1, full resolution, and
        // only decodeWithRetry raises it.
        opts.inTempStorage = new byte[16 * 1024];
        opts.inSampleSize = 1;

        return opts;
    }

}
