/*
 * POST request object that reports DELETE as its method, so a DELETE request can carry the body
 * that HttpPost supports.
 */
package com.belveno.dev.common.network;

import org.apache.http.client.methods.HttpPost;

public class HttpDeleteWithParams extends HttpPost {
    public static final String METHOD_DELETE = "DELETE";

    public HttpDeleteWithParams(final String url) { super(url); }

    public String getMethod() { return METHOD_DELETE; }
}
