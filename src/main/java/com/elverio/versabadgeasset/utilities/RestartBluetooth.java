/*
 * Power-cycles the default Bluetooth adapter: it disables it, waits ten seconds on the running
 * thread, then enables it again.
 */
package com.elverio.versabadgeasset.utilities;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

public class RestartBluetooth implements Runnable {
    @Override
    public void run() {
        try {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            mBluetoothAdapter.disable();
            Thread.sleep(10000);
            mBluetoothAdapter.enable();
            Log.d("VersaBadgeAsset", "Bluetooth restart finished...");
        } catch (InterruptedException e) {
            // When interrupted during the wait, enable is skipped and the adapter stays off.
            Log.d("VersaBadgeAsset", "Thread interrupted during Bluetooth restart");
        }
    }
}
