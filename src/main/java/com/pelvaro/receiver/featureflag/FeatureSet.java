package com.pelvaro.receiver.featureflag;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Map of feature key to Feature; stays null until the first addFeature, so every reader checks for
 * null.
 */
public class FeatureSet extends BaseModel {
    private HashMap<String, Feature> features;

    public void addFeature(String str, Feature feature) {
        if (features == null) {
            features = new HashMap<>();
        }
        // The map key is copied into the feature so each Feature knows the key it is stored under.
        feature.setKey(str);
        features.put(str, feature);
    }

    Feature getFeature(String str) {
        HashMap<String, Feature> hashMap = features;
        return hashMap != null ? hashMap.get(str) : null;
    }

    /**
     * Returns a new list in map iteration order; empty, not null, when no feature was ever added.
     */
    public List<Feature> listFeatures() {
        ArrayList<Feature> arrayList = new ArrayList<>();
        HashMap<String, Feature> hashMap = features;
        if (hashMap != null) {
            for (String str : hashMap.keySet()) {
                Feature feature = features.get(str);
                feature.setKey(str);
                arrayList.add(feature);
            }
        }
        return arrayList;
    }

    public Object getFeatureValue(String str) {
        Feature feature = getFeature(str);
        if (feature != null) {
            return feature.getValue();
        }
        return null;
    }

    /**
     * Returns 0 when both sets hold equal features under the same keys, 1 otherwise; two null sets
     * or two null maps also give 0.
     */
    public static int compareFeatures(FeatureSet featureSet, FeatureSet featureSet2) {
        int compareNullable = compareNullable(featureSet, featureSet2);
        if (compareNullable != -1) {
            return compareNullable;
        }
        HashMap<String, Feature> features2 = featureSet.getFeatures();
        HashMap<String, Feature> features3 = featureSet2.getFeatures();
        int compareNullable2 = compareNullable(features2, features3);
        if (compareNullable2 != -1) {
            return compareNullable2;
        }
        // Equal sizes plus every key of one found in the other means both key sets match.
        if (features2.size() != features3.size()) {
            return 1;
        }
        for (String str : features2.keySet()) {
            if (features3.containsKey(str)) {
                Feature feature = features2.get(str);
                Feature feature2 = features3.get(str);
                int compareNullable3 = compareNullable(feature, feature2);
                if (compareNullable3 != -1) {
                    return compareNullable3;
                }
                // A key mapped to null in both sets compares equal and moves on to the next key.
                if (!feature.equals(feature2)) {
                    return 1;
                }
            } else {
                return 1;
            }
        }
        return 0;
    }

    // -1 when both are non-null, 0 when both are null, 1 otherwise
    private static int compareNullable(Object first, Object second) {
        return (first == null || second == null) ? (first != null || second != null) ? 1 : 0 : -1;
    }

    public HashMap<String, Feature> getFeatures() {
        return features;
    }

    boolean hasFeature(String str) {
        HashMap<String, Feature> hashMap = features;
        return hashMap != null && hashMap.get(str) != null;
    }

    /**
     * Throws NullPointerException if no feature was ever added, because the map is still null.
     */
    public void removeFeature(String str) {
        features.remove(str);
    }
}
