/*
 * One received message: its topic, raw payload bytes and QoS.
 */
package com.renladex.studio.mqtt

data class MqttMessage(
    val topic: String,
    val payload: ByteArray,
    val qos: Int,
)
