/*
 * Declares the repository contract for stores: logout handling, per-store settings and sync time,
 * sessions, credentials, store lookup by URL or UUID, and resource listing. It also carries the
 * small value types passed through that contract. StoreInput pairs the user's input with a Store,
 * and CredentialPair holds a username and password.
 */
package com.pelvaro.client.Receiver.repository.storage;

import com.pelvaro.client.Receiver.exceptions.AMSystemException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;

import java.net.URI;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public interface IStoreRepository {
	/**
	 * Passed to both handleLogout and setLogoutState.
	 */
	enum LogoutState {
		sendLogoffBroadcastToOtherListeners,
		dontSendLogoffBroadcastToOtherListeners,
		dontlogOutAML,
		wipeToken
	}

	/**
	 * Both references are final and set only in the constructor, so a StoreInput cannot be
	 * repointed after creation; createStoreInput and getStoreInput return this type.
	 */
	class StoreInput
	{
		private final String userInput;
		private final Store store;

		public StoreInput(String ui, Store s) {
			userInput = ui;
			store = s;
		}

		public Store getStore()
		{
			return store;
		}

		public String getUserInput()
		{
			return userInput;
		}

		@Override
		public String toString()
		{
			// Calls store.toString(), so the store must be non-null when this is printed; the
			// result spans several lines.
			return "User Input='" + userInput + "\n, Store=" + store.toString() + "\n}\n";
		}
	}

	/**
	 * Has getters only, so username and password cannot be changed after construction.
	 */
	class CredentialPair {
		public CredentialPair(String u, String p, int sso)
		{
			username = u;
			password = p;
		}

		public String getPassword()
		{
			return password;
		}

		public String getUsername()
		{
			return username;
		}

		/**
		 * False for a null or empty username, true for anything else, including a string of
		 * spaces.
		 */
		public boolean hasUsername(){
			return !(username == null || username.isEmpty());
		}

		private String username;
		private String password;
	}

	void handleLogout(LogoutState logoutState);

	void setStoreEnabled(StoreFrontStore store, boolean enabled );

	void setSyncTime(StoreFrontStore store, long currentTimeMillis);

	StoreInput fetchLoginResult(AtomicInteger last, StringBuilder internal,
			                           StringBuilder external);

	List<URI> getStoreUris();

	String getStoreName(String storeUrl);

	String getStoreToken(String accessUrl);

	int getStoreStatus(String accessUrl, Store store);

	int getStoreStatusCode(String accessUrl, Store store);

	StoreInput createStoreInput(String userInput, Store store);

	boolean isStoreAvailable(String accessUrl);

	int getStoreIndex(String url, Store store);

	void setLogoutState(LogoutState logoutState);

	void applySettings(StoreFrontStore store);

	void removeStore(Store store);

	void saveSettings(StoreFrontStore store);

	void updateStore(String storeUrl, Store store);

	boolean isSyncPending();

	void resetSession();

	boolean hasStores();

	boolean hasStore(String url);

	boolean isInitialized();

	String getActiveUserName();

	String getCurrentStoreUrl();

	String getStoredPassword(String accessUrl);

	StoreInput getStoreInput(String accessUrl);

	List<StoreInput> getAllStoreInputs();

	boolean canAccessStore(Store store);

	List<Resource> getFilteredResources(Store store, String search, IResourceFilter.FilterType sort);

	List<Resource> getResources(Store store);

	/**
	 * The only method here that declares a checked exception, so callers must catch
	 * AMSystemException or pass it on.
	 */
	AMParams.AMStoreConfig getAuthParams(String accessUrl) throws AMSystemException;

	ServerInfo getStoreManager();

	void storeSession(StoreInput input, int timeout, String token,
			                   String uuid);

	int addStores(String xml, List<Store> stores);

	void deleteStore(String uuid);

	void saveStoreSettings(String uuid, String version,
			  String name);

	void clearStores();
}
