package com.google.android.gms.location;

/** Stand-in for play-services-location Priority: location request priorities. */
public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {
    }
}
