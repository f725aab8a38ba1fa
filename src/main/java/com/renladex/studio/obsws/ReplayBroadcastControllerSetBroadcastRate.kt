package com.renladex.studio.obsws

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Live-adjust the broadcast slo-mo factor by setting the replay source's
 * playback_speed (percent). No-op when no broadcast driver is active or the
 * driver is not the mpv source.
 */
suspend fun ReplayBroadcastController.setBroadcastRate(rate: Double) {
    val drv = BroadcastPipeline.current() ?: return
    // Only applies to the mpv source.
    if (drv.inputKind != "renladex_mpv_source") return
    // Truncated percent kept in 25..400: rate 0.5 gives 50, 1.255 gives 125, 10.0 gives 400.
    val pct = (rate * 100.0).toInt().coerceIn(25, 400)
    runCatching {
        obs.request("SetInputSettings", buildJsonObject {
            put("inputName", ReplayBroadcastController.REPLAY_MEDIA)
            putJsonObject("inputSettings") { put("playback_speed", pct) }
            // overlay true merges playback_speed into the existing settings instead of replacing
            // them.
            put("overlay", true)
        })
    }.onFailure { println("[on-air] setBroadcastRate FAILED: ${it.message}") }
}
