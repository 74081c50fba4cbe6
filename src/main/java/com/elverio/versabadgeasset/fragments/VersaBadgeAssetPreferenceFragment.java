package com.elverio.versabadgeasset.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.elverio.versabadgeasset.R;
import com.elverio.versabadgeasset.VersaBadgeAssetApplication;

import java.util.Map;

/**
 * This Fragment shows the app's preferences
 */
public class VersaBadgeAssetPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Whether the list padding and dividers have already been removed
     */
    public boolean mPreferencesDividersRemoved;

    /**
     * This method is overridden from the PreferenceFragment class
     * @param savedInstanceState An object available from where the activity is being created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Preferences must be inflated before findPreference runs, or the lookup returns null.
        // Summaries are filled once here, so they show before any change fires the listener, which
        // rebuilds every summary, not just the changed key.
        super.onCreate(savedInstanceState);

        // Add preferences from XML
        addPreferencesFromResource(R.xml.material_design_preferences);

        // Initialize mPreferencesDividersRemoved as false
        mPreferencesDividersRemoved = false;

        // Store Receiver ID preference in a variable
        EditTextPreference edit_Pref = (EditTextPreference) getPreferenceScreen().findPreference("receiver_id");

        // Listen to the edit text preference changes
        edit_Pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            // Returning false rejects the edit, so the stored Receiver ID keeps its previous value
            // and no change callback fires for it.
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Make sure the user does not leave the field empty
                if (newValue.toString().trim().isEmpty()) {
                    // A value made only of spaces is refused too.
                    Toast.makeText(getActivity(), "An empty Receiver ID is not valid", Toast.LENGTH_SHORT).show();
                    Log.d("VersaBadgeAsset", "User attempted to enter empty Receiver ID in preferences");
                    return false;
                } else {
                    return true;
                }
            }
        });

        // Get shared preferences from the preference screen
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();

        // Registers a callback to be invoked when a change happens to a preference
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // Update preference summaries
        updatePreferenceSummaries();
    }

    /**
     * This method is overridden from the PreferenceFragment class
     */
    @Override
    public void onResume() {
        // Registering again here restores the listener that onPause removed. The same listener
        // object is held only once, so repeating the call after onCreate adds no second callback.
        super.onResume();

        // Get shared preferences from the preference screen
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();

        // Registers a callback to be invoked when a change happens to a preference
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // If the mPreferencesDividersRemoved boolean value is false, remove the padding and dividers
        if(!mPreferencesDividersRemoved) {
            // getView() can be null here; if so, the flag stays false and the next onResume tries
            // again.
            View rootView = getView();
            if(rootView != null) {
                // android.R.id.list is the ListView that PreferenceFragment inflates to hold the
                // preference rows.
                ListView listView = (ListView) rootView.findViewById(android.R.id.list);
                listView.setPadding(0,0,0,0);
                listView.setDivider(null);
                // Set only after the change is applied, so the padding and dividers are removed
                // once per fragment instance.
                mPreferencesDividersRemoved = true;
            }
        }
    }

    /**
     * This method is overridden from the PreferenceFragment class
     */
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume, so summaries are not rebuilt while the screen is hidden.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * This method is overridden from the PreferenceFragment class
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing a listener that onPause already removed has no effect.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * This method updates the preference summaries
     */
    private void updatePreferenceSummaries() {

        // Get a map of the default shared preferences
        Map<String, ?> preferenceMap = PreferenceManager.getDefaultSharedPreferences(getActivity()).getAll();

        // Loop through each of the preference items in the preferences map
        for (Map.Entry<String, ?> entry : preferenceMap.entrySet()) {

            // Mark the preferences as changed by the user
            VersaBadgeAssetApplication.didUserChangePreferences = true;

            // Depending on the preference key,
            switch (entry.getKey()) {

                // Entries come from the default SharedPreferences, so a key gets a summary only
                // once it has a stored value, and unlisted keys are skipped. Each listed key must
                // be on the screen with the widget type its case casts to, or the cast or the
                // setSummary call throws.
                case "active_database":
                case "message_type":
                case "beacon_type":
                case "signal_strength_filter":

                    // Assign the preference KEY to a ListPreference object, listTypePreference
                    ListPreference listTypePreference = (ListPreference) findPreference(entry.getKey());

                    // Set the ListPreference's summary to the preference's VALUE
                    listTypePreference.setSummary(entry.getValue().toString());
                    break;
                // toString then parseBoolean gives true only for "true", ignoring case; any other
                // stored value shows "Inactive".
                case "asset_detection_toggle":
                case "throttle_setting":
                case "heartbeat_toggle":
                case "uuid_filtering_active":
                case "foreground_persistence_toggle":
                case "wifi_persistence_toggle":
                case "bluetooth_persistence_toggle":
                case "delayed_data_sync_toggle":
                case "use_ssl_toggle":
                case "uuid_sos_detection_active":

                    // Assign the preference KEY to a CheckBoxPreference object, toggleBooleanPreference
                    CheckBoxPreference toggleBooleanPreference = (CheckBoxPreference) findPreference(entry.getKey());

                    // Set the CheckBoxPreference's summary to the preference's VALUE
                    toggleBooleanPreference.setSummary(Boolean.parseBoolean(entry.getValue().toString()) ? "Active" : "Inactive");
                    break;
                // Parsed as float, so the summary keeps a decimal: 1 shows "1.0 second", 5 shows
                // "5.0 seconds". A non-numeric value throws NumberFormatException.
                case "asset_detection_delay":
                case "throttle_delay":

                    // Assign the preference KEY to a ListPreference object, delaySecondsPreference
                    ListPreference delaySecondsPreference = (ListPreference) findPreference(entry.getKey());

                    // Determine the preference value
                    float delaySecondsPreferenceValue = Float.parseFloat(entry.getValue().toString());

                    // Set the ListPreference's summary to the preference's VALUE
                    delaySecondsPreference.setSummary(delaySecondsPreferenceValue + (delaySecondsPreferenceValue == 1 ? " second" : " seconds"));
                    break;
                // This value is in milliseconds, unlike the persistence delays below, which are in
                // seconds.
                case "heartbeat_delay":

                    // Assign the preference KEY to a ListPreference object, delayMinutesPreference
                    ListPreference delayMinutesPreference = (ListPreference) findPreference(entry.getKey());

                    // Determine the preference value (in milliseconds)
                    int delayMinutesPreferenceValue = Integer.parseInt(entry.getValue().toString());

                    // If the delay value is at least one minute
                    if(delayMinutesPreferenceValue >= 60000) {
                        // Integer division drops the remainder: 60000 shows "1 minute", 150000
                        // shows "2 minutes".
                        delayMinutesPreference.setSummary((delayMinutesPreferenceValue / 60000) + (delayMinutesPreferenceValue == 60000 ? " minute" : " minutes"));
                    } else {
                        // Milliseconds are truncated to whole seconds: 30000 shows "30 seconds",
                        // and 500 shows "0 seconds".
                        delayMinutesPreference.setSummary((delayMinutesPreferenceValue/1000) + " seconds");
                    }
                    break;
                // These delays are stored in seconds: 60 shows "1 minute", 300 shows "5 minutes",
                // 45 shows "45 seconds".
                case "foreground_persistence_delay":
                case "wifi_persistence_delay":
                case "bluetooth_persistence_delay":

                    ListPreference alternateDelayMinutesPreference = (ListPreference) findPreference(entry.getKey());
                    int alternateDelayMinutesPreferenceValue = Integer.parseInt(entry.getValue().toString());
                    if(alternateDelayMinutesPreferenceValue >= 60) {
                        alternateDelayMinutesPreference.setSummary((alternateDelayMinutesPreferenceValue/60) + (alternateDelayMinutesPreferenceValue == 60 ? " minute" : " minutes"));
                    } else {
                        alternateDelayMinutesPreference.setSummary(alternateDelayMinutesPreferenceValue + " seconds");
                    }
                    break;
                // The stored value is a whole number of hours: 1 shows "1 hour", 6 shows "6
                // hours".
                case "delayed_data_sync_delay":
                    ListPreference delayHoursPreference = (ListPreference) findPreference(entry.getKey());
                    int delayHoursPreferenceValue = Integer.parseInt(entry.getValue().toString());
                    delayHoursPreference.setSummary(delayHoursPreferenceValue + (delayHoursPreferenceValue == 1 ? " hour" : " hours"));
                    break;
                // Text values are shown as stored. A null value skips setSummary, so the earlier
                // summary text remains.
                case "manual_asset_server_entry":
                case "manual_admin_server_entry":
                case "receiver_id":
                case "valid_uuid_1":
                case "valid_uuid_2":
                case "valid_uuid_3":
                case "uuid_sos_detection_value":

                    // Assign the preference KEY to an EditTextPreference object, editTextTypePreference
                    EditTextPreference editTextTypePreference = (EditTextPreference) findPreference(entry.getKey());

                    // If the EditTextPreference's VALUE is NOT null
                    if (entry.getValue() != null) {

                        // Set the summary of the EditTextPreference to be its VALUE
                        editTextTypePreference.setSummary(entry.getValue().toString());
                    }
                    break;
                // Kept apart from the other toggles because its summary wording differs from
                // "Active"/"Inactive".
                case "launch_beacon_service_on_device_boot":

                    CheckBoxPreference launchBeaconServiceOnDeviceBoot = (CheckBoxPreference) findPreference(entry.getKey());

                    // Set the CheckBoxPreference's summary to the preference's VALUE
                    launchBeaconServiceOnDeviceBoot.setSummary(Boolean.parseBoolean(entry.getValue().toString()) ? "Start App on Boot" : "Don't Start App on Boot");

                    break;

            }

        }

    }

    /**
     * This method is implemented from the SharedPreferences.OnSharedPreferenceChangeListener interface
     * @param sharedPreferences The SharedPreferences that received the change
     * @param key The key of the preference that was changed
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Call the method that updates the preference items
        updatePreferenceSummaries();

    }

}
