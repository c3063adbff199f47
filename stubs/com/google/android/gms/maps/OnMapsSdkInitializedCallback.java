package com.google.android.gms.maps;

/** Stand-in for play-services-maps OnMapsSdkInitializedCallback. */
public interface OnMapsSdkInitializedCallback {
    void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
