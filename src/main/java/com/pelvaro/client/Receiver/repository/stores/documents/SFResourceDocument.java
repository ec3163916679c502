/*
 * Collects the resources of one enumeration along with whether that enumeration was full, partial
 * or failed. addResource appends each resource to an in-memory list. When a feature flag is on, it
 * also saves that resource as Gson JSON in the app's default shared preferences, keyed by its
 * resource id. isFull is the only query on the enumeration type, which is null until
 * setEnumerationType is called.
 */
package com.pelvaro.client.Receiver.repository.stores.documents;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.util.AppLog;
import com.google.gson.Gson;

import app.featureflag.FeatureFlags;

import java.util.ArrayList;
import java.util.List;

public class SFResourceDocument {

    private EnumerationType enumerationType;
    private ArrayList<Resource> resources = new ArrayList<>();

    /**
     * Parsed case-insensitively; an explicit "failed" and any text not listed both become FAILED.
     */
    private enum EnumerationType {
        FULL,
        PARTIAL,
        FAILED
        ;

        public static EnumerationType parse(String s) {
            switch (s.toLowerCase()) {
                case "failed":
                    return EnumerationType.FAILED;
                case "partial":
                    return EnumerationType.PARTIAL;
                case "full":
                    return EnumerationType.FULL;
                default:
                    return EnumerationType.FAILED;
            }
        }
    }

    private boolean isOfType(EnumerationType type) {
        return this.enumerationType == type;
    }

    public void addResource(Resource resource) {
        resources.add(resource);
        // Each call writes one preference entry and commits it synchronously. A resource whose id
        // was already saved overwrites the earlier JSON, while the in-memory list keeps both.
        if (FeatureFlags.getInstance().isEnabled(R.string.RFANDROID_8685_dynamic_shortcuts)) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CitrixApplication.getAppContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            Gson gson = new Gson();
            String json = gson.toJson(resource);
            editor.putString(resource.getResourceId(), json);
            editor.commit(); // Commit the changes
        }
    }

    public void logResources() {
        AppLog.info("SFResDoc",
                "Count: " + resources.size());
        for (Resource resource : resources) {
            AppLog.info("SFResDoc", resource.toString());
        }
    }

    public List<Resource> getResources() {
        return resources;
    }

    /**
     * False until setEnumerationType runs, since the field starts null; PARTIAL and FAILED also
     * give false.
     */
    public boolean isFull() {
        return isOfType(EnumerationType.FULL);
    }

    public void setEnumerationType(String enumerationType) {
        this.enumerationType = EnumerationType.parse(enumerationType);
    }

    @Override
    public String toString() {
        return "SFResourceDocument{" +
                "\nmEnumerationType=" + enumerationType +
                "\nResources Count:" + resources.size() +
                "\n\n}" + "\n";
    }
}
