package com.fenletor.wear.core;

import android.content.Context;
import android.content.Intent;

import com.fenletor.wear.ui.PasswordActivity;

public class CommonUtils {
    /** The settings open behind the password keypad. */
    public static void openPreferenceDialog(Context context) {
        context.startActivity(new Intent(context, PasswordActivity.class));
    }
}
