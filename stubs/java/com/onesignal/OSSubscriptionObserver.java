/*
 * Plain stand-in of OneSignal's com.onesignal.OSSubscriptionObserver (SDK 4 API) for this build:
 * told when the stand-in's OneSignal gives this install its player id.
 */
package com.onesignal;

public interface OSSubscriptionObserver {
    void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges);
}
