// Plain stand-in of com.google.android.gms.maps.model.BitmapDescriptor for this build: an image made
// from a resource id or a bitmap; nothing is drawn, so nothing of it is kept.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    BitmapDescriptor(int resourceId, Bitmap bitmap) {
    }

}
