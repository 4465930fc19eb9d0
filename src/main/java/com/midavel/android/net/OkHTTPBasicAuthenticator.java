package com.midavel.android.net;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Answers an HTTP Basic challenge with the stored login. A request that already carried these
 * credentials and was refused again is given up, so a wrong password does not loop.
 */
public class OkHTTPBasicAuthenticator implements Authenticator {
    private final String credentials;

    public OkHTTPBasicAuthenticator(String login, String password) {
        // The value of a Basic header: "Basic " followed by the Base64 of login:password.
        this.credentials = Credentials.basic(login, password);
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        if (credentials.equals(response.request().header("Authorization"))) {
            // Null tells OkHttp to give up and hand back the 401 response.
            return null;
        }
        return response.request().newBuilder()
                .header("Authorization", credentials)
                .build();
    }
}
