/*
 * Fixed build constants for the reader app: identifier, release build, version name, debugging
 * off.
 */
package reader;

public final class AppConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.reader";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "_v1.0";
}
