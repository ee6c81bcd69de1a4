/*
 * Computes a Base64-encoded SHA-1 digest of a string's ASCII bytes, and returns null if any step
 * fails.
 */
package com.belveno.dev.common.utils;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityUtils {

    private static final String TAG = SecurityUtils.class.getSimpleName();
    
    public static String computeSHAHash( String password ) {
	    String SHAHash = null;
	    MessageDigest mdSha1;
	    
	    try {
	      mdSha1 = MessageDigest.getInstance("SHA-1");
	    } catch (NoSuchAlgorithmException e) {
	      Log.e(TAG, "SHA computing error", e);
	      return null;
	    }
	    
	    try {
	    	// With ASCII, each character outside that range is encoded as '?', so different
	    	// non-ASCII inputs can give the same hash; a null password throws here.
	    	mdSha1.update(password.getBytes("ASCII"));
	    } catch (UnsupportedEncodingException e) {
	      Log.e(TAG, "SHA computing error", e);
	      return null;
	    }
	    
	    byte[] data = mdSha1.digest();
	    try {
	      SHAHash = convertToBase64(data);
	    } catch (IOException e) {
	      Log.e(TAG, "SHA computing error", e);
	      return null;
	    }
	    
	    return SHAHash;
  	}
    
    private static String convertToBase64(byte[] data) throws java.io.IOException
    {
        // With Base64.DEFAULT, the output ends with a line break, which is part of the returned
        // string.
        return Base64.encodeToString(data, 0, data.length, Base64.DEFAULT);
    }
}
