package com.torralix.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.torralix.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.1.6";
  public static final String API_ENVIRONMENT = "LIVE";
  public static final String API_BASE_URL = "https://app-host.example/api/";
  public static final long PLAY_INTEGRITY_CLOUD_PROJECT_NUMBER = 0L;
}
