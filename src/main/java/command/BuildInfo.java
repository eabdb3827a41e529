/*
 * Fixed build settings: debugging off, application id, release build type.
 */
package command;

public final class BuildInfo {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.kr840";
    public static final String BUILD_TYPE = "release";
}
