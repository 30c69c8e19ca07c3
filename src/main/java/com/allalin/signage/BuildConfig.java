package com.allalin.signage;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.allalin.signage";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "launcher";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "ver 0.31, build 20251106";
}
