/*
 * Holds the HTTP status and response stream of a request and reads the body once into a cached
 * string. isOk requires status 200 and a stream. readStream joins the lines, caches the text and
 * closes the stream. Later calls return the cached text instead of reading again.
 */
package com.belveno.dev.common.network;

import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpStatus;

public class NetworkResult {
    private static final String TAG = NetworkResult.class.getSimpleName();
    private int httpResponseCode;

    private InputStream inputStream;
    private String response;

    public void setHttpResponseCode(int httpResponseCode) {
        this.httpResponseCode = httpResponseCode;
    }

    public int getHttpResponseCode() { return httpResponseCode; }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * A 200 status with no stream still counts as not OK.
     */
    public boolean isOk() { return httpResponseCode == HttpStatus.SC_OK && inputStream != null; }

    /**
     * Returns null if reading throws. A null inputStream also ends here, because the reader
     * constructor throws on null. Since nothing is cached on failure, the next call tries again.
     */
    public String readStream() {
        // if response already read
        if (this.response != null)
            return this.response;

        BufferedReader  bufferedReader  = null;

        // read the input stream
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();

            String line = null;
            // readLine drops line breaks, so lines "a" and "b" become "ab".
            while ((line = bufferedReader.readLine()) != null)
                stringBuilder.append(line);

            this.response = stringBuilder.toString();
            return this.response;
        }
        catch (Exception ex) {
            Log.e(TAG, "Error while reading entity", ex);
            return null;
        }
        finally {
            // Closing the reader also closes the wrapped stream, so the stream cannot be read
            // again after this call, even when reading failed.
            close(bufferedReader);
        }
    }

    /**
     * Errors from close are swallowed so a result already read is still returned.
     */
    private void close(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        }
        catch (Exception ex) {
            // ignore exception
        }
    }
}
