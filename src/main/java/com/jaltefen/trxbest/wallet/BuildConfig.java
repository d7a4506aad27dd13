package com.jaltefen.trxbest.wallet;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.jaltefen.trxbest.wallet";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 29;
  public static final String VERSION_NAME = "1.9.1";
  public static final String TRXBEST_API_BASE_URL = "https://en.wallet-service.example/api/v2/";
  public static final String ENV_TYPE = "production";
  public static final String CRISP_WEBSITE_ID = "YOUR_CRISP_WEBSITE_ID";
  public static final boolean HAS_FIREBASE_CONFIG = true;
}
