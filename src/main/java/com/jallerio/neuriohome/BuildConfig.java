package com.jallerio.neuriohome;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.jallerio.neuriohome";
  public static final String BUILD_TYPE = "release";
  public static final String RELEASE_STAGE = "Beta";
  public static final String INTERNAL_VERSION = "0.8.50";
  public static final int VERSION_CODE = 417;
  public static final String VERSION_NAME = "1.21.0";
}
