package com.veldaren.rocketl.constant;

/**
 * App-wide constants.
 */
public final class Constants {
    /** The user agent the app's web views send: a phone browser's, so sites serve mobile pages. */
    public static final String MOBILE_USER_AGENT = "Mozilla/5.0 (Linux; Android 9; Mobile) AppleWebKit/537.36"
            + " (KHTML, like Gecko) Chrome/74.0.3729.157 Mobile Safari/537.36";

    private Constants() {
    }
}
