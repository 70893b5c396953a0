/*
 * Compile-time build constants for this package; with DEBUG false, any branch guarded by it can be
 * dropped at compile time, and LEGACY_PACKAGE_NAME is kept, though deprecated, with the same value
 * as PACKAGE_NAME.
 */
package app.security;

public final class SecureConstants {
    public static final boolean DEBUG = false;
    public static final String PACKAGE_NAME = "com.huawei.secure.android.common.encrypt";
    public static final int VERSION_CODE = 10105306;
    public static final String VERSION_NAME = "1.1.5.306";
    @Deprecated
    public static final String LEGACY_PACKAGE_NAME = "com.huawei.secure.android.common.encrypt";
    
    public static final String BUILD_TYPE = "release";
    public static final String BUILD_FLAVOR = "";
}
