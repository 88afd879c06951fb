package com.lansanix.mypso;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lansanix.it.mypso";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "IT";
  public static final int VERSION_CODE = 58;
  public static final String VERSION_NAME = "1.1";
}
