package com.android.swifota;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

/**
 * Settings screen opened from Fota's menu, built from R.xml.prefs. The "pdp_settings" category is
 * removed after loading, so it never appears.
 */
public class FotaPerf extends PreferenceActivity {
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);
        PreferenceCategory prefCat = (PreferenceCategory) findPreference("pdp_settings");

        PreferenceScreen screen = getPreferenceScreen();
        
        /* Remove the PDP settings category from the screen. */
        screen.removePreference(prefCat);
    }
}
