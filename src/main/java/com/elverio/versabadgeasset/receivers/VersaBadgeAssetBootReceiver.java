package com.elverio.versabadgeasset.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.elverio.versabadgeasset.activities.VersaBadgeAssetActivity;

/**
 * Starts the main screen, and with it the service, when the device has booted and
 * launch_beacon_service_on_device_boot is on.
 */
public class VersaBadgeAssetBootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("launch_beacon_service_on_device_boot", true))
        {
            Intent activityIntent = new Intent(context, VersaBadgeAssetActivity.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activityIntent);
        }
    }
}
