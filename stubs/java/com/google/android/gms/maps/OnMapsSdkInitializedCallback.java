// Plain stand-in of com.google.android.gms.maps.OnMapsSdkInitializedCallback for this build.
package com.google.android.gms.maps;

public interface OnMapsSdkInitializedCallback {
    void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
