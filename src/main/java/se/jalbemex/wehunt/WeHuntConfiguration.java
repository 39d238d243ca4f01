/*
 * Build-wide constants for the connect setup in WeHuntApplication: mode and environment come from
 * BuildConfig, so they change with the build variant, while host, key and debug flag are fixed
 * here.
 */
package se.jalbemex.wehunt;

import com.briririx.connect.BriririxConnect;

public class WeHuntConfiguration
{
    public static final BriririxConnect.BriririxConnectMode BRIRIRIX_CONNECT_MODE = BuildConfig.BRIRIRIX_CONNECT_MODE;
    public static final Environment ENVIRONMENT = BuildConfig.ENVIRONMENT;
    public static final String DEVELOPMENT_URL = "192.168.1.15:8888";
    public static final Boolean DEBUG = false;
    public static final String APPKEY_USER = "wehunt_appkey";
    public static final String APPKEY_PWD = "YOUR_APPKEY_PASSWORD";

    public enum Environment {
        DEVELOPMENT,
        STAGING,
        PRODUCTION;

        /**
         * Returns a new array on each call, in declaration order, so callers may modify it freely.
         */
        public static Environment[] allEnvironments() {
            return new Environment[]{DEVELOPMENT, STAGING, PRODUCTION};
        }
    }
}
