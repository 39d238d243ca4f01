/*
 * Plain stand-in of ANT+'s com.dsi.ant.AntSupportChecker (ANT radio SDK) for this build: it asks
 * the device the way the SDK does, by the ANT system feature and by the ANT radio shared library
 * or add-on package. A device without an ANT radio (the emulated one, unless a test sets the
 * feature or library) answers false to both.
 */
package com.dsi.ant;

import android.content.Context;
import android.content.pm.PackageManager;

public class AntSupportChecker {

    private static final String ANT_FEATURE = "com.dsi.ant.feature.ant";
    private static final String ANT_LIBRARY = "com.dsi.ant.antradio_library";

    private AntSupportChecker() {
    }

    public static boolean hasAntFeature(Context context) {
        return context != null && context.getPackageManager().hasSystemFeature(ANT_FEATURE);
    }

    public static boolean hasAntAddOn(Context context) {
        if (context == null) {
            return false;
        }
        String[] libraries = context.getPackageManager().getSystemSharedLibraryNames();
        if (libraries != null) {
            for (String library : libraries) {
                if (ANT_LIBRARY.equals(library)) {
                    return true;
                }
            }
        }
        return false;
    }
}
