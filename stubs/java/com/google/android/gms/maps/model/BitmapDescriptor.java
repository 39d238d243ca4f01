// Plain stand-in of com.google.android.gms.maps.model.BitmapDescriptor for this build: keeps what the
// image was made from (a resource id or a bitmap); nothing is drawn.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

}
