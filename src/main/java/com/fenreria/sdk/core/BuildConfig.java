package com.fenreria.sdk.core;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.fenreria.sdk.core";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_COMMIT_ID = "3861b75";
  public static final String BUILD_TIME = "2021-12-21 16:24:41";
  public static final String VERSION_NAME = "0.4.1";
}
