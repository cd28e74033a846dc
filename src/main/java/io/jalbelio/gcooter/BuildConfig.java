package io.jalbelio.gcooter;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.jalbelio.gcooter";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.420.1";
  public static final int VERSION_CODE = 23111601;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
