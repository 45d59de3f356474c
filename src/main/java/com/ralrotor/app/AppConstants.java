/*
 * App-wide constants: a HockeyApp identifier string and integer version numbers for preferences,
 * privacy, terms and customer-service info.
 */
package com.ralrotor.app;

public class AppConstants {

    public static final String HOCKEY_APP_ID = "YOUR_HOCKEY_APP_ID";

    public static final int PREFERENCES_VERSION = 2;

    public static final int PRIVACY_VERSION = 1;

    public static final int TOS_VERSION = 1;

    public static final int CUSTOMER_SERVICE_INFO_VERSION = 7;

}
