/*
 * Plain stand-in of AppsFlyer's com.appsflyer.AppsFlyerConversionListener for this build: the type
 * of init's conversion listener, which the code passes as null.
 */
package com.appsflyer;

public interface AppsFlyerConversionListener {
}
