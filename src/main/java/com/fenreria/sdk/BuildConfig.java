package com.fenreria.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.fenreria.sdk";
  public static final String BUILD_TYPE = "release";
}
