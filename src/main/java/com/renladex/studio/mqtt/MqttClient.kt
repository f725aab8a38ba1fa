/*
 * Wraps a blocking Paho MQTT client so that at most one connection is live and Paho's events reach
 * two listeners as MqttStatus changes and MqttMessage values. connect builds a fresh client with
 * clean sessions and automatic reconnect, and every connectComplete replays the remembered
 * subscription list, since a clean session leaves the broker holding none. subscribe and
 * unsubscribe edit that list first and reach the broker only while connected, while publish drops
 * the message when not connected. Paho errors are swallowed, and a failed connect surfaces only as
 * a Failed status.
 */
package com.renladex.studio.mqtt

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage as PahoMessage
import org.eclipse.paho.client.mqttv3.MqttClient as PahoClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

// Client wrapper around Paho's blocking MqttClient.
//   - Paho delivers callbacks on its own I/O thread.
//   - `pendingSubs` re-applies subscriptions on every successful (re)connect.
class MqttClient {

    /**
     * Null when there is no connection; connect and disconnect replace it under the object lock,
     * while subscribe, unsubscribe and publish read it without that lock.
     */
    private var client: PahoClient? = null
    private var messageListener: MqttMessageListener? = null
    private var statusListener: MqttStatusListener? = null
    /**
     * Topic and QoS pairs, at most one per topic, guarded by their own monitor because the Paho
     * thread replays them while callers edit them.
     */
    private val pendingSubs = mutableListOf<Pair<String, Int>>()

    fun setMessageListener(listener: MqttMessageListener) { messageListener = listener }
    fun setStatusListener(listener: MqttStatusListener) { statusListener = listener }

    // connect and disconnect take turns, so a disconnect (as at close) never meets a connect that is
    // still opening its client.
    @Synchronized
    fun connect(
        brokerUrl: String,
        username: String,
        password: String,
        clientId: String,
    ) {
        // Tear down any earlier client first, ignoring errors, so only one connection is ever
        // live, and release its threads.
        runCatching { client?.disconnectForcibly(500, 500) }
        runCatching { client?.close(true) }
        client = null
        // MemoryPersistence keeps in-flight QoS state only in process memory.
        val newClient = PahoClient(brokerUrl, clientId, MemoryPersistence())
        client = newClient
        // Connecting is reported before the blocking connect call below, so only a listener set
        // beforehand sees it.
        statusListener?.onStatus(MqttStatus.Connecting, null)

        val opts = MqttConnectOptions().apply {
            userName = username
            this.password = password.toCharArray()
            isCleanSession = true
            keepAliveInterval = 60
            connectionTimeout = 30
            // After connectionLost Paho retries by itself, and each success fires connectComplete
            // again.
            isAutomaticReconnect = true
        }

        newClient.setCallback(object : MqttCallbackExtended {
            override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                statusListener?.onStatus(MqttStatus.Connected, null)
                synchronized(pendingSubs) {
                    // Each failure is ignored on its own, so one rejected topic does not stop the
                    // rest.
                    pendingSubs.forEach { (t, q) -> runCatching { newClient.subscribe(t, q) } }
                }
            }
            override fun connectionLost(cause: Throwable?) {
                statusListener?.onStatus(MqttStatus.Disconnected, cause?.message)
            }
            override fun messageArrived(topic: String, message: PahoMessage) {
                messageListener?.onMessage(
                    MqttMessage(topic = topic, payload = message.payload, qos = message.qos)
                )
            }
            override fun deliveryComplete(token: IMqttDeliveryToken?) = Unit
        })

        // Blocks for up to the 30 second timeout; on failure the client is discarded, so later
        // calls do nothing until connect runs again.
        runCatching { newClient.connect(opts) }
            .onFailure {
                statusListener?.onStatus(MqttStatus.Failed, it.message)
                runCatching { newClient.close(true) }
                client = null
            }
    }

    fun subscribe(topic: String, qos: Int = 1) {
        synchronized(pendingSubs) {
            // A repeated topic keeps its first QoS: subscribe("a", 0) then subscribe("a", 2) sends
            // QoS 2 now, but a reconnect replays QoS 0.
            if (pendingSubs.none { it.first == topic }) pendingSubs.add(topic to qos)
        }
        runCatching {
            // While disconnected this is skipped, and connectComplete applies the stored entry
            // later.
            client?.takeIf { it.isConnected }?.subscribe(topic, qos)
        }
    }

    fun unsubscribe(topic: String) {
        synchronized(pendingSubs) { pendingSubs.removeAll { it.first == topic } }
        runCatching { client?.takeIf { it.isConnected }?.unsubscribe(topic) }
    }

    fun publish(topic: String, payload: ByteArray, qos: Int = 1, retained: Boolean = false) {
        runCatching {
            // While disconnected the message is dropped, not queued.
            client?.takeIf { it.isConnected }?.publish(topic, PahoMessage(payload).apply {
                this.qos = qos
                isRetained = retained
            })
        }
    }

    @Synchronized
    fun disconnect() {
        // Cleared first, so a later connect starts with no subscriptions.
        synchronized(pendingSubs) { pendingSubs.clear() }
        runCatching { client?.disconnect() }
        runCatching { client?.close(true) }
        client = null
        // Reported even when no client existed.
        statusListener?.onStatus(MqttStatus.Disconnected, null)
    }
}
