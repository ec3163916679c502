/*
 * Holds a map of Feature objects keyed by string and compares two such sets. The map is created on
 * the first addFeature, so lookups return null or empty results until then. addFeature stamps each
 * feature with its key before storing it, and listFeatures stamps it again on read.
 * compareFeatures returns 0 for equal sets and 1 otherwise, building on a three-way null check.
 */
package com.pelvaro.receiver.featureflag;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FeatureSet extends BaseModel {
    private HashMap<String, Feature> features;

    /**
     * Adding under an existing key replaces the earlier feature.
     */
    public void addFeature(String key, Feature feature) {
        if (features == null) {
            features = new HashMap<>();
        }
        feature.setKey(key);
        features.put(key, feature);
    }

    Feature getFeature(String key) {
        HashMap<String, Feature> hashMap = features;
        return hashMap != null ? hashMap.get(key) : null;
    }

    /**
     * Returns a new list on each call, in the map's iteration order. The list is empty when
     * nothing has been added.
     */
    public List<Feature> listFeatures() {
        ArrayList<Feature> arrayList = new ArrayList<>();
        HashMap<String, Feature> hashMap = features;
        if (hashMap != null) {
            for (String key : hashMap.keySet()) {
                Feature feature = features.get(key);
                feature.setKey(key);
                arrayList.add(feature);
            }
        }
        return arrayList;
    }

    /**
     * Returns null when no feature is stored under the key.
     */
    public Object getFeatureValue(String key) {
        Feature feature = getFeature(key);
        if (feature != null) {
            return feature.getValue();
        }
        return null;
    }

    /**
     * Returns 0 when both sets are null or hold equal features under the same keys, and 1
     * otherwise. The -1 from compareNullable only means "both present, keep checking", so it is
     * never returned. Example: sets holding {a} and {a, b} fail the size check and give 1.
     */
    public static int compareFeatures(FeatureSet firstSet, FeatureSet secondSet) {
        int compareNullable = compareNullable(firstSet, secondSet);
        if (compareNullable != -1) {
            return compareNullable;
        }
        HashMap<String, Feature> firstFeatures = firstSet.getFeatures();
        HashMap<String, Feature> secondFeatures = secondSet.getFeatures();
        int compareNullable2 = compareNullable(firstFeatures, secondFeatures);
        if (compareNullable2 != -1) {
            return compareNullable2;
        }
        if (firstFeatures.size() != secondFeatures.size()) {
            return 1;
        }
        // Sizes are equal here, so every first-set key being present in the second means the two
        // key sets are identical.
        for (String key : firstFeatures.keySet()) {
            if (secondFeatures.containsKey(key)) {
                Feature firstFeature = firstFeatures.get(key);
                Feature secondFeature = secondFeatures.get(key);
                int compareNullable3 = compareNullable(firstFeature, secondFeature);
                if (compareNullable3 != -1) {
                    return compareNullable3;
                }
                // Equality of individual features is left to Feature.equals.
                if (!firstFeature.equals(secondFeature)) {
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

    boolean hasFeature(String key) {
        HashMap<String, Feature> hashMap = features;
        return hashMap != null && hashMap.get(key) != null;
    }

    /**
     * Requires at least one earlier addFeature; until then the map is null and this call throws
     * NullPointerException.
     */
    public void removeFeature(String key) {
        features.remove(key);
    }
}
