package com.taldarel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.trainerapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "customappsmaster";
  public static final int VERSION_CODE = 78;
  public static final String VERSION_NAME = "EFI 7.12.0";
  public static final Boolean CHART1BLACK = true;
  public static final Boolean CUSTOM = true;
  public static final Integer CUSTTRAINERAPPID = 212666;
  public static final Boolean LOGINBUTTONBLACK = true;
  public static final Boolean CHART2GREY = false;
}
