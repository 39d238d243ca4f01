/*
 * Plain stand-in of AppsFlyer's com.appsflyer.AppsFlyerLib for this build: no attribution service
 * is contacted. start answers its listener at once with onError(NETWORK_FAILURE_CODE, ...), as the
 * SDK does when no server answers.
 */
package com.appsflyer;

import android.content.Context;

import com.appsflyer.attribution.AppsFlyerRequestListener;

public class AppsFlyerLib {

    private static final int NETWORK_FAILURE_CODE = 40;

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        return this;
    }

    public void start(Context context, String devKey, AppsFlyerRequestListener listener) {
        if (listener != null) {
            listener.onError(NETWORK_FAILURE_CODE, "No attribution service on this device");
        }
    }
}
