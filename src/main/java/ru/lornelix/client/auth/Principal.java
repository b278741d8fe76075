package ru.lornelix.client.auth;

/**
 * The user's credentials: login is the car's plate number.
 */
public class Principal {
    private final String login;
    private final String password;

    public Principal(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }
}
