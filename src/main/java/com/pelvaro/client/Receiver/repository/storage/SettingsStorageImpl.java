/*
 * Holds one instance, created the first time getInstance is called, that forwards each
 * SettingsStore call unchanged to the shared StoreDatabaseHelper's credential methods and returns
 * their result.
 */
package com.pelvaro.client.Receiver.repository.storage;

import java.util.Hashtable;

public class SettingsStorageImpl implements SettingsStore {

	@Override
	public int countForStore(String uuid) {
		return backend.countCredentials(uuid);
	}

	@Override
	public Hashtable getSettings(String uuid) {
		return backend.getCredentialsTable(uuid);
	}

	@Override
	public boolean saveSettings(String fileName, String uuid, String version, String path, String password, String user) {
		return backend.insertCredentials(fileName, uuid, version, path, password, user);
	}

	public static SettingsStore getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Class initialization of this holder builds the instance once, on first access.
	 */
	private static class SingletonHolder {
		final static SettingsStorageImpl instance = new SettingsStorageImpl();
	}

	private final StoreDatabaseHelper backend;

	private SettingsStorageImpl() {
		backend = StoreDatabaseHelper.getInstance();
	}
}
