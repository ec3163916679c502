/*
 * Parses a URL once and keeps normalized views of it for comparing addresses: each constructor
 * sets m_url and m_uri, then initFromUri derives scheme, lowercased host, port, raw path and
 * query, and two canonical strings. The canonical string keeps the query, while the canonical key
 * drops it and always ends in '/'. isSameUrl, hasSameCanonicalKey and isPrefixOf compare only
 * these, and equals and hashCode refuse to run.
 */
package com.pelvaro.auth;

import android.text.TextUtils;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.impl.AuthUtils;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

public class AMUrl implements Serializable
{
    private static final long serialVersionUID = 6364811497604513633L;
    private String m_host;
    private String m_rawQuery;
    private int m_port;
    private String m_rawPathAndQuery;
    private String m_scheme;
    private String m_canonicalUrlKey;
    private String m_canonicalUrlStr;

    private URI m_uri;
    private URL m_url;

    public AMUrl(String urlString) throws FormatException
    {
        try
        {
            AuthUtils.assertTrue(urlString != null, "AMUrl ctor cannot be called with null string");
            URL urlnew = new URL(urlString);

            int port = -1;

            // A port equal to the scheme's default is dropped, so for https an explicit :443 and
            // no port give the same URL; initFromUri later fills 443 back into m_port.
            if (urlnew.getProtocol().equals("http") && 80 == urlnew.getPort())
            {
                port = -1;
            }
            else if (urlnew.getProtocol().equals("https") && 443 == urlnew.getPort())
            {
                port = -1;
            }
            else
            {
                // Keep a non-default port, or -1 if none was given.

                port = urlnew.getPort();
            }

            // Only path and query are carried into the rebuilt URL, so any fragment or user info
            // in the input is lost; an empty query adds no '?'.
            String query = TextUtils.isEmpty(urlnew.getQuery()) ? "" : "?" + urlnew.getQuery();
            String path = urlnew.getPath() + query;

            // Rebuild the URL from its parts without a default port.
            m_url = new URL(urlnew.getProtocol(), urlnew.getHost(), port, path);
            m_uri = m_url.toURI();
            // A URL such as a file URL can parse without a host; it is rejected here because
            // initFromUri lowercases the host.
            if ((m_uri != null) && (m_uri.getHost() == null)) {
                throw AuthManException.formatError("An invalid URL string was supplied");

            }

            // Process the URI that we parsed out
            initFromUri();
        } catch (IllegalArgumentException e) {
            throw AuthManException.formatError(e, "An invalid URL string was supplied");
        } catch (URISyntaxException e) {
            throw AuthManException.formatError(e, "An invalid URL string was supplied");
        } catch (MalformedURLException e) {
            throw AuthManException.formatError(e, "An invalid URL string was supplied");

        }
    }

    public AMUrl(URL url) throws FormatException
    {
        AuthUtils.assertTrue(url != null, "AMUrl ctor cannot be called with null URL");
        try
        {
            m_url = url;
            // Unlike the string constructor, no default port is stripped, so toString may show
            // :443 while getPortSuffix still leaves it out of the canonical forms.
            m_uri = url.toURI();
        }
        catch (URISyntaxException e) {
            throw AuthManException.formatError(e, "An invalid URL was supplied");
        }
        initFromUri();
    }

    public AMUrl(URI uri) throws AuthManException
    {
        AuthUtils.assertTrue(uri != null, "AMUrl ctor cannot be called with null URI");

        try {
            m_uri = uri;
            m_url = uri.toURL();
        }
        catch (MalformedURLException e) {
            throw AuthManException.formatError(e, "An invalid URI was supplied");
        }

        initFromUri();
    }

    public String getCanonicalUrlKey() {
        return m_canonicalUrlKey;
    }

    public String getCanonicalUrlStr() {
        return m_canonicalUrlStr;
    }

    public String getUriString()
    {
        return m_uri.toString();
    }

