package com.ralrotor.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralrotor.app";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 218;
  public static final String VERSION_NAME = "1.5.0";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_BRANCH = "release";
  public static final String VERSION_BRANCH_NUMBER = "release.218";
  public static final String VERSION_MARKETING_NAME = "1.5.0";
  public static final String FLURRY_KEY = "YOUR_FLURRY_KEY";
  public static final boolean MOCK = false;
}
