package com.fenreria.sdk.interactive;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.fenreria.sdk.interactive";
  public static final String BUILD_TYPE = "release";
}
