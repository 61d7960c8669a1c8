/*
 * Stand-in for the PaperCupPhone MQTT client wrapper, which no package registry serves. Written
 * from this app's calls only; the MQTT work is handed on to Eclipse Paho.
 *
 * Every arriving message is posted on EventBus as Event.IncomingMessage(topic, json). A change of
 * connection is posted as an IncomingMessage with a null topic and
 * {"action":"connectionStatus","status":<bool>}; posting Event.GetConnectionStatus posts the
 * current status the same way. A failed or lost connection is retried.
 */
package com.kevincheng.papercupphone

import android.util.Log
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONException
import org.json.JSONObject
import java.util.Timer
import kotlin.concurrent.schedule

class PaperCupPhone {
    sealed class Event {
        data class IncomingMessage(val topic: String?, val jsonObject: JSONObject) : Event()
        object GetConnectionStatus : Event()
    }
}

object PaperCupPhoneAdapter {
    private const val TAG = "PaperCupPhone"
    private const val RETRY_DELAY_MS = 5000L

    private var client: MqttAsyncClient? = null
    private var options = MqttConnectOptions()
    private var topics = arrayOf<String>()
    private var qosArray = intArrayOf()
    private var notifySuccess = true
    private var connected = false
    private val retryTimer = Timer("PaperCupPhoneRetry", true)

    init {
        EventBus.getDefault().register(this)
    }

    /** versionValidationKeepAliveInterval is accepted and not used by this stand-in. */
    @Synchronized
    fun connect(
        context: android.content.Context, serverUri: String?, clientId: String,
        subscribeTopics: Array<String>, subscribeQos: IntArray, cleanSession: Boolean,
        connectionSuccessNotify: Boolean, versionValidationKeepAliveInterval: Int,
        connectionValidationKeepAliveInterval: Int
    ) {
        disconnect(context)
        topics = subscribeTopics
        qosArray = subscribeQos
        notifySuccess = connectionSuccessNotify
        options = MqttConnectOptions().apply {
            isCleanSession = cleanSession
            keepAliveInterval = connectionValidationKeepAliveInterval
            isAutomaticReconnect = true
        }
        val newClient = MqttAsyncClient(serverUri, clientId, MemoryPersistence())
        newClient.setCallback(Callback(newClient))
        client = newClient
        tryConnect(newClient)
    }

    private fun tryConnect(target: MqttAsyncClient) {
        try {
            target.connect(options, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {}

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.d(TAG, "connect failed: $exception")
                    setStatus(false)
                    retryTimer.schedule(RETRY_DELAY_MS) {
                        synchronized(this@PaperCupPhoneAdapter) {
                            if (client === target) tryConnect(target)
                        }
                    }
                }
            })
        } catch (e: MqttException) {
            Log.e(TAG, "connect", e)
        }
    }

    @Synchronized
    fun disconnect(context: android.content.Context) {
        val old = client ?: return
        client = null
        close(old)
        setStatus(false)
    }

    /** A client still connecting can't be closed yet: connectComplete closes it then. */
    private fun close(old: MqttAsyncClient) {
        try {
            if (old.isConnected) old.disconnectForcibly(0, 1000)
            old.close(true)
        } catch (e: MqttException) {
            Log.d(TAG, "close: $e")
        }
    }

    fun subscribeTopic(topic: String, qos: Int) = subscribeTopics(arrayOf(topic), intArrayOf(qos))

    @Synchronized
    fun subscribeTopics(topics: Array<String>, qosArray: IntArray) {
        this.topics += topics
        this.qosArray += qosArray
        act { it.subscribe(topics, qosArray) }
    }

    fun unsubscribeTopic(topic: String) = unsubscribeTopics(arrayOf(topic))

    @Synchronized
    fun unsubscribeTopics(topics: Array<String>) {
        val keep = this.topics.indices.filter { this.topics[it] !in topics }
        this.topics = keep.map { this.topics[it] }.toTypedArray()
        this.qosArray = keep.map { this.qosArray[it] }.toIntArray()
        act { it.unsubscribe(topics) }
    }

    fun publishMessage(topic: String, payload: String, qos: Int, retained: Boolean) {
        act { it.publish(topic, payload.toByteArray(Charsets.UTF_8), qos, retained) }
    }

    private fun act(action: (MqttAsyncClient) -> Unit) {
        val current = client
        if (current == null || !current.isConnected) {
            Log.d(TAG, "not connected: request dropped")
            return
        }
        try {
            action(current)
        } catch (e: MqttException) {
            Log.e(TAG, "request failed", e)
        }
    }

    @Subscribe
    fun onGetConnectionStatus(event: PaperCupPhone.Event.GetConnectionStatus) {
        postStatus(connected)
    }

    private fun setStatus(status: Boolean) {
        if (connected == status) return
        connected = status
        if (status && !notifySuccess) return
        postStatus(status)
    }

    private fun postStatus(status: Boolean) {
        EventBus.getDefault().post(
            PaperCupPhone.Event.IncomingMessage(null, JSONObject().put("action", "connectionStatus").put("status", status))
        )
    }

    private class Callback(val owner: MqttAsyncClient) : MqttCallbackExtended {
        override fun connectComplete(reconnect: Boolean, serverURI: String?) {
            synchronized(PaperCupPhoneAdapter) {
                if (client !== owner) return close(owner)
                try {
                    if (topics.isNotEmpty()) owner.subscribe(topics, qosArray)
                } catch (e: MqttException) {
                    Log.e(TAG, "subscribe", e)
                }
            }
            setStatus(true)
        }

        override fun connectionLost(cause: Throwable?) {
            Log.d(TAG, "connection lost: $cause")
            if (client === owner) setStatus(false)
        }

        override fun messageArrived(topic: String?, message: MqttMessage) {
            try {
                EventBus.getDefault().post(
                    PaperCupPhone.Event.IncomingMessage(topic, JSONObject(String(message.payload, Charsets.UTF_8)))
                )
            } catch (e: JSONException) {
                Log.d(TAG, "dropped a message that is no JSON object on $topic")
            }
        }

        override fun deliveryComplete(token: IMqttDeliveryToken?) {}
    }
}
