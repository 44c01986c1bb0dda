// Stand-in for the Tapjoy SDK's connect-flag names.
package com.tapjoy;

public class TapjoyConnectFlag {
    public static final String ENABLE_LOGGING = "enable_logging";
    public static final String USER_ID = "user_id";
}
