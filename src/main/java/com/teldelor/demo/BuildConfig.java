package com.teldelor.demo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.teldelor.successk.app1";
  public static final String FLAVOR = "custom";
  public static final int VERSION_CODE = 1005;
  public static final String VERSION_NAME = "0.1.0.5";
  public static final String START_ROOT_API = "https://api.events.example";
  public static final long SYNCHRO_PERIOD_MINUTES = 10L;
  public static final String ANALYTICS_APP_ID = "YOUR_ANALYTICS_APP_ID";
  public static final long ANALYTICS_SEND_DELAY_MINUTES = 20L;
  public static final boolean FLOOR_PLAN_ENABLED = true;
  public static final boolean FLOOR_PLAN_SHOW_EXHIBITOR = false;
}
