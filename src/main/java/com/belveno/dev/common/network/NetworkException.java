/*
 * Checked exception for a failed network call, carrying the HTTP status code, or 0 when it wraps
 * another throwable.
 */
package com.belveno.dev.common.network;

public class NetworkException extends Exception {
    private static final long serialVersionUID = 1L;

    private int httpResponseCode;

    /**
     * Constructors are package-private, so only classes in this package create it; the setter can
     * change the code afterwards.
     */
    NetworkException(int code) {
        super("Network error code: " + code);
        httpResponseCode = code;
    }

    NetworkException(final Throwable cause) {
        super(cause);
        httpResponseCode = 0;
    }

    public void setHttpResponseCode(int httpResponseCode) {
        this.httpResponseCode = httpResponseCode;
    }

    public int getHttpResponseCode() {
        return httpResponseCode;
    }

}
