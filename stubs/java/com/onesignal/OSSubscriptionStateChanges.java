/*
 * Plain stand-in of OneSignal's com.onesignal.OSSubscriptionStateChanges (SDK 4 API) for this
 * build: the change that OSSubscriptionObserver receives (the code reads nothing from it).
 */
package com.onesignal;

public class OSSubscriptionStateChanges {
    OSSubscriptionStateChanges() {
    }
}
