/*
 * Client authentication for an OAuth2 token request that sends the client id and secret, plus a
 * username and password, as fields of the url-encoded request body.
 */
package com.jallerio.neuriohome.neuriowrapper.jallerioOAuth;

import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.util.Data;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class PasswordAuthentication extends ClientParametersAuthentication {

    private String username;
    private String password;

    public PasswordAuthentication(String clientId, String clientSecret, String username,
                               String password) {
        super(clientId, clientSecret);
        this.username = username;
        this.password = password;
    }

    @Override
    public void intercept(HttpRequest request) throws IOException {
        // The superclass adds the client id and secret to the url-encoded body. The user fields
        // below go into that same content.
        super.intercept(request);

        // add the user credentials to the url-encoded request body
        Map<String, Object> data = Data.mapOf(UrlEncodedContent.getContent(request).getData());
        data.put("username", username);
        data.put("password", password);
        // strip all headers from the request
        for (Iterator<Map.Entry<String, Object>> iter = request.getHeaders().entrySet().iterator();
                iter.hasNext();)
        {
            Map.Entry<String, Object> entry = iter.next();
            iter.remove();
        }
    }
}