    public URI getUri() {
        return m_uri;
    }

    public URL getUrl() {
        return m_url;
    }

    public String getScheme() {
        return m_scheme;
    }

    public String getHost() {
        return m_host;
    }

    public int getPort() {
        return m_port;
    }

    public String getRawPathAndQuery() {
        return m_rawPathAndQuery;
    }

    // Raw query without the leading '?', or "" if there is none
    public String getRawQuery() {
        return m_rawQuery;
    }

    @Override
    public String toString() {
        return getUriString();
    }

    @Override
    public int hashCode() {
        // Throwing keeps AMUrl out of hash-based collections and equals-based lookups; compare
        // with isSameUrl, hasSameCanonicalKey or isPrefixOf instead.
        throw new RuntimeException("Don't use AMUrl.hashCode");
    }

    @Override
    public boolean equals(Object obj) {
        throw new RuntimeException("Don't use AMUrl.equals");
    }

    /**
     * Compares canonical strings, so host case and an explicit default port are ignored but query
     * differences count.
     */
    public boolean isSameUrl(AMUrl amUrl)
    {
        if (amUrl == null)
            return false;
        else
            return getCanonicalUrlStr().equals(amUrl.getCanonicalUrlStr());
    }

    public boolean hasSameCanonicalKey(AMUrl amUrl)
    {
        // Ignores the query and a trailing '/', since keys omit the one and always end in the
        // other; amUrl must not be null.
        return getCanonicalUrlKey().equals(amUrl.getCanonicalUrlKey());
    }

    public boolean isPrefixOf(AMUrl longerUrl)
    {
        // Plain string prefix on keys; because every key ends in '/', the key for path /a is a
        // prefix of the one for /a/b but not of the one for /ab.
        return longerUrl.getCanonicalUrlKey().startsWith(getCanonicalUrlKey());
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    private void initFromUri()
    {
        AuthUtils.assertTrue(m_url != null, "AMUrl internal error");
        AuthUtils.assertTrue(m_uri != null, "AMUrl internal error");

        m_scheme = m_uri.getScheme();
        m_host = m_uri.getHost().toLowerCase(Locale.ENGLISH);
        m_port = m_uri.getPort();

        // A missing query is stored as an empty string, so the checks below and getRawQuery never
        // see null.
        m_rawQuery = m_uri.getRawQuery();
        if (m_rawQuery == null)
            m_rawQuery = "";

        String newPath = m_uri.getRawPath();
        m_rawPathAndQuery = (newPath.isEmpty()) ? "/" : newPath;
        if (!m_rawQuery.isEmpty())
            m_rawPathAndQuery += "?" + m_rawQuery;

        // Only http and https get a default; any other scheme without a port keeps -1, which
        // getPortSuffix then omits.
        if (m_port == -1)
        {
            // Add default port when it has been omitted
            if ("http".equals(m_scheme))
            {
                m_port = 80;
            }
            else if ("https".equals(m_scheme))
            {
                m_port = 443;
            }
        }

        // The canonical key uses the lowercased host and always ends with '/',
        // so a path with and without a trailing '/' maps to the same key.

        m_canonicalUrlKey = AuthUtils.format("%s://%s%s%s", m_scheme, m_host, getPortSuffix(), m_uri.getRawPath());

        if (m_canonicalUrlKey.charAt(m_canonicalUrlKey.length() - 1) != '/')
            m_canonicalUrlKey += '/';

        m_canonicalUrlStr = AuthUtils.format("%s://%s%s%s", m_scheme, m_host, getPortSuffix(), m_rawPathAndQuery);
    }

    private String getPortSuffix()
    {
        // Omit the port when it is the scheme's default or unknown.

        if (m_scheme.equals("http") && m_port == 80)
            return "";
        else if (m_scheme.equals("https") && m_port == 443)
            return "";
        else if (m_port == -1)
            return "";
        else
            return ":" + m_port;
    }
}
