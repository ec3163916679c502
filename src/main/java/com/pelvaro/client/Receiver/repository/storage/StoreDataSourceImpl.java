/*
 * Holds one lazily built instance, through the same holder pattern, that forwards each UriStorage
 * call to the shared StoreDatabaseHelper's service URL and endpoint methods and returns their
 * results unchanged.
 */
package com.pelvaro.client.Receiver.repository.storage;

import java.util.List;

public class StoreDataSourceImpl implements UriStorage {

	@Override
	public List<String> getUris(String name) {
		return backend.getServiceNames(name);
	}

	/**
	 * Only counts the service URLs matching uuid and url through the helper; this call writes
	 * nothing.
	 */
	@Override
	public int updateUri(String uuid, String url) {
		return backend.countServiceUrls(uuid, url);
	}

	@Override
	public int insertUri(String uuid, String serviceUri, String name, String serviceUrl) {
		return backend.insertServiceEndpoint(uuid, serviceUri, name, serviceUrl);
	}

	@Override
	public List<String> getMimeTypes(String uuid) {
		return backend.getServiceEndpoints(uuid);
	}

	@Override
	public List<String> getStoreIds(String uuid) {
		return backend.getServiceUrls(uuid);
	}

	public static UriStorage getInstance() {
		return SingletonHolder.instance;
	}

	private static class SingletonHolder {
		final static StoreDataSourceImpl instance = new StoreDataSourceImpl();
	}

	private final StoreDatabaseHelper backend;

	private StoreDataSourceImpl() {
		backend = StoreDatabaseHelper.getInstance();
	}
}
