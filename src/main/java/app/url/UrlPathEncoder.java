package app.url;

import android.util.Base64;

import java.util.Locale;

public abstract class UrlPathEncoder {
	
	/**
	 * Normalizes a path and returns it as single-line Base64, e.g. "/A//b/" becomes "a/b" before
	 * encoding.
	 */
	protected String encodePath(String path) {
		// to lowercase
		path = path.toLowerCase(Locale.ROOT);
		// remove double slashes
		path = path.replaceAll("(?<!https:)(?<!http:)/+", "/");
		// remove leading and trailing slashes
		path = path.replaceAll("^/|/$", "");
		
		// Uses the platform default charset and NO_WRAP, so the output has no line breaks.
		return Base64.encodeToString(path.getBytes(), Base64.NO_WRAP);
	}

}
