/*
 * Shows a popup option menu as soon as it is constructed, inflating menu_option into an inner
 * PopupMenu anchored to the given view. The clear option publishes an empty JSON object to the
 * broker topic for removing all notifications, unless demo mode is on. The config option opens the
 * preference dialog, and the update option deletes the stored configuration files and restarts
 * through SplashScreen. The context passed in must be an Activity, because the update option casts
 * it to finish the hosting screen.
 */
package com.fenletor.wear.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.fenletor.mqtt.MQTTManager;
import com.fenletor.wear.R;
import com.fenletor.wear.core.CommonUtils;
import com.fenletor.wear.core.ConfigManager;

import org.json.JSONObject;

public class OptionMenu extends PopupMenu {

    private static final String TAG = "OptionMenu";
    PopupMenu popupMenu;
    Context context;

    public OptionMenu(final Context context, View v) {
        super(context, v);
        this.context = context;
        popupMenu = new PopupMenu(context, v);
        MenuInflater inflater = popupMenu.getMenuInflater();
        Menu menu = popupMenu.getMenu();
        inflater.inflate(R.menu.menu_option, menu);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.option_clear:
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                        boolean demoMode = sharedPref.getBoolean(context.getString(R.string.pref_demoMode), false);
                        // In demo mode nothing is published and the list is left unchanged, though
                        // the click still counts as handled.
                        if(!demoMode)
                        {
                        MQTTManager.getShared().
                                publishMessageToBroker(MQTTManager.getTopicPrefix() + "removeAllNotificationsRequest/", new JSONObject().toString());

                        }
                        return true;

                    case R.id.option_config:
                        CommonUtils.openPreferenceDialog(context);
                        return true;

                    case R.id.option_update:
                        // After the files are removed, the hosting activity is finished and
                        // SplashScreen started with CLEAR_TOP, so the app comes back up from its
                        // start screen.
                        ConfigManager.removeFiles();
                        //restart the app
                        Intent i = new Intent(context, SplashScreen.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        ((Activity)context).finish();
                        context.startActivity(i);
                        return true;

                    default:
                        // Unknown item IDs are reported as not handled.
                        return false;
                }

            }
        });


        popupMenu.show();
    }
}
