package com.dorvovan.oaf.smartpos;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorvovan.oaf.smartpos";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "3.08.012";
  public static final String VENDOR = "DORVOVAN";
  public static final String SDK_VERSION = "3.08.012";
}
