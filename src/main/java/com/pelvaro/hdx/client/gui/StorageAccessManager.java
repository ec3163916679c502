package com.pelvaro.hdx.client.gui;

import android.content.Intent;
import android.os.storage.StorageVolume;

import com.pelvaro.hdx.client.session.SessionConfig;
import com.pelvaro.hdx.client.util.ActivityForResultInterface;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Manages storage volumes and access to them.
 */
public class StorageAccessManager {

    /**
     * Guarded by this object's lock; addVolume and requestAccess are both synchronized, so an add
     * cannot run during iteration in requestAccess.
     */
    private ArrayList<StorageVolume> volumes =
            new ArrayList<StorageVolume>();

    /**
     * Lazy holder idiom: the singleton is created on first use, with thread safety coming from
     * class initialization.
     */
    public static StorageAccessManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        static final StorageAccessManager instance =
                new StorageAccessManager();
    }

    public synchronized void requestAccess(SessionConfig session){
        Iterator it = volumes.iterator();

        while(it.hasNext()) {
            StorageVolume volume = (StorageVolume)(it.next());
            // Passing null asks for access to the whole volume. Volumes that return no intent are
            // skipped.
            Intent intent = volume.createAccessIntent(null);
            if (intent != null) {
                // All launches share the request code 7000, so results cannot be told apart by
                // volume.
                ActivityForResultInterface.launchForResult(intent,
                        7000,
                        session);
            }
        }
    }

    public synchronized void addVolume(StorageVolume volume) {
        volumes.add(volume);
    }
}
