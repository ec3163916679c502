/*
 * Shares one NetworkLocationService among stores that list the same beacons, creating it on first
 * request from the injected LocationDependencies and loading it with that store's beacons. Both
 * public methods are synchronized on the cache, so lookups, creation and resets do not interleave.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.impl.network.NetworkLocationService;

import java.util.Hashtable;
import java.util.Map;

import location.LocationDependencies;

public class NetworkLocationCache {

	private Map<String, NetworkLocationService> cache = new Hashtable<String, NetworkLocationService>(10);
	private LocationDependencies factory;

	public NetworkLocationCache(final LocationDependencies factory) {
		if (factory == null) {
			throw new RuntimeException("NetworkLocationManagerCache given null factory");
		}
		this.factory = factory;
	}

	/**
	 * The key is, for each beacon in order, e for External or i for any other type, then its URL
	 * string, then CRLF; the same beacons in another order give a different key and so a separate
	 * service.
	 */
	private static String buildKey(final StoreConfiguration store) {
		final StringBuilder strBuilder = new StringBuilder(200);
		for (final BeaconInfo beaconItem : store.getBeacons()) {
			strBuilder.append((beaconItem.getBeaconType() == BeaconInfo.BeaconType.External) ? 'e' : 'i');
			strBuilder.append(beaconItem.getUrl().toString());
			strBuilder.append("\r\n");
		}
		return strBuilder.toString();
	}

	/**
	 * Resets every cached service in place without removing any of them.
	 */
	public synchronized void refreshAll() {
		for (Map.Entry<String, NetworkLocationService> entry : cache.entrySet()) {
			entry.getValue().reset();
		}
	}

	public synchronized NetworkLocationService getOrCreateLocationManager(StoreConfiguration store) {
		String key = buildKey(store);
		NetworkLocationService manager = cache.get(key);
		if (manager == null) {
			manager = this.factory.create();
			manager.addBeacons(store.getBeacons());
			cache.put(key, manager);
		}
		return manager;
	}
}
