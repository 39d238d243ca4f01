/*
 * Tracks how many activities are started and posts NSNotificationCenter notifications when the
 * count goes from zero to one (started) and from one to zero (stopped). externalActivityStarted
 * marks a hand-off outside the app, which suppresses the stopped notification and also the started
 * one when the user returns within EXTERNAL_ACTIVITY_TIMEOUT_MS.
 */
package com.briririx.connect.utils;

import java.util.Date;

import net.wotonomy.foundation.NSNotificationCenter;

public class AppLifeCycleManager {
    public static final String APPLICATION_STARTED_NOTIFICATION = "AppLifeCycleManager_appStarted";
    public static final String APPLICATION_STOPPED_NOTIFICATION = "AppLifeCycleManager_appStopped";
    public static final String APPLICATION_LOW_MEMORY_NOTIFICATION = "AppLifeCycleManager_lowMemory";

    public static final long EXTERNAL_ACTIVITY_TIMEOUT_MS = 60000;

    public static int activityCount = 0;
    public static boolean externalActivity;
    public static Date externalActivityDate;

    public static void activityStarted() {
        // Example: externalActivityStarted at time t and a return at t+30 s posts nothing; a
        // return at t+90 s exceeds 60000 ms and posts the started notification.
        if (activityCount == 0
            && (!externalActivity ||
                externalActivityDate == null ||
                (System.currentTimeMillis() - externalActivityDate.getTime()) > EXTERNAL_ACTIVITY_TIMEOUT_MS)) {
            NSNotificationCenter.defaultCenter().postNotification(APPLICATION_STARTED_NOTIFICATION, null);
        }

        // Any activity start clears the external flag, so the next drop to zero posts normally.
        externalActivity = false;
        externalActivityDate = null;
        ++activityCount;
    }

    public static void activityStopped() {
        if (--activityCount == 0 && !externalActivity) {
            NSNotificationCenter.defaultCenter().postNotification(APPLICATION_STOPPED_NOTIFICATION, null);
        }
    }


    public static void externalActivityStarted() {
        externalActivity = true;
        externalActivityDate = new Date();
    }

    public static void lowMemory() {
        NSNotificationCenter.defaultCenter().postNotification(APPLICATION_LOW_MEMORY_NOTIFICATION, null);
    }
}
