/*
 * Holds the single token string returned by AuthApi.getToken.
 */
package se.jalbemex.wehunt.utils.map.tanger;

public class TokenResponse {
    public String token;
}
