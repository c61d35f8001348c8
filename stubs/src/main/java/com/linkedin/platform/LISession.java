// Stand-in for the LinkedIn SDK: a session, valid while it holds an access token.
package com.linkedin.platform;

public class LISession {

    private final AccessToken accessToken;

    public LISession(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public boolean isValid() {
        return accessToken != null;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
