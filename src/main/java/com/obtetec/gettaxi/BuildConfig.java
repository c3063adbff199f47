package com.obtetec.gettaxi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obtetec.mtaxi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mtaxi";
  public static final int VERSION_CODE = 734;
  public static final String VERSION_NAME = "4.80";
}
