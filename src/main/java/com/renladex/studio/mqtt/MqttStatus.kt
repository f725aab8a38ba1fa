/*
 * Connection states that MqttClient reports to its status listener.
 */
package com.renladex.studio.mqtt

enum class MqttStatus { Disconnected, Connecting, Connected, Failed }
