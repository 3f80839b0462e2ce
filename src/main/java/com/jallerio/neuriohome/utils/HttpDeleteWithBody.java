/*
 * Apache HttpClient request that reports its method as DELETE but, being entity-enclosing, can
 * carry a request body.
 */
package com.jallerio.neuriohome.utils;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {

    public static final String METHOD_NAME = "DELETE";

    /**
     * URI.create throws IllegalArgumentException for a malformed string.
     */
    public HttpDeleteWithBody(String uri) {
        super();
        setURI(URI.create(uri));
    }

    public HttpDeleteWithBody(URI uri) {
        super();
        setURI(uri);
    }

    public HttpDeleteWithBody() {
        super();
    }

    @Override
    public String getMethod() {
        return METHOD_NAME;
    }
}
