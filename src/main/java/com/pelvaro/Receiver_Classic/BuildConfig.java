package com.pelvaro.Receiver_Classic;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelvaro.Receiver";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "normal64";
  public static final int VERSION_CODE = 2800842;
  public static final String VERSION_NAME = "23.3.7";

  public static final String BUILD_NAME = "23.3.7.3";
  public static final boolean ENABLE_INSTRUMENTATION = false;
  public static final boolean IS_PRODUCTION_BUILD = true;
  public static final boolean USE_CITRIX_SSL_SDK = true;
}
