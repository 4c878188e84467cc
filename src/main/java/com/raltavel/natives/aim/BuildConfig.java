package com.raltavel.natives.aim;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.raltavel.natives.aim";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "official";
  public static final int VERSION_CODE = 103;
  public static final String VERSION_NAME = "1.0.3";

  public static final boolean TEST_MODE = false;
}
