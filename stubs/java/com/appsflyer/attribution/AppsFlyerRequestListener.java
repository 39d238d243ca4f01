/*
 * Plain stand-in of AppsFlyer's com.appsflyer.attribution.AppsFlyerRequestListener for this build:
 * told how the launch report went.
 */
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int code, String description);
}
