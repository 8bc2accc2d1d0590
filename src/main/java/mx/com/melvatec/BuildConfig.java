package mx.com.melvatec;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "mx.com.melvatec";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "notification";
  public static final int VERSION_CODE = 28;
  public static final String VERSION_NAME = "0.28.03";
}
