// Stand-in for com.facebook.AccessToken (Facebook SDK, whose fixed hosts can't be reached here): the token of
// the logged-in Facebook user. The app has no Facebook login, so there is no current token.
package com.facebook;

public final class AccessToken {
    private static volatile AccessToken currentAccessToken;

    private final String token;

    private AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public String getToken() {
        return token;
    }
}
