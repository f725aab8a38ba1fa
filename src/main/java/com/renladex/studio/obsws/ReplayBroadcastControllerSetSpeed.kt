/*
 * Converts a rate multiplier to a percent and writes it as the replay input's playback_speed
 * through OBS, ignoring any failure.
 */
package com.renladex.studio.obsws

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

suspend fun ReplayBroadcastController.setSpeed(rate: Double) {
    // Truncates toward zero, then clamps to 25–400: rate 0.5 gives 50, rate 5.0 gives 500 and is
    // clamped to 400.
    val pct = (rate * 100).toInt().coerceIn(25, 400)
    runCatching {
        obs.request("SetInputSettings", buildJsonObject {
            put("inputName", ReplayBroadcastController.REPLAY_MEDIA)
            putJsonObject("inputSettings") { put("playback_speed", pct) }
            put("overlay", true)
        })
    }
}
