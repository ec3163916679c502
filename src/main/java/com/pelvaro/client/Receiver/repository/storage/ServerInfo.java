package com.pelvaro.client.Receiver.repository.storage;

import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;

/**
 * The workspace sign-on data that the store repository keeps for the secure-channel store and
 * hands to sibling apps (workspaceSSO).
 */

public interface ServerInfo {

    public String getShareFileData();

    String getActiveStoreAddress();

    boolean setAthenaAuthDomain(String authDomain);

    String getAthenaPrimaryToken();

    int clearWorkspaceData();

    boolean setActiveStoreAddress(String storeAddress);

    String getAthenaSecondaryToken();

    /**
     * Saves the token JSON for the store and records the auth domain (the AML flow).
     */
    boolean updateAthenaData(StoreFrontStore store, String tokenJson, String authDomain);

    String getAthenaAuthDomain();

    boolean setAthenaSecondaryToken(String token);

    boolean setAthenaPrimaryToken(String token);

    boolean setShareFileData(String data);

}
