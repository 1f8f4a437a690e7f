package uni.td365ManagementShop;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.td365ManagementShop";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 100360;
  public static final String VERSION_NAME = "1.0.3.6";
}
