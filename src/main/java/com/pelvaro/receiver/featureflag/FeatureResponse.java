package com.pelvaro.receiver.featureflag;

/**
 * What a flag service request gives back: a FeatureSet, or an ErrorResponse.
 */
public interface FeatureResponse {
}
