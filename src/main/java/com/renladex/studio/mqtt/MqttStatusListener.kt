/*
 * Receives status changes, with reason holding an error message or null.
 */
package com.renladex.studio.mqtt

interface MqttStatusListener {
    fun onStatus(status: MqttStatus, reason: String?)
}
