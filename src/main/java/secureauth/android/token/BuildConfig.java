package secureauth.android.token;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bravora.mfa";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "arculixMfa";
  public static final int VERSION_CODE = 1109;
  public static final String VERSION_NAME = "5.0.19";
}
