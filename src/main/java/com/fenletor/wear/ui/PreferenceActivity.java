package com.fenletor.wear.ui;

import android.os.Bundle;

import com.fenletor.wear.R;

/**
 * The settings screen, opened by PasswordActivity after the right code.
 */
public class PreferenceActivity extends android.preference.PreferenceActivity {
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
