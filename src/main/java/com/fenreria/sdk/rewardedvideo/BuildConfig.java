package com.fenreria.sdk.rewardedvideo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.fenreria.sdk.rewardedvideo";
  public static final String BUILD_TYPE = "release";
}
