/*
 * Collects URI-to-prefix bindings and turns them into a PrefixNamespaceContext; the map is sorted
 * by URI, and each list keeps prefixes in insertion order with no duplicates.
 */
package com.pelvaro.auth.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.namespace.NamespaceContext;

public class NamespaceContextBuilder {
	Map<String, List<String>> namespaces;

	public NamespaceContextBuilder() {
		this.reset();
	}

	public void addPrefix(final String uri, final String prefix) {
		List<String> prefixes = this.namespaces.get(uri);
		if (prefixes == null) {
			prefixes = new ArrayList<String>();
			this.namespaces.put(uri, prefixes);
		}
		// The first prefix added for a URI is the one getPrefix later returns.
		if (!prefixes.contains(prefix)) {
			prefixes.add(prefix);
		}
	}

	public NamespaceContext getNamespaceContext() {
		// The context copies the map, so later additions or a reset do not change contexts already
		// built.
		return new PrefixNamespaceContext(this.namespaces);
	}

	public void reset() {
		this.namespaces = new TreeMap<String, List<String>>();
	}
}
