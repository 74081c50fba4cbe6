/*
 * Turns Wi-Fi on through WifiManager when it is off, as a Runnable; at startup it first waits ten
 * seconds, blocking the running thread.
 */
package com.elverio.versabadgeasset.utilities;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

public class CheckAndStartWifi implements Runnable {
    private Context mContext;
    private boolean mIsThisStartup;

    public CheckAndStartWifi(Context context, boolean isThisStartup) {
        mContext = context;
        mIsThisStartup = isThisStartup;
    }

    @Override
    public void run() {
        WifiManager wifi = (WifiManager)mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Nothing happens if Wi-Fi is already enabled.
        if(wifi.isWifiEnabled() == false) {
            if (mIsThisStartup) {
                try {
                    Log.d("VersaBadgeAsset", "Wifi is not active, waiting 10 seconds before trying to start it.");
                    // The ten-second sleep only happens when mIsThisStartup is true; an
                    // interruption is only logged and Wi-Fi is enabled anyway.
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.d("VersaBadgeAsset", "Enabling Wifi since it is not active.");
            wifi.setWifiEnabled(true);
        }
    }
}
