/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: the credentials a task
 * sends to a server: a user name and password, or a token (with the referer it was issued
 * for), and which of them to use.
 */
package com.esri.core.io;

public class UserCredentials {

    public enum AuthenticationType {
        NONE, HTTP, TOKEN
    }

    private String userName;
    private String password;
    private String token;
    private String referer;
    private AuthenticationType authenticationType = AuthenticationType.NONE;

    /** Sets the user name and password; the authentication type becomes HTTP when none was set. */
    public void setUserAccount(String userName, String password) {
        this.userName = userName;
        this.password = password;
        if (authenticationType == AuthenticationType.NONE) {
            authenticationType = AuthenticationType.HTTP;
        }
    }

    /** Sets the token and its referer; the authentication type becomes TOKEN when none was set. */
    public void setUserToken(String token, String referer) {
        this.token = token;
        this.referer = referer;
        if (authenticationType == AuthenticationType.NONE) {
            authenticationType = AuthenticationType.TOKEN;
        }
    }

    public void setAuthenticationType(AuthenticationType authenticationType) {
        this.authenticationType = authenticationType == null ? AuthenticationType.NONE : authenticationType;
    }

    public AuthenticationType getAuthenticationType() {
        return authenticationType;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }

    public String getReferer() {
        return referer;
    }
}
