package com.evdevio.mvt;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evdevio.mvt";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "site";
  public static final int VERSION_CODE = 321;
  public static final String VERSION_NAME = "1.0";
  public static final boolean CHECK_UPDATE = true;
  public static final boolean STORE = false;
  public static final boolean SITE = true;
  public static final boolean ENCRYPTED = true;
}
