package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

import requests.XmlRequest;

public class AuthHttpUtils {

    /**
     * Extract the first cookie with the given name in the response
     * @return null if not found else the cookie
     */
    public static HttpCookie findCookieInResponse (String name, HttpResponse response) {
    	// Header names are matched by the response's own lookup, so only headers named Set-Cookie
    	// are searched and the first matching cookie across all of them wins.
    	Header[] setCookieHeaders = response.getHeaders("Set-Cookie");
    	return findCookie(name, setCookieHeaders);
    }
	
	public static HttpCookie findCookieInHeaders(String cookieName, Header[] headers)
	{
		
  		// Filters by name ignoring case, so a mixed header array such as one copied from a whole
  		// response can be passed in directly.
  		ArrayList<Header> setCookieHeaders = new ArrayList<Header>();
		for (Header header : headers)
		{
			if ("Set-Cookie".equalsIgnoreCase(header.getName()))
			{
				setCookieHeaders.add(header);
			}
		}
		return findCookie(cookieName, setCookieHeaders.toArray(new Header[setCookieHeaders.size()]));
	}
	
	/**
	 * HttpCookie.parse throws IllegalArgumentException on a malformed value, which is not caught
	 * here and stops the search. Cookie names are compared case-sensitively.
	 */
	public static HttpCookie findCookie (String name, Header[] headers) {
        for (Header header : headers) {
        	for (HttpCookie cookie : HttpCookie.parse(header.getValue())) {
        		if (name.equals(cookie.getName())) {
        			return cookie;
        		}
        	}
        }
        return null;		
	}

	public static void setHeaders (Map<String, String> headers, HttpRequestBase request) {
		if (headers != null && request != null) {
			for (Map.Entry<String, String> e : headers.entrySet()) {
				// setHeader replaces any header of the same name already on the request, so map
				// entries override earlier values rather than adding duplicates.
				request.setHeader(new BasicHeader(e.getKey(), e.getValue()));
			}
		}
	}

    static void setHeaderList(HttpRequestBase request, List<Header> headers) {
        if (headers != null) {
            for (Header h : headers) {
                // Each header replaces an earlier one of the same name; within the list the last
                // duplicate wins.
                request.setHeader(h);
            }
        }
    }
    static void setHeaderArray(HttpRequestBase request, Header[] headers) {
        // Unlike setHeaderList this has no null check, so a null array throws
        // NullPointerException.
        for (Header h : headers) {
            request.setHeader(h);
        }
    }
	
    /**
     * Clones a request.
     */
    public static HttpRequestBase cloneRequest(HttpRequestBase request) {
    	try {
			// Cloning a request with an entity needs the entity to be cloneable, hence the hint
			// about non-repeatable POST bodies in the message.
			return (HttpRequestBase) request.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("HttpRequestBase clone failed - is your POST entity not repeatable?", e);
		}
    }
    
    /**
     * Given the current baseUrl and the hostPort path part create and return a new URL
     * @throws AuthManException if the new URL does not point at the same server
     */
    public static AMUrl buildHostRelativeUrl (AMUrl baseUrl, String hostRelativePath) throws AuthManException {
		String absoluteUrl = AuthUtils.format("%s://%s:%d%s", baseUrl.getScheme(), baseUrl.getHost(), baseUrl.getPort(), hostRelativePath);
		AMUrl updateUrl = new AMUrl(absoluteUrl);
		// Rejects paths that change the host, port or scheme once parsed, for example a path
		// beginning with "@other" that moves the host.
		if (isSameServer(baseUrl, updateUrl)) {
			return updateUrl;
		} else {
			throw AuthManException.formatError("ConstructUrlFromHostRelativePath was passed an invalid argument baseUrl='%s' hostRelativePath='%s'", baseUrl, hostRelativePath);
		}
    }
    

    /**
     * Tidy up an HttpResponse so an underlying connection is released.
     */
    public static void consumeEntity(HttpResponse response) {
    	if (response != null) {
    		HttpEntity entity = response.getEntity();
    		if (entity != null) {
    			try {
					// Failure to drain is ignored because this is best-effort cleanup after the
					// body is no longer wanted.
					entity.consumeContent();
				} catch (IOException e) {
					// No handling to do.
				}
    		}
    	}
    }
    
    /**
     * Checks a contentType  
     * @param contentType - Should be a complete Header value such as "text/csv;charset=UTF-8"
     * @param desiredContentType
     * @return true if the type parts match
     */
	public static boolean contentTypeMatches(String contentType, String desiredContentType) {
		if (contentType == null) {
			return false;
		}
		if (desiredContentType == null) {
			return false;
		}
		// Parameters after the first ";" are dropped, so "text/xml; charset=UTF-8" matches
		// "text/xml". An empty content type only matches an empty desired type.
		String[] parts = contentType.split(";");
		return desiredContentType.compareToIgnoreCase(parts[0].trim()) == 0;
	}
	
