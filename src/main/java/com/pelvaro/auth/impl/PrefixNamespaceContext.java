/*
 * Implements NamespaceContext over a copy of a URI-to-prefixes map, adding the standard xml and
 * xmlns bindings when the source lacks them. Lookups by URI are direct map reads, while lookups by
 * prefix scan every URI in sorted order; null arguments to any lookup throw
 * IllegalArgumentException.
 */
package com.pelvaro.auth.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

public class PrefixNamespaceContext implements NamespaceContext {
	private final Map<String, List<String>> namespaces;

	public PrefixNamespaceContext(final Map<String, List<String>> namespaces2) {
		this.namespaces = this.buildNamespaces(namespaces2);
	}

	private Map<String, List<String>> buildNamespaces(Map<String, List<String>> src) {
		Map<String, List<String>> result = copyMap(src);
		// A caller-supplied binding for the XML namespace URI is kept as is; only a missing one
		// gets the standard prefix.
		if (!result.containsKey(XMLConstants.XML_NS_URI)) {
			List<String> prefixList = new ArrayList<String>();
			prefixList.add(XMLConstants.XML_NS_PREFIX);
			result.put(XMLConstants.XML_NS_URI, prefixList);
		}
		if (!result.containsKey(XMLConstants.XMLNS_ATTRIBUTE_NS_URI)) {
			List<String> prefixList = new ArrayList<String>();
			prefixList.add(XMLConstants.XMLNS_ATTRIBUTE);
			result.put(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, prefixList);
		}
		return Collections.unmodifiableMap(result);
	}

	/**
	 * Each prefix list is copied, so changes to the source map's lists afterwards do not reach
	 * this context.
	 */
	private Map<String, List<String>> copyMap(final Map<String, List<String>> src) {
		final Map<String, List<String>> result = new TreeMap<String, List<String>>();
		for (final String uri : src.keySet()) {
			final List<String> uriPrefixes = new ArrayList<String>();
			for (final String prefix : src.get(uri)) {
				uriPrefixes.add(prefix);
			}
			result.put(uri, uriPrefixes);
		}
		return result;
	}

	private List<String> lookupUris(final String prefix) {
		return this.namespaces.get(prefix);
	}

	private String requireNonNull(final String s) {
		if (s == null) {
			throw new IllegalArgumentException();
		}
		return s;
	}

	@Override
	public String getNamespaceURI(final String str) {
		final String prefix = requireNonNull(str);
		// URIs are scanned in sorted order and the first whose list holds the prefix wins, so a
		// prefix bound to two URIs resolves to the alphabetically smaller one; null if unbound.
		for (final String uri : this.namespaces.keySet()) {
			for (final String testPrefix : this.namespaces.get(uri)) {
				if (testPrefix.equals(prefix)) {
					return uri;
				}
			}
		}
		return null;
	}

	@Override
	public String getPrefix(final String uri) {
		requireNonNull(uri);
		final List<String> prefixes = this.namespaces.get(uri);
		// An unknown URI or an empty prefix list gives null rather than an exception.
		return ((prefixes != null) && (prefixes.size() > 0)) ? prefixes.get(0) : null;
	}

	@Override
	public Iterator getPrefixes(final String uri) {
		final String myUri = requireNonNull(uri);
		final List<String> result = lookupUris(myUri);
		// An unknown URI yields an empty iterator instead of null.
		return result != null ? result.iterator() : (new ArrayList<String>()).iterator();
	}
}
