/*
 * Fixed build constants for the utility package: release build, debugging off.
 */
package app.bytes;

public final class UtilConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.example.util";
    public static final String BUILD_TYPE = "release";
}
