/*
 * Plain stand-in of OneSignal's com.onesignal.OSDeviceState (SDK 4 API) for this build: the
 * install's player id, or null before the stand-in has made one.
 */
package com.onesignal;

public class OSDeviceState {
    private final String userId;

    OSDeviceState(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
