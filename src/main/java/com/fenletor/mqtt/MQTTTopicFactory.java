/*
 * Stores the list of MQTT topic names in the app's default SharedPreferences and offers set,
 * append, remove and read operations on it. One instance serves the whole process, and each
 * getInstance call rebinds it to the preferences of the context it is given. On Honeycomb and
 * later the list is one string set under mqttTopics; earlier versions keep a count under
 * mqttTopics_size and each name under mqttTopics_0, mqttTopics_1 and so on. Because the list
 * passes through a HashSet, order is not kept and, on newer versions, duplicates collapse.
 */
package com.fenletor.mqtt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenletor.utils.Utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MQTTTopicFactory {
    private static final String TAG = MQTTTopicFactory.class.getSimpleName();

    private static volatile MQTTTopicFactory instance = null;
    private SharedPreferences prefs;

    public static final String PREF_MQTT_TOPICS = "mqttTopics";

    /**
     * Double-checked locking on a volatile field creates the single instance; prefs is reassigned
     * on every call.
     */
    public static MQTTTopicFactory getInstance(Context context) {
        if (instance == null) {
            synchronized (MQTTTopicFactory.class) {
                if (instance == null) {
                    instance = new MQTTTopicFactory();
                }
            }
        }
        instance.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return instance;
    }

    private void saveTopic(String[] topic) {
        putStringSet(PREF_MQTT_TOPICS, topic);
        Log.d(TAG, "TOPIC subscribed");
        for (String T : topic) {
            Log.d(TAG, T);
        }
    }

	public void appendTopic(String[] topic) {
        for (String T : topic) {
            Log.d(TAG, "append " + T);
        }
        String[] curTopic = getTopic();
        // The new topics are appended to the stored ones and passed through Utils.unique before
        // saving.
        curTopic = Utils.unique(Utils.concat(curTopic, topic));
        saveTopic(curTopic);
    }

	public void removeTopic(String[] topic) {
        for (String T : topic) {
            Log.d(TAG, "remove " + T);
        }
        String[] curTopic = getTopic();
        curTopic = Utils.removeAllMatch(curTopic, topic);
        saveTopic(curTopic);
    }

	/**
	 * Order follows the set's iteration order, not insertion order; an empty store gives an empty
	 * array.
	 */
	public String[] getTopic() {
        Set<String> topicSet = getStringSet(PREF_MQTT_TOPICS);
        return topicSet.toArray(new String[topicSet.size()]);
    }

	public void setTopic(String[] topic) {
        for (String T : topic) {
            Log.d(TAG, "set " + T);
        }
		saveTopic(topic);
	}

    /**
     * On newer versions the set comes straight from preferences, which must not be modified.
     */
    public Set<String> getStringSet(String key) {
        Set<String> topicSet = new HashSet<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            topicSet = prefs.getStringSet(key, new HashSet<String>());
        } else {
            final int size = prefs.getInt(key + "_size", 0);
            for (int i=0; i< size; i++) {
                topicSet.add(prefs.getString(key + "_" + i, ""));
            }
        }
        return topicSet;
    }

    public void putStringSet(String key, String[] value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Set<String> stringSet = new HashSet<String>(Arrays.asList(value));
            prefs.edit().putStringSet(key, stringSet).commit();
        } else {
            // Old entries are removed first so that a shorter list leaves none behind: with five
            // stored and three new, keys _0 to _4 are removed before size 3 and keys _0 to _2 are
            // written.
            int size = prefs.getInt(key + "_size", 0);
            for (int i=0; i< size; i++) {
                prefs.edit().remove(key + "_" + i).commit();
            }
            prefs.edit().putInt(key + "_size", value.length).commit();
            for (int i=0; i< value.length; i++) {
                prefs.edit().putString(key + "_" + i, value[i]).commit();
            }
        }
    }
}
