package com.pelvaro.receiver.featureflag;

/**
 * Base of the models parsed from flag service responses.
 */
public abstract class BaseModel implements FeatureResponse {
}
