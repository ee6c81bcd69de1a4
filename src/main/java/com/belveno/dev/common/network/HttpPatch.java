package com.belveno.dev.common.network;

import org.apache.http.client.methods.HttpPost;

/**
 * Extends HttpPost so the request can carry an entity while sending PATCH as the method.
 */
public class HttpPatch extends HttpPost {
    public static final String METHOD_PATCH = "PATCH";

    public HttpPatch(final String url) { super(url); }

    public String getMethod() { return METHOD_PATCH; }
}
