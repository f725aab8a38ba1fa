/*
 * Receives each arrived message, called on Paho's callback thread.
 */
package com.renladex.studio.mqtt

interface MqttMessageListener {
    fun onMessage(message: MqttMessage)
}
