package app.zenrinia;

/**
 * Automatic build configuration.
 */
public final class BuildConfig {

  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.5.3";
  public static final String APPLICATION_ID = "app.iptvpanda";
  public static final String BUILD_TYPE = "release";
  public static final String LICENCE_API_BASE = "https://vendor.example/api/v1/";
  public static final String BUY_URL_BASE = "https://vendor.example/app/buy/";
  public static final String UPDATE_URL = "https://vendor.example/download/";
}
