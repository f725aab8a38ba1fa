package com.renladex.studio.mqtt

import com.renladex.studio.api.setting
import com.renladex.studio.scoring.BallEventHandler

/**
 * Feeds the selected match's broker messages (`renladex/match/{matchId}/#`) into [ballEvents].
 *
 * The broker comes from `renladex.mqtt.url` / `RENLADEX_MQTT_URL`, default `tcp://127.0.0.1:1883`.
 * A broker that cannot be reached leaves [mqtt] Failed, as [MqttClient.connect] reports it; nothing is thrown.
 */
class MatchMqttSession(private val mqtt: MqttClient, private val ballEvents: BallEventHandler) {

    /** Drops any earlier match's subscription, then connects and subscribes to [matchId]'s topics. */
    fun connectFor(matchId: Long) {
        // Disconnecting first drops the previous match's subscription before the new topic is
        // added.
        mqtt.disconnect()
        mqtt.setMessageListener(object : MqttMessageListener {
            // matchId is captured per call, so each message is handled for the match this listener
            // was made for.
            override fun onMessage(message: MqttMessage) = ballEvents.handle(message.topic, message.payload, matchId)
        })
        // Kept pending and subscribed by the client once the connection completes.
        mqtt.subscribe("renladex/match/$matchId/#")
        val url = setting("renladex.mqtt.url", "RENLADEX_MQTT_URL") ?: "tcp://127.0.0.1:1883"
        // Empty user name and password, and a newly generated client id on every connect.
        mqtt.connect(url, "", "", org.eclipse.paho.client.mqttv3.MqttClient.generateClientId())
    }

    fun disconnect() = mqtt.disconnect()
}
