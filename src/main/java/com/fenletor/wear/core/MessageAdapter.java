/*
 * Binds the process-wide NotificationList to a list view, colours each row by whether this device
 * owns it, and keeps two counter views in step: the total, and the number of rows not owned. A tap
 * or a removal sends a JSON request to the broker's updateMessageRequest topic unless the
 * demo-mode preference is on. A removal also drops the row locally and refreshes the list. The
 * adapter keeps no copy of the list, and only updateResults notifies the list view of changes.
 */
package com.fenletor.wear.core;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenletor.mqtt.MQTTManager;
import com.fenletor.wear.R;
import com.fenletor.wear.model.Notification;
import com.fenletor.wear.model.NotificationList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are the shared NotificationList. A tap claims a row for this device; only own rows can be
 * swiped away. Both publish to the broker unless demo mode is on.
 */
public class MessageAdapter extends BaseAdapter {
    private final Context context;
    private final TextView numOfNotifications;
    private final TextView numOfNew;
    private final LayoutInflater inflater;
    private final Resources resources;

    public MessageAdapter(Context context, TextView numOfNotifications, TextView numOfNew,
                          LayoutInflater inflater, Resources resources) {
        this.context = context;
        this.numOfNotifications = numOfNotifications;
        this.numOfNew = numOfNew;
        this.inflater = inflater;
        this.resources = resources;
        updateResults();
    }

    @Override
    public int getCount() {
        // Reads the shared list on every call, so the count always reflects its current contents.
        return NotificationList.getNotificationList().size();
    }

    @Override
    public Notification getItem(int position) {
        return NotificationList.getNotificationList().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id changes whenever an earlier row is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is reused; the background and all three texts and their colours
        // are set below, so nothing from its previous row remains.
        View row = convertView != null ? convertView : inflater.inflate(R.layout.message_row, parent, false);
        Notification notification = getItem(position);
        int textColor = resources.getColor(notification.isOwn() ? R.color.row_own_text : R.color.row_new_text);
        row.setBackgroundColor(resources.getColor(notification.isOwn() ? R.color.row_own : R.color.row_new));
        setText(row, R.id.rowTable, notification.getName(), textColor);
        setText(row, R.id.rowContent, notification.getContent(), textColor);
        setText(row, R.id.rowTime, notification.getTime(), textColor);
        return row;
    }

    private static void setText(View row, int id, String text, int color) {
        TextView textView = row.findViewById(id);
        textView.setText(text);
        textView.setTextColor(color);
    }

    public void updateResults() {
        // "New" means any row this device does not own: 5 rows with 2 own ones show 5 and 3.
        int newCount = 0;
        for (Notification notification : NotificationList.getNotificationList()) {
            if (!notification.isOwn()) newCount++;
        }
        numOfNotifications.setText(String.valueOf(getCount()));
        numOfNew.setText(String.valueOf(newCount));
        // Asks the list view to redraw its rows after the counters are updated.
        notifyDataSetChanged();
    }

    public void click(int position) {
        // A tap publishes a pushNotification request with isDelete false and does not change the
        // local list.
        publishUpdate("pushNotification", getItem(position).getId(), false);
    }

    public boolean canDismiss(int position) {
        // A position out of range returns false instead of throwing.
        return position >= 0 && position < getCount() && getItem(position).isOwn();
    }

    public void remove(int position) {
        Notification notification = getItem(position);
        // The delete request is published before the row is removed locally. In demo mode nothing
        // is published, but the row is still removed.
        publishUpdate("deleteNotification", notification.getId(), true);
        NotificationList.removeNotification(notification);
        updateResults();
    }

    private void publishUpdate(String action, String id, boolean isDelete) {
        boolean demoMode = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_demoMode), false);
        if (demoMode) return;
        try {
            JSONObject json = new JSONObject();
            json.put("action", action);
            json.put("id", id);
            // The device's Android id from MQTTManager is sent as the staff field.
            json.put("staff", MQTTManager.getShared().getAndroidId());
            json.put("isDelete", isDelete);
            MQTTManager.getShared().publishMessageToBroker(MQTTManager.getTopicPrefix() + "updateMessageRequest/", json.toString());
        } catch (JSONException e) {
            // A JSONException is rethrown unchecked, so callers do not have to declare or handle
            // it.
            throw new IllegalStateException(e);
        }
    }
}
