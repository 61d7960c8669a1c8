/*
 * Keeps a static list of notifications together with a map from each id to its isOwn flag, and
 * every mutator updates both. Each add re-sorts the list by time, oldest first. hasNew reports
 * whether any entry is not yet marked own, and markNotificationIsOwn sets that flag on the entry
 * and in the map.
 */
package com.fenletor.wear.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class NotificationList
{
    private static ArrayList<Notification> notificationList = null;
    private static HashMap<String, Boolean> notificationMap = new HashMap<>();

    public static ArrayList<Notification> getNotificationList() {
        if(null == NotificationList.notificationList) {
            NotificationList.notificationList = new ArrayList<>();
        }
        return NotificationList.notificationList;
    }
    public static HashMap<String, Boolean> getNotificationMap() {
        return NotificationList.notificationMap;
    }
    public static void setNotificationList(ArrayList<Notification> notificationList) {
        NotificationList.getNotificationList();
        NotificationList.notificationList.clear();
        // The clear runs on the current list object, so passing in the list returned by
        // getNotificationList empties it before it is adopted. The caller's list is kept by
        // reference, and the map is then rebuilt from it.
        NotificationList.notificationList = notificationList;
        NotificationList.notificationMap.clear();
        // Duplicate ids leave one map entry, holding the flag of the last notification with that
        // id.
        for (Notification notification : NotificationList.notificationList)
        {
            NotificationList.notificationMap.put(notification.getId(), notification.isOwn());
        }
    }
    public static void addNotification(Notification notification) {
        NotificationList.getNotificationList();
        NotificationList.notificationList.add(notification);
        // Re-sorting after each add keeps the list ordered by getTime even when notifications
        // arrive out of order.
        NotificationList.sortNotification();
        NotificationList.notificationMap.put(notification.getId(), notification.isOwn());
    }
    public static void removeNotification(String id) {
        NotificationList.getNotificationList();
        for (Notification notification : NotificationList.notificationList)
        {
            // matches treats id as a regular expression that must cover the whole stored id, so an
            // id containing characters such as a dot can match other ids.
            if(notification.getId().matches(id)) {
                NotificationList.notificationList.remove(notification);
                NotificationList.notificationMap.remove(notification.getId());
                // Leaving right after the removal stops the for-each before it touches the
                // modified list, which would throw ConcurrentModificationException. Only the first
                // match is removed.
                break;
            }
        }
    }
    public static void removeNotification(Notification notification) {
        NotificationList.getNotificationList();
        NotificationList.notificationList.remove(notification);
        NotificationList.notificationMap.remove(notification.getId());
    }
    public static void sortNotification() {
        // sort by time, oldest first
        Collections.sort(NotificationList.notificationList, new Comparator<Notification>() {
            @Override
            public int compare(Notification o1, Notification o2) {
                return o1.getTime().compareTo(o2.getTime());
            }
        });
    }
    public static boolean hasNew()
    {
        NotificationList.getNotificationList();
        for (Notification notification : NotificationList.notificationList)
        {
            // Any single notification not marked own makes the result true; an empty list gives
            // false.
            if(!notification.isOwn()) {
                return true;
            }
        }
        return false;
    }
    public static void markNotificationIsOwn(String id) {
        NotificationList.getNotificationList();
        for (Notification notification : NotificationList.notificationList)
        {
            if(notification.getId().matches(id)) {
                notification.setOwn(true);
                NotificationList.notificationMap.put(notification.getId(), true);
                break;
            }
        }
    }
}
