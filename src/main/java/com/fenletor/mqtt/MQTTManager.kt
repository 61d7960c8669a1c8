/*
 * Connects the device to an MQTT broker through PaperCupPhoneAdapter and turns the messages it
 * receives into calls on a bound MainScreen. startService reads the broker URL from shared
 * preferences and subscribes to a fixed set of topics, using the device's ANDROID_ID as the client
 * id. Incoming messages arrive as EventBus events on the main thread in onMessageEvent. Each one
 * either updates the shared connectedToBroker flag, triggers a reboot, or carries a list of
 * pending messages that is compared against NotificationList's map to add, re-mark or remove
 * notifications. The screen is held only weakly, so doBind must be called before messages can
 * reach the UI, and every screen call is skipped while none is bound.
 */
package com.fenletor.mqtt

import android.provider.Settings
import com.kevincheng.papercupphone.PaperCupPhone
import com.kevincheng.papercupphone.PaperCupPhoneAdapter
import com.orhanobut.logger.Logger
import com.fenletor.utils.Utils
import com.fenletor.wear.core.ConfigManager
import com.fenletor.wear.core.GoWearApplication
import com.fenletor.wear.model.NotificationList
import com.fenletor.wear.ui.MainScreen
import java.lang.ref.WeakReference
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Use the shared instance: each construction registers another subscriber with EventBus, so a
 * second instance would handle every message again.
 */
class MQTTManager {
    /**
     * Weak so the manager does not keep the screen alive. While it is null or cleared, every
     * screen call below does nothing.
     */
    private var bindingMainScreenWeakReference: WeakReference<MainScreen>? = null
    /**
     * The upper-cased device id is used as the MQTT client id and in this device's own topic. It
     * is also compared with each message's staff id to decide ownership.
     */
    var androidId: String

    init {
        // Registration comes first so onMessageEvent can receive events as soon as the instance
        // exists.
        EventBus.getDefault().register(this)
        androidId = Settings.Secure.getString(
            GoWearApplication.appContext.contentResolver,
            Settings.Secure.ANDROID_ID
        ).toUpperCase(Locale.getDefault())

        // Caps the id at 22 characters. The same truncated value serves as the client id, the
        // topic and the ownership checks, so they stay consistent.
        if (this.androidId.length > 22) {
            this.androidId = this.androidId.substring(0, 22)
        }
    }


    fun startService() {
        // Falls back to ConfigManager's default URL when no broker URL has been saved.
        val brokerURL = GoWearApplication.appContext
            .getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE)
            .getString(ConfigManager.PREF_MQTT_BROKER_URL, ConfigManager.DEF_MQTT_BROKER_URL)

        // Only the global topic and the update-response topic are matched by name later; the
        // broadcast response topic and the device's own topic are handled as message lists.
        var topics = arrayOf(
            topicPrefix + "updateMessageResponse/",
            topicPrefix + "broadcastMessageResponse/",
            topicPrefix + androidId + "/",
            MQTTIncomingTopic.All.value
        )
        // One QoS entry per topic, all set to defQOS. The two arrays must stay the same length.
        var qos = IntArray(topics.size)
        for (i in qos.indices) {
            qos[i] = defQOS
        }

