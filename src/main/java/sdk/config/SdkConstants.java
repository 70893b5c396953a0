/*
 * Compile-time build metadata for this package, with DEBUG false, plus four string keys naming
 * flags.
 */
package sdk.config;

public final class SdkConstants {
    public static final boolean DEBUG = false;
    public static final String PACKAGE_NAME = "com.alipay.sdk";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    
    public static final String BUILD_TAG = "3e2f48e-clean";
    public static final String BUILD_TYPE = "release";
    public static final String SDK_VERSION = "15.5.9";

    /**
     * These are key names only; each value is the string used to look a flag up.
     */
    public static final String KEY_HAS_SEC = "hasSec";
    public static final String SDK_VERSION_TAG = "h.a.3.5.9";
    public static final String KEY_HAS_UTDID = "hasUtdid";
    public static final String UTDID_FLAG_KEY = "hasUtdidHasSec";
}