	/**
	 * Provide the cookie string formatted suitably for a Cookie header 
	 */
	public static String formatCookie (HttpCookie cookie) {
		// Only name and value are sent; attributes such as path and expiry belong to Set-Cookie
		// and not to a Cookie request header.
		return cookie.getName() + "=" + cookie.getValue();
	}
	
	/**
	 * Take an XmlRequest and make it in to an HttpEntity
	 */
	static HttpEntity toXmlEntity(XmlRequest request) throws AuthManException {
		try {
			String xmlText = XmlUtils.toXmlString(request.getDocument());
			// The entity is encoded as UTF-8 bytes, so the XML declaration written by toXmlString
			// must not claim another encoding.
			return new StringEntity(xmlText, "UTF-8");
		} catch (ParserConfigurationException e) {
			throw AuthManException.systemError(e, "There was a problem serializing an XML document");
		} catch (TransformerException e) {
			throw AuthManException.systemError(e, "There was a problem serializing an XML document");
		} catch (java.nio.charset.UnsupportedCharsetException e) {
			throw AuthManException.systemError(e, "There was a problem serializing an XML document");
		}
	} 
	
	/**
	 * Check the supplied response contains a cookie of a given name, throw a protocol exception if it does
	 * not, and return that cookie if it is there  
	 * @param name - the name of the expected cookie
	 * @param response - the response to be checked
	 * @return the cookie
	 * @throws AuthManException
	 */
	public static HttpCookie requireCookie (String name, HttpResponse response) throws AuthManException {
		HttpCookie cookie = findCookieInResponse(name, response); 
		if (cookie == null) {
			throw AuthManException.protocolError("Response did not contain the expected cookie: %s", name);
		}
		return cookie;
	}
	
	/**
	 * @return A string containing the appropriate Locale string for the platform e.g. en-US, en
	 */
	public static String getLocaleString() {
		Locale locale = Locale.getDefault();
		// With an empty country only the language is given, e.g. "fr, en".
		if (locale.getCountry().length() == 0) {
			return String.format("%s, en", locale.getLanguage());
		}
		return String.format("%s-%s, en", locale.getLanguage(), locale.getCountry());
	}

	/**
	 * Creates an Accept-Language header declaring the platform locale
	 */
	public static Header createAcceptLanguageHeader() {
		return new BasicHeader("Accept-Language", AuthHttpUtils.getLocaleString());
	}

	/**
	 * The policy here is to look at headers first. If there is a header with that name in the response then
	 * the first instance of that header value is returned. If the header is not present in the response then
	 * look in the META elements of the response. Only META elements with TAG="http-equiv" are considered.
	 * @return null if the header is not there
	 */
	public static String getHeaderOrMetaHeader (HttpTransaction transaction, String name) {
		// A present header always wins over a META tag, even if the header value is empty.
		String result = transaction.getHeaderOrDefault(name, null);
		if (result == null) {
			try {
				// The body is only read when a response exists, which avoids reading from a
				// transaction that never received one.
				if (transaction.getBody() != null) {
					result = getMetaHeaderValue(transaction.getBodyAsString(), name);
				}
			} catch (AuthManException e) {
				AuthUtils.logFormattedError("getHeaderOrMetaHeader for '%s' could not decode the meta tag as UTF8 - ignoring it", name);
			}
		}
		return result;		
	}
	
	/**
	 * Same policy as getHeaderOrMetaHeader, but for a response whose body the caller has already
	 * read, since the entity may only be readable once.
	 */
	public static String getHeaderOrMetaHeaderFromResponse (HttpResponse response, String body, String name) {
		String result = getFirstHeaderValue (response, name);
		if (result == null) {
			try {
				result = getMetaHeaderValue(body, name);
			} catch (AuthManException e) {
				AuthUtils.logFormattedError("getHeaderOrMetaHeader for '%s' could not decode the meta tag as UTF8 - ignoring it", name);
			}
		}
		return result;		
	}		

	/**
	 * Obtain the value of the specified header if it exists else returns null
	 */
    static String getFirstHeaderValue(HttpResponse response, String name) {
    	Header header = response.getFirstHeader(name);
    	return (header == null) ? null : header.getValue();
    }

	/**
	 * Obtain the value of the specified header
	 */
    static String getRequiredHeaderValue(HttpResponse response, String name) throws AuthManException {
    	Header header = response.getFirstHeader(name);
    	if (header == null) {
    		throw AuthManException.protocolError("Response did not have expected header: '%s'", name);
    	}
    	return header.getValue();
    }