        // cleanSession true asks the broker to drop any earlier session for this client id.
        PaperCupPhoneAdapter.connect(
            context = GoWearApplication.appContext,
            serverUri = brokerURL,
            clientId = androidId,
            subscribeTopics = topics,
            subscribeQos = qos,
            cleanSession = true,
            connectionSuccessNotify = true,
            versionValidationKeepAliveInterval = 5,
            connectionValidationKeepAliveInterval = 5
        )

    }

    fun endService() {
        PaperCupPhoneAdapter.disconnect(GoWearApplication.appContext)
    }

    /**
     * A later call replaces the previously bound screen.
     */
    fun doBind(activity: MainScreen) {
        bindingMainScreenWeakReference = WeakReference(activity)

    }

    fun doUnbind() {
        bindingMainScreenWeakReference = null
    }

    fun subscribeTopic(topic: String, qos: Int) {
        PaperCupPhoneAdapter.subscribeTopic(
            topic = topic,
            qos = qos
        )
    }

    /**
     * Each topic is subscribed with the QoS at the same index.
     */
    fun subscribeTopic(topic: Array<String>, qos: IntArray) {
        PaperCupPhoneAdapter.subscribeTopics(
            topics = topic,
            qosArray = qos
        )
    }

    fun unsubscribeTopic(topic: String) {
        PaperCupPhoneAdapter.unsubscribeTopic(
            topic = topic
        )
    }

    fun unsubscribeTopic(topic: Array<String>) {
        PaperCupPhoneAdapter.unsubscribeTopics(
            topics = topic
        )
    }


    /**
     * Always sends with defQOS and without the retained flag.
     */
    fun publishMessageToBroker(topic: String, message: String) {
        PaperCupPhoneAdapter.publishMessage(
            topic = topic,
            payload = message,
            qos = defQOS,
            retained = false
        )
    }

    /**
     * Returns nothing. It posts the library's request event, and any answer arrives as an event
     * rather than as a return value.
     */
    fun getConnectionStatus() {
        EventBus.getDefault().post(PaperCupPhone.Event.GetConnectionStatus)
    }


    /**
     * Runs for every incoming event, connection status reports included, before the payload is
     * parsed.
     */
    private fun wakeUpScreen(){
        bindingMainScreenWeakReference?.get()?.let {
            it.wakeDevice()
        }
    }

    /**
     * EventBus delivers on the main thread, so the screen methods below run on the UI thread. A
     * JSONException from any missing field aborts the rest of the message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: PaperCupPhone.Event.IncomingMessage) {

        Logger.d("${event.topic}: ${event.jsonObject}")
        wakeUpScreen()

        try {

            // Topics are matched exactly.
            when (event.topic) {
                MQTTIncomingTopic.All.value -> {
                    // On the global topic only the reboot action does anything; any other action
                    // is ignored.
                    when (event.jsonObject.getString("action")) {
                        MQTTIncomingAction.Reboot.value -> {
                            Utils.rebootDevice(GoWearApplication.appContext)
                        }
                    }

                }
                MQTTIncomingTopic.UpdateMessageResponse.value -> {
                    // case "topicPrefix/updateMessageResponse/"
                }
                // Events without a topic are only inspected for the connection status action.
                null -> {

                    when (event.jsonObject.getString("action")) {
                        MQTTIncomingAction.UpdateMQTTStatus.value -> {
                            // Stored in the companion so every caller shares it, then announced as
                            // an Event.ConnectionStatus.
                            connectedToBroker = event.jsonObject.getBoolean("status")
                            EventBus.getDefault().post(
                                Event.ConnectionStatus(
                                    connectedToBroker
                                )
                            )
                            // After each report of a connection, an empty JSON object "{}" is
                            // published to the broadcast request topic. Nothing is sent when the
                            // status is false.
                            if (connectedToBroker) {
                                publishMessageToBroker(
                                    topicPrefix + "broadcastMessageRequest/",
                                    JSONObject().toString()
                                )
                            }
                        }

                    }

                }
                else -> {

                    // Works on a snapshot of the known ids, each mapped to whether it was the
                    // device's own. New messages are never added to it, so the removal pass below
                    // sees only ids known before this payload.
                    val notificationMapClone =
                        NotificationList.getNotificationMap().clone() as HashMap<String, Boolean>
                    val json = event.jsonObject
                    // Collects every id in this payload that belongs to this device or to nobody.
                    val ownMemberCodeMapper = HashMap<String, String>()

                    //Handle Missed Messages
                    val ja: JSONArray = json.getJSONArray("msg")
                    // A missing "msg" array throws, so nothing changes for that payload.
                    for (i in 0 until ja.length()) {
                        val o: JSONObject = ja.getJSONObject(i)
                        val messageID: String = o.getString("id")
                        // A watchId field wins over staff, and a watchId whose text is "null"
                        // becomes empty, meaning unassigned. Without a watchId, the staff field is
                        // required.
                        val staffId = (if (o.has("watchId")) (o.optString("watchId", "") ?: "")
                            .takeIf { it != "null"  } else (o.getString("staff"))) ?: ""

                        // Messages assigned to another device are skipped here. If their ids were
                        // already known, the pass below removes them.
                        if (staffId.isEmpty() || staffId == this.androidId) {
                            ownMemberCodeMapper[messageID] = staffId
                            val isExists = notificationMapClone.containsKey(messageID)
                            if (isExists) {
                                val oldIsOwn = notificationMapClone[messageID]!!
                                // Example: a known message stored as not own (false) now arrives
                                // with this device's id. Since true != false, the screen is told
                                // to re-mark it; an unchanged owner causes no call.
                                if (oldIsOwn != (staffId == this.androidId)) {
                                    bindingMainScreenWeakReference?.get()?.markNotificationIsOwn(
                                        messageID
                                    )
                                }
                            } else {
                                val noStaff = staffId.isEmpty()
                                val action: String = o.getString("action")
                                val tableNo: String = o.getString("tableno")
                                var dateString = o.getString("date")
                                // Take the time-of-day part after "T" and shift its hour and minute into the local time zone
                                var hourIndexS = dateString.indexOf("T") + 1
                                var hourIndexE = dateString.indexOf("T") + 9
                                val onlyTimeString = dateString.substring(hourIndexS, hourIndexE)
                                // Uses the default zone's offset at the current moment, in
                                // minutes, with daylight saving included.
                                val offsetInMinute =
                                    (TimeZone.getDefault().getOffset(Date().time) / 1000 / 60)
                                var minuteValue = onlyTimeString.substring(0, 2).toInt() * 60 + onlyTimeString.substring(3, 5).toInt()
                                // The double modulo keeps negative sums in range. For example, 10
                                // minutes with an offset of -300 gives -290; -290 % 1440 = -290,
                                // and adding 1440 gives 1150, which is "19:10".
                                minuteValue = ((minuteValue + offsetInMinute) % 1440 + 1440) % 1440
                                // Only hour and minute are shifted; the ":ss" part of the original
                                // string is appended unchanged.
                                val textTime = String.format(Locale.ROOT, "%02d:%02d", minuteValue / 60, minuteValue % 60) +
                                    onlyTimeString.substring(5)

                                // After the filter above, exactly one of isOwn and noStaff is
                                // true, unless the device id itself is empty.
                                val isOwn = staffId == this.androidId

                                // Each action maps to one screen method. An unknown action shows
                                // nothing, but its id stays in ownMemberCodeMapper, so it is not
                                // treated as removed.
                                if (action == MQTTIncomingAction.CallService.value) {
                                    bindingMainScreenWeakReference?.get()?.callService(
                                        messageID,
                                        tableNo,
                                        textTime,
                                        isOwn,
                                        noStaff
                                    )
                                } else if (action == MQTTIncomingAction.Checkout.value) {
                                    bindingMainScreenWeakReference?.get()?.checkout(
                                        messageID,
                                        tableNo,
                                        textTime,
                                        isOwn,
                                        noStaff
                                    )
                                } else if (action == MQTTIncomingAction.RefillTea.value || action == MQTTIncomingAction.Tea.value) {
                                    // The refillTea and tea actions are shown the same way.
                                    bindingMainScreenWeakReference?.get()?.refillTea(
                                        messageID,
                                        tableNo,
                                        textTime,
                                        isOwn,
                                        noStaff
                                    )
                                } else if (action == MQTTIncomingAction.AddDish.value) {
                                    val itemCode: String = o.getString("itemCode")
                                    // The dish count defaults to "1" when absent, while itemCode
                                    // is required.
                                    val dish = o.optString("dish","1")
                                    bindingMainScreenWeakReference?.get()?.addDish(
                                        messageID,
                                        tableNo,
                                        itemCode,
                                        dish,
                                        textTime,
                                        isOwn,
                                        noStaff
                                    )
                                } else if (action == MQTTIncomingAction.AddSoup.value) {
                                    val itemCode: String = o.getString("itemCode")
                                    bindingMainScreenWeakReference?.get()?.addSoup(
                                        messageID,
                                        tableNo,
                                        itemCode,
                                        textTime,
                                        isOwn,
                                        noStaff
                                    )
                                } else if (action == MQTTIncomingAction.LowBattery.value) {
                                    bindingMainScreenWeakReference?.get()?.lowBattery(
                                        messageID,
                                        tableNo,
                                        textTime,
                                        isOwn,
                                        noStaff
                                    )
                                } else if (action == MQTTIncomingAction.Error.value) {
                                    // The message defaults to "Error" when errorMsg is absent.
                                    val errorMessage: String = o.optString("errorMsg", "Error")
                                    bindingMainScreenWeakReference?.get()?.errorMessage(
                                        messageID,
                                        tableNo,
                                        errorMessage,
                                        textTime,
                                        isOwn,
                                        noStaff
                                    )
                                } else if (action == MQTTIncomingAction.ShowFlag.value) {
                                    // Flags reuse the error display and are told apart by the
                                    // "FLAG:" prefix.
                                    val errorMessage =
                                        "FLAG:" + o.getString("flag")
                                    bindingMainScreenWeakReference?.get()?.errorMessage(
                                        messageID,
                                        tableNo,
                                        errorMessage,
                                        textTime,
                                        isOwn,
                                        noStaff
                                    )
                                } else if (action == MQTTIncomingAction.AddMessage.value) {
                                    val message: String = o.getString("message")
                                    bindingMainScreenWeakReference?.get()?.addMessage(
                                        messageID,
                                        tableNo,
                                        message,
                                        textTime,
                                        isOwn,
                                        noStaff
                                    )
                                }
                            }
                        }
                    }
                    //End Handle Missed Messages


                    //Handle Removed Messages
                    for (notificationEntry in notificationMapClone.entries) {
                        val messageID = notificationEntry.key
                        // Any id known before this payload that did not come back as own or
                        // unassigned is passed to pushNotification.
                        if (!ownMemberCodeMapper.containsKey(messageID)) {
                            bindingMainScreenWeakReference?.get()?.pushNotification(messageID)
                        }
                    }
                    //End Handle Removed Messages


                }
            }
        } catch (e: JSONException) {
            // Only JSON errors are caught here; they are logged and the remaining steps for this
            // message are skipped.
            Logger.e(e, "Incoming invalid JSON: ${event.jsonObject}")
        }
        Logger.d("Finish Processing")
    }

    companion object {
        /**
         * 0 is MQTT's at-most-once level, used for every subscription and publish in this class.
         */
        const val defQOS = 0
        @JvmStatic
        val topicPrefix = "wo/dice/"

        @JvmStatic
        val shared: MQTTManager by lazy {
            MQTTManager()
        }

        @JvmStatic
        var connectedToBroker: Boolean = false

    }

    /**
     * Only these two topics are compared by name; every other topic falls into the message-list
     * branch.
     */
    enum class MQTTIncomingTopic(val value: String) {
        All("wo/gm/all"),
        UpdateMessageResponse(topicPrefix + "updateMessageResponse/")

    }

    enum class MQTTIncomingAction(val value: String) {
        Reboot("reboot"),
        CallService("callService"),
        Checkout("checkout"),
        RefillTea("refillTea"),
        Tea("tea"),
        AddDish("addDish"),
        AddSoup("addSoup"),
        LowBattery("lowBattery"),
        Error("error"),
        ShowFlag("showFlag"),
        AddMessage("addMessage"),
        /**
         * The constant name differs from its wire value: the action string checked is
         * "connectionStatus".
         */
        UpdateMQTTStatus("connectionStatus")
    }

    sealed class Event {
        /**
         * Posted after every status report, so other subscribers can follow the connection state
         * without reading connectedToBroker.
         */
        data class ConnectionStatus(val isConnected: Boolean) : Event()

    }
}
