package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/** Stand-in for play-services-maps MapsInitializer: there is no SDK to load, so it always succeeds. */
public final class MapsInitializer {
    public enum Renderer { LATEST }

    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static int initialize(Context context, Renderer preferredRenderer, OnMapsSdkInitializedCallback callback) {
        if (callback != null) callback.onMapsSdkInitialized(Renderer.LATEST);
        return ConnectionResult.SUCCESS;
    }
}
