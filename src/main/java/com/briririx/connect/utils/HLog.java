/*
 * Thin wrapper over android.util.Log whose methods forward to Log only while connectMode holds any
 * value other than ProdKompazzConnectMode. The mode is a single static field shared by all callers
 * and set through setBriririxConnectMode, so one call turns logging on or off for the whole app.
 */
package com.briririx.connect.utils;

import android.util.Log;

import com.briririx.connect.BriririxConnect;

public class HLog {
    /**
     * Starts in the dev mode, so logging stays on until setBriririxConnectMode switches to
     * production.
     */
    public static BriririxConnect.BriririxConnectMode connectMode = BriririxConnect.BriririxConnectMode.DevKompazzConnectMode;
    /**
     * Takes effect from the next log call. ProdKompazzConnectMode silences every method here, and
     * any other value enables them all.
     */
    public static void setBriririxConnectMode(BriririxConnect.BriririxConnectMode briririxConnectMode) {
        connectMode = briririxConnectMode;
    }

    public static void v(String tag, String msg, Throwable tr) {
        // Every method compares only against the production mode, so any further enum value would
        // also log.
        if (connectMode != BriririxConnect.BriririxConnectMode.ProdKompazzConnectMode)
            Log.v(tag, msg, tr);
    }

    public static void v(String tag, String msg) {
        if (connectMode != BriririxConnect.BriririxConnectMode.ProdKompazzConnectMode)
            Log.v(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (connectMode != BriririxConnect.BriririxConnectMode.ProdKompazzConnectMode)
            Log.w(tag, msg, tr);
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (connectMode != BriririxConnect.BriririxConnectMode.ProdKompazzConnectMode)
            Log.d(tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        if (connectMode != BriririxConnect.BriririxConnectMode.ProdKompazzConnectMode)
            Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (connectMode != BriririxConnect.BriririxConnectMode.ProdKompazzConnectMode)
            Log.w(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (connectMode != BriririxConnect.BriririxConnectMode.ProdKompazzConnectMode)
            Log.e(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        if (connectMode != BriririxConnect.BriririxConnectMode.ProdKompazzConnectMode)
            Log.e(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (connectMode != BriririxConnect.BriririxConnectMode.ProdKompazzConnectMode)
            Log.i(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        if (connectMode != BriririxConnect.BriririxConnectMode.ProdKompazzConnectMode)
            Log.i(tag, msg);
    }
}
