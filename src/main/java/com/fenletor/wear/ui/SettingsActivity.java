package com.fenletor.wear.ui;

import android.app.Activity;
import android.os.Bundle;

import com.fenletor.wear.core.CommonUtils;

/**
 * A watch's way into the settings: the password keypad, then the settings screen.
 */
public class SettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.openPreferenceDialog(this);
        finish();
    }
}
