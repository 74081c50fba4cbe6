package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's crash reporting set-up, which no registry serves. Crash reporting is a
 * service that is not rebuilt here: with() reports nothing and only lets the app start.
 */
public class Fabric {

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
