/*
 * Plain stand-in of Radaee's com.radaee.pdf.Global (PDF renderer SDK) for this build: there is no
 * native renderer to load, so Init only reports success.
 */
package com.radaee.pdf;

import android.content.Context;

public class Global {

    private Global() {
    }

    public static boolean Init(Context context) {
        return true;
    }
}
