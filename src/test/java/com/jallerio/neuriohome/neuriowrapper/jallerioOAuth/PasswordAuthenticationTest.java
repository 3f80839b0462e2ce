/*
 * Checks that PasswordAuthentication, run as an interceptor on a token POST, removes any
 * Authorization header already on the request. It also checks that the form body then carries
 * client_id, client_secret, username and password, and that the user's credentials are sent even
 * when the client secret is null.
 */
package com.jallerio.neuriohome.neuriowrapper.jallerioOAuth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.util.Data;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PasswordAuthenticationTest {

    /**
     * Builds a POST whose form holds only grant_type and which carries a stale Bearer header, then
     * runs the interceptor on it. It asserts that the header is gone and returns the form fields
     * read back from the request's content as a map. The request is only built by the transport,
     * never executed, so no server has to answer.
     */
    private Map<String, Object> intercepted(String secret) throws Exception {
        Map<String, Object> form = new HashMap<>();
        form.put("grant_type", "password");
        HttpRequest request = new NetHttpTransport().createRequestFactory()
                .buildPostRequest(new GenericUrl("https://localhost/oauth2/token"), new UrlEncodedContent(form));
        request.getHeaders().setAuthorization("Bearer old");
        new PasswordAuthentication("app", secret, "ann@example.com", "s3cret").intercept(request);
        assertFalse(request.getHeaders().containsKey("authorization"));
        return Data.mapOf(UrlEncodedContent.getContent(request).getData());
    }

    @Test
    public void putsClientAndUserCredentialsInTheFormBody() throws Exception {
        Map<String, Object> body = intercepted("appsecret");
        assertEquals("app", body.get("client_id"));
        assertEquals("appsecret", body.get("client_secret"));
        assertEquals("ann@example.com", body.get("username"));
        assertEquals("s3cret", body.get("password"));

        // A public client (no secret) still sends the user's password.
        body = intercepted(null);
        assertEquals("ann@example.com", body.get("username"));
        assertEquals("s3cret", body.get("password"));
    }
}
