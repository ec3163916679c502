/*
 * Adapts a store repository to the StoreDataSource interface, turning saved store inputs into
 * stores and URLs. Adding and removing stores go straight to the repository, one call per store on
 * removal. Each URL lookup prefers the user's typed input when the utility provider judges it a
 * domain name. Otherwise it uses the store's URL cut back to its scheme and authority.
 */
package com.pelvaro.client.Receiver.util.autoconfig.data;

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationUrl;
import com.pelvaro.client.Receiver.util.autoconfig.utils.UtilityProvider;

import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

public class LocalStoreDataSource implements StoreDataSource {
  private static final String TAG = "LocalStoreDataSource";
  private final IStoreRepository storeRepository;
  private final UtilityProvider utilityProvider;
  private final Logger logger;

  public LocalStoreDataSource(final IStoreRepository storeRepository, final UtilityProvider utilityProvider, Logger logger) {
    this.storeRepository = storeRepository;
    this.utilityProvider = utilityProvider;
    this.logger = logger;
  }

  @Override
  public int addStores(String userAccountId, List<Store> stores) {
    return storeRepository.addStores(userAccountId, stores);
  }

  @Override
  public String getCurrentStoreUrl() {
    final String user;
    // A URL is returned only while a sync is pending and an active user name exists. The
    // assignment runs only after isSyncPending is true, and a user with no stored input also
    // yields null.
    if (storeRepository.isSyncPending() && (user = storeRepository.getActiveUserName()) != null) {
      IStoreRepository.StoreInput storeInput = storeRepository.getStoreInput(user);
      if (storeInput != null) {
        return getStoreUrl(storeInput);
      }
    }

    return null;
  }

  @Override
  public List<ConfigurationUrl> getLocalConfigurationReferences() {
    // Builds one ConfigurationUrl per stored input, in the order getAllStoreInputs gives.
    return storeRepository.getAllStoreInputs().stream()
        .map(storeInput -> new ConfigurationUrl.Builder()
            .withUrl(getStoreUrl(storeInput))
            .build())
        .collect(Collectors.toList());
  }

  @Override
  public List<Store> loadCurrentStores() {
    return storeRepository.getAllStoreInputs().stream()
        .map(IStoreRepository.StoreInput::getStore)
        .collect(Collectors.toList());
  }

  @Override
  public void removeStores(String userAccountId, List<Store> storesToRemove) {
    // getStoreStatus removes each store from the cached list and from the database.
    storesToRemove.forEach(store -> {
      storeRepository.getStoreStatus(userAccountId, store);
    });
  }

  private String getStoreUrl(IStoreRepository.StoreInput lastConfig) {
    String userInput = lastConfig.getUserInput();
    if (utilityProvider.isDomainName(userInput)) {
      return userInput;
    }

    return removePath(lastConfig.getStore().getUrl());
  }

  String removePath(URL storeUrl) {
    String path = storeUrl.getPath();
    if (path.isEmpty() || path.equals("/")) {
      return storeUrl.toExternalForm();
    } else {
      String externalForm = storeUrl.toExternalForm();
      // The path is searched for after the "//" that opens the authority, so host text is skipped.
      int index = externalForm.indexOf(path, externalForm.indexOf("//") + 2);
      return externalForm.substring(0, index);
    }
  }
}
