package com.symenex.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.symenex.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "symenex";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String APP_HOST = "app.example";
}
