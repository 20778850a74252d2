package com.dortarix.store;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dortarix.store";
  public static final String BUILD_TYPE = "release";
  public static final String GIT_SHA_HASH = "e76666d";
  public static final String GIT_BRANCH = "";
  public static final int VERSION_CODE = 527103;
  public static final String VERSION_NAME = "1.0.0-rc3";
  public static final boolean IS_RELEASE = true;
}
