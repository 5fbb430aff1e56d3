package org.quavoro.common;

/** Build-time public constants. */
public final class BuildConfig {
    /** The app's one server; the "meet.server" system property points runs and tests elsewhere. */
    public static final String SERVER_URL = System.getProperty("meet.server", "https://dating-api.example");
    public static final boolean PRIVATE_WHOP_CHECKOUT = true;
    public static final String PILOT_ISSUER_FINGERPRINT = "f09c35f018195e02bbc827d805d249bbb9ad9603710ffbbf1ed56809fd9776e4";
    public static final boolean DEBUG = false;
    public static final boolean PLAY_STORE = false;
    public static final boolean RELEASE_ENABLED = true;
    public static final String FLAVOR = "site";
    public static final String BUILD_TYPE = "release";
}
