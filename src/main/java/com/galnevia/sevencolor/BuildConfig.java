package com.galnevia.sevencolor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galnevia.sevencolorv2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "galnevia";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "1.0.3.06R01";
}
