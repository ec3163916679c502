package com.pelvaro.auth.impl;

import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * The cookie store shared by the AuthMan HTTP clients, with per-host add and clear.
 */
public class AuthCookieStore extends BasicCookieStore {

    /** Adds an empty cookie of this name for the host, so the server's value for it is taken up from there. */
    public void addCookie(String name, String host) {
        BasicClientCookie cookie = new BasicClientCookie(name, "");
        cookie.setDomain(host);
        cookie.setPath("/");
        addCookie(cookie);
    }

    /** Drops every cookie of the host. */
    public synchronized void clearCookies(String host) {
        for (Cookie cookie : getCookies()) {
            if (cookie.getDomain() != null && cookie.getDomain().equalsIgnoreCase(host)) {
                BasicClientCookie expired = new BasicClientCookie(cookie.getName(), "");
                expired.setDomain(cookie.getDomain());
                expired.setPath(cookie.getPath());
                expired.setExpiryDate(new Date(0));
                addCookie(expired);
            }
        }
        clearExpired(new Date());
    }
}
