package com.eltemex.capture;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ncee.capture";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nislProd";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0 (866)";
  public static final boolean DEV = false;
  public static final boolean NISL = true;
  public static final String FLAVOR_client = "nisl";
  public static final String FLAVOR_server = "prod";
}
