/*
 * Shows the preference fragment as the whole content of the screen, and closes the screen when a
 * local broadcast with the action versabadge.close.settings.activity arrives. The receiver is
 * registered in onCreate and unregistered in onDestroy, so it only listens while the activity
 * exists.
 */
package com.elverio.versabadgeasset.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.elverio.versabadgeasset.fragments.VersaBadgeAssetPreferenceFragment;

/**
 * Settings screen. It shows VersaBadgeAssetPreferenceFragment and closes when the service has
 * applied settings from the admin server.
 */
public class VersaBadgeAssetSettingsActivity extends AppCompatActivity
{
    private BroadcastReceiver mCloseSettingsActivityReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new VersaBadgeAssetPreferenceFragment()).commit();
        mCloseSettingsActivityReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                finish();
            }
        };
        // Registered with the local broadcast manager, so only broadcasts sent through
        // LocalBroadcastManager in this process close the screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(mCloseSettingsActivityReceiver, new IntentFilter("versabadge.close.settings.activity"));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCloseSettingsActivityReceiver);
    }
}
