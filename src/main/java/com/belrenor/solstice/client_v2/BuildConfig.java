package com.belrenor.solstice.client_v2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belrenor.solstice.client_v2";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.5.34162";
  public static final int VERSION_CODE = 5612884;
}