	/**
	 * Finds a meta tag of the form
	 *  	<META http-equiv="name" content="value">
	 *  by exact substring matching and returns its decoded content, or null if there is none.
	 */
    public static String getMetaHeaderValue (String body, String name) throws AuthManException {
    	String result = null;
    	if (body != null && name != null) {
	    	// Matching is exact and case-sensitive, so the tag must appear with this
	    	// capitalisation, this attribute order and double quotes.
	    	String startMatch = "<META http-equiv=\"" + name + "\" content=\"";
	    	int startPos = body.indexOf(startMatch);
	    	if (startPos >= 0) {
	    		startPos += startMatch.length();
		    	// The value ends at the first quote followed by ">", so a tag with extra
		    	// attributes after content is not matched correctly.
		    	int endPos = body.indexOf("\">", startPos);
		    	if (endPos >= 0) {
		    		String valueText = body.substring(startPos, endPos);
		    		// Content is HTML-decoded, so "&amp;" in the tag comes back as "&".
		    		result = AuthUtils.decodeHtml(valueText);
		    	}
	    	}
    	}
    	return result;
    }
    
    /**
     * Maps an IOException, or a proxy error status in the response, to an AuthManException.
     * @return null if there is nothing to map
     */
    static AuthManException createNetworkError (HttpRequestBase request, HttpResponse response, IOException ex, boolean retryReadOperation, String message) {
    	// An IOException takes precedence over the response status.
    	if (ex != null) {
    		return AuthManException.networkIOError(ex, retryReadOperation, message);
    	}
    	else if (response != null) {
    		int code = response.getStatusLine().getStatusCode();
    		// Only gateway and proxy statuses are mapped; any other status, including other
    		// errors, gives null.
    		if (isProxyErrorStatus(code)) {
    			return AuthManException.httpProxyError(request, code);
    		}
    	} 
    	return null;
    }

    /**
     * @param response - the response from which you wish to retrieve the response body
     * @return the response body as a UTF8 String or null if there is no response entity. 
     * @throws AuthManException if there is an error reading the response entity
     */
    public static String getResponseBodyAsUtf8String(HttpResponse response) throws AuthManException {
    	String result = null;
    	try {
    		HttpEntity entity = response.getEntity(); 
    		if (entity != null)
    		{
	    		InputStream is = entity.getContent();
	    		if (is != null) {
	    			// Read the whole stream
	    			byte[] payload = org.apache.commons.io.IOUtils.toByteArray(is);
	    			result = new String(payload, "UTF-8");
	    		}
    		}
		} catch (IOException e) {
			AuthUtils.logError("getResponseBodyAsUtf8String could not read the content stream from the HttpEntity");
			throw AuthManException.protocolError("getResponseBodyAsUtf8String could not read the content stream from the HttpEntity: " + e.getMessage());
		} finally {
			// Always drains the entity, even after a successful read, so the connection is
			// released and the body cannot be read again.
			consumeEntity(response);
		}
    	
    	return result;
    }

    static String getContentType(HttpResponse response) {
    	Header header = response.getFirstHeader("Content-Type");
    	// Returns an empty string rather than null, so contentTypeMatches gets a value to compare.
    	return header != null ? header.getValue() : "";
    }
    
    static boolean isSameServer (AMUrl url1, AMUrl url2) {
    	// Host comparison is case-sensitive and ports must match exactly.
    	return url1.getHost()
    			.equals(url2.getHost()) 
    			&& url1.getPort() == url2.getPort()
    			&& url1.getScheme()
    			.equals(url2.getScheme());		
    }
    
    public static boolean isCookieValid (HttpCookie cookie) {
    	return !cookie.hasExpired();
    }
    
    public static Boolean hasSetCookie (HttpResponse response) {
    	return hasSetCookieHeaders(response.getHeaders("Set-Cookie"));
    }
    
    /**
     * Names are checked ignoring case; an empty array gives FALSE.
     */
    public static Boolean hasSetCookieHeaders (Header[] headers) {
    	ArrayList<Header> setCookieHeaders = new ArrayList<Header>();
        for (Header header : headers) {
            if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
                setCookieHeaders.add(header);
            }
        }
        if (setCookieHeaders.size() > 0) {
        	return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
    
    /**
     * Return whether the content-type header matches the desired type
     * @return True if the content type matches
     */
    public static boolean responseContentTypeMatches (HttpResponse response, String desiredContentType) {
		String contentType = getContentType(response);
		return contentTypeMatches (contentType, desiredContentType);
    }
    
    public static boolean isProxyErrorStatus (int code) {
		return code == 502 // bad gateway
				|| code == 407 // proxy auth
				|| code == 504; // gateway timeout
    }
}
