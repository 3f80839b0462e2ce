/*
 * Builds JSON HTTP requests from a static pair of request factories shared by every caller.
 * setAccessToken stores the token and creates both factories; their initializer adds a Bearer
 * Authorization header and a JSON Content-Type to each request they build. request then picks a
 * factory by verb and attaches an optional UTF-8 JSON body. setAccessToken must run before any
 * request that needs authorization, or request throws an IOException. Requests are only built
 * here, never executed.
 */
package com.jallerio.neuriohome.neuriowrapper.jallerioOAuth;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.io.IOException;
import java.nio.charset.Charset;

public class Http {

    /**
     * Verbs a caller may ask for: request builds GET, POST, PUT, PATCH, HEAD and DELETE, and
     * returns null for OPTIONS and TRACE.
     */
    public enum Verb {
        GET,
        POST,
        PUT,
        DELETE,
        HEAD,
        OPTIONS,
        TRACE,
        PATCH,
    }

    /**
     * Last token passed to setAccessToken, kept only so that setting the same token again skips
     * rebuilding the factories.
     */
    private static String accessTokenCached;
    /**
     * Factory for every verb except PATCH. It stays null until setAccessToken runs, and request
     * uses that null as its not-initialized test.
     */
    private static HttpRequestFactory requestFactory;
    private static HttpRequestFactory requestFactoryPatch;
    private static final String ERROR_NOT_INITIALIZED = "AccessToken is not provided!";
    public static void setAccessToken(final String accessToken) {
        // Same non-null token as before: keep the existing factories. A null token never matches,
        // so setting null repeatedly rebuilds both factories each time.
        if( accessTokenCached != null &&
                accessTokenCached.equals(accessToken) )
            return;

        accessTokenCached = accessToken;

        requestFactory = new NetHttpTransport().createRequestFactory(
                new HttpRequestInitializer() {
                    public void initialize(HttpRequest request) throws IOException {
                        // The initializer captures this call's token, so each factory keeps the
                        // token it was built with. A null token leaves out the Authorization
                        // header but still sets the content type.
                        if(accessToken != null)
                            request.getHeaders().setAuthorization("Bearer "+accessToken);
                        request.getHeaders().setContentType("application/json");
                    }
                }
        );

        // separate transport for PATCH requests
        requestFactoryPatch = new ApacheHttpTransport().createRequestFactory(
                new HttpRequestInitializer() {
                    public void initialize(HttpRequest request) throws IOException {
                        if(accessToken != null)
                            request.getHeaders().setAuthorization("Bearer "+accessToken);
                        request.getHeaders().setContentType("application/json");
                    }
                }
        );
    }

    public static HttpRequest request(Verb verb, String uri)
            throws IOException {
        return request(verb, uri, null);
    }

    public static HttpRequest request(Verb verb, String uri, String content)
            throws IOException {
        return request(verb, uri, content, true);
    }

    public static HttpRequest request(Verb verb, String uri, String content, boolean requiresAuth)
            throws IOException {
        // With no factories yet, authorized calls fail at once. Unauthenticated calls first build
        // the factories with an empty token, so the switch below has a factory to use.
        if(requestFactory == null) {
            if(requiresAuth)
                throw new IOException(ERROR_NOT_INITIALIZED);
            else
                setAccessToken("");
        }

        // Null content means no body; any other string is encoded as UTF-8 bytes and typed
        // application/json.
        ByteArrayContent httpContent = null;
        if(content != null)
            httpContent = new ByteArrayContent("application/json",
                                        content.getBytes(Charset.forName("UTF-8")));

        GenericUrl url = new GenericUrl(uri);
        switch (verb) {
            // The GET and DELETE builders take no content argument, so a body is attached
            // afterwards, and only when one was given.
            case GET:
                HttpRequest req = requestFactory.buildGetRequest(url);
                if(httpContent != null) 
                    req = req.setContent(httpContent);
                return req;

            case PUT:
                return requestFactory.buildPutRequest(url, httpContent);

            case PATCH:
                // PATCH uses the Apache-based factory because the java.net HttpURLConnection
                // behind NetHttpTransport does not accept the PATCH method.
                return requestFactoryPatch.buildPatchRequest(url, httpContent);

            case POST:
                return requestFactory.buildPostRequest(url, httpContent);

            case HEAD:
                // Any content given is ignored for HEAD.
                return requestFactory.buildHeadRequest(url);

            case DELETE:
                HttpRequest delReq = requestFactory.buildDeleteRequest(url);
                if(httpContent != null) 
                    delReq = delReq.setContent(httpContent);
                return delReq;

            // OPTIONS and TRACE end up here and yield null, so callers must check the result
            // before executing it.
            default:
                return null;
        }
    }
}
