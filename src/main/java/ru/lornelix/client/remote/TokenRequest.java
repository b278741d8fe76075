package ru.lornelix.client.remote;

/**
 * Body of the token request. refreshToken stays null, so JsonConverter leaves it out.
 */
public class TokenRequest {
    private String username;
    private String password;
    private String refreshToken;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
