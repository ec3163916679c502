package com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy;

import android.util.Base64;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;

import clientcert.MvpnLogger;

public class CertPinManager {
    private static CertPinManager instance;
    private static MvpnLogger logger = MvpnLogger.getInstance();
    private Object lock = new Object();
    private boolean pinningRequired = true;
    // Maps the Base64-encoded public key to the list of host names pinned to it
    private HashMap<String, ArrayList<String>> pinnedKeys = new HashMap<>();

    private CertPinManager() {
    }

    /**
     * Host names are compared in lower case, so pinned names need to be stored in lower case to
     * match exactly.
     */
    private String normalizeHost(String hostName) {
        return hostName.toLowerCase();
    }

    private void checkPublicKeyPin(String hostName, byte[] publicKeyExaminedEncoded) throws CertificateException {
        String encodedExaminedPublicKey = Base64.encodeToString(publicKeyExaminedEncoded, Base64.DEFAULT);
        String name = normalizeHost(hostName);
        synchronized (lock) {
            matchPinnedKey(encodedExaminedPublicKey, name);
        }
    }

    /**
     * Returns true or throws; it never returns false. Exact host names are checked before wildcard
     * entries.
     */
    private boolean matchPinnedKey(String encodedExaminedPublicKey, String name) throws CertificateException {
        String TAG = "MVPN-MITM-CertPinMgr";
        ArrayList<String> hashNamesList = pinnedKeys.get(encodedExaminedPublicKey);

        //If the hashNamesList is null then no pinned certificate found.
        if (null == hashNamesList) {
            logger.logError(TAG, String.format("No pinned certificate found for %s", name));
            throw new CertificateException();
        }

        // Check if hashNamesList contains the host name itself
        for (String entry : hashNamesList) {
            if (entry.equals(name)) {
                logger.logInfo(TAG, "Found the cert matching with hostname : " + name);
                return true;
            }
        }

        // Check if hashNamesList contains a wildcard name (*.domain.tld) matching the host name.
        for (String entry : hashNamesList) {
            // A wildcard entry "*.example.com" matches "a.example.com" and "x.a.example.com", but
            // not "example.com". The list object is changed in place under the lock.
            if ((entry.charAt(0) == '*')
                    && (name.endsWith("." + entry.substring(entry.indexOf('.') + 1).toLowerCase()))) {
                // Add the specific host name to the existing pinned hostname list
                hashNamesList.add(name);
                // Store the updated list so the next lookup for this host finds an exact match
                pinnedKeys.put(encodedExaminedPublicKey, hashNamesList);
                logger.logInfo(TAG, "Pinned cert found for domain contains CN : " + entry + "for hostname :" + name);
                return true;
            }
        }

        logger.logInfo(TAG, "did not get any pinned cert for : " + name);
        throw new CertificateException();
    }

    public static synchronized CertPinManager getInstance() {
        if (null == instance) {
            instance = new CertPinManager();
        }
        return instance;
    }

    public void clearPinnedKeys() {
        synchronized (lock) {
            pinnedKeys.clear();
        }
    }

    /**
     * Only the public key of the first certificate in the chain is checked. When pinning is off,
     * every chain passes.
     */
    public void verifyServerCertificate(String hostName, Certificate[] certificates) throws CertificateException {
        String TAG = "MVPN-MITM-CertPinMgr";
        if (pinningRequired) {
            byte[] encodedPublicKey = certificates[0].getPublicKey().getEncoded();
            if (encodedPublicKey == null) {
                logger.logError(TAG, "Failed to get encoded public key.");
                throw new CertificateException();
            }

            this.checkPublicKeyPin(hostName, encodedPublicKey);
            logger.logInfo(TAG, "Successfully validated server public key.");
        }
    }

    /**
     * The new map replaces all current pins. A null map leaves no pins, which rejects every host
     * when pinning is required.
     */
    public void setPinnedKeys(HashMap<String, ArrayList<String>> newPinnedKeysMap, boolean pinCertsRequired) {
        this.pinningRequired = pinCertsRequired;
        logger.logInfo("MVPN-MITM-CertPinMgr","Pinned certificate check " + (pinCertsRequired ? "" : "NOT") + " required.");

        synchronized (lock) {
            if (pinnedKeys != null)
                clearPinnedKeys();

            if (newPinnedKeysMap != null && pinnedKeys != null) {
                logger.logInfo("MVPN-MITM-CertPinMgr", "Adding pinned public keys.");
                for (String key : newPinnedKeysMap.keySet()) {
                    for (String array : newPinnedKeysMap.get(key)) {
                        logger.logTrace("MVPN-MITM-CertPinMgr", "Pinned key: " + key + " --> " + array);
                    }
                }

                /* Adding new List of pinned keys */
                // Copies the map's entries and each key's host list, so the caller's lists are
                // not shared. A wildcard match later adds host names to the copied lists.
                for (String key : newPinnedKeysMap.keySet()) {
                    this.pinnedKeys.put(key, new ArrayList<>(newPinnedKeysMap.get(key)));
                }
            }
        }
    }
}
