/*
 * Enables Bluetooth when the AltBeacon BeaconManager reports it unavailable. It runs as a
 * Runnable, and at startup it first blocks the running thread for five seconds before enabling.
 */
package com.elverio.versabadgeasset.utilities;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import org.altbeacon.beacon.BeaconManager;

public class CheckAndStartBluetooth implements Runnable {
    private Context mContext;
    /**
     * When true, run sleeps before enabling Bluetooth; when false it enables at once.
     */
    private boolean mIsThisStartup;

    public CheckAndStartBluetooth(Context context, boolean isThisStartup) {
        mContext = context;
        mIsThisStartup = isThisStartup;
    }

    @Override
    public void run() {
        if (!BeaconManager.getInstanceForApplication(mContext).checkAvailability()) {
            if (mIsThisStartup) {
                try {
                    Log.d("VersaBadgeAsset", "Bluetooth is not active, waiting 5 seconds before trying to start it.");
                    Thread.sleep(5000);
                } catch(InterruptedException e) {
                    // An interrupted wait is only logged, and enabling still goes ahead.
                    e.printStackTrace();
                }
            }
            Log.d("VersaBadgeAsset", "Enabling Bluetooth since it is not active.");
            BluetoothAdapter.getDefaultAdapter().enable();
        }
    }
}
