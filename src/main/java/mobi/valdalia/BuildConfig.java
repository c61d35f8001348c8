package mobi.valdalia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "mobi.valdalia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavorProd";
  public static final int VERSION_CODE = 272;
  public static final String VERSION_NAME = "2.6.2";
}
