package com.renladex.studio.obsws

import kotlinx.coroutines.delay
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

suspend fun ReplayBroadcastController.seekRelativeMs(deltaMs: Long) {
    // A failed request or a missing or non-numeric cursor leaves the position unchanged, since
    // there is nothing to seek relative to.
    val cur = runCatching {
        obs.request("GetMediaInputStatus", buildJsonObject {
            put("inputName", ReplayBroadcastController.REPLAY_MEDIA)
        })["responseData"]?.jsonObject?.get("mediaCursor")?.jsonPrimitive?.contentOrNull?.toLongOrNull()
    }.getOrNull() ?: return
    // Clamped at 0: cursor 3000 with delta -5000 seeks to 0.
    val newCursor = (cur + deltaMs).coerceAtLeast(0L)
    runCatching {
        obs.request("SetMediaInputCursor", buildJsonObject {
            put("inputName", ReplayBroadcastController.REPLAY_MEDIA)
            put("mediaCursor", newCursor)
        })
    }.onFailure {
        // Without the seek there is nothing for the pause dance below to show.
        println("[on-air] seekRelativeMs FAILED: ${it.message}")
        return
    }
    // If paused, briefly resume and re-pause after the seek.
    if (isPaused) {
        runCatching { triggerMedia("OBS_WEBSOCKET_MEDIA_INPUT_ACTION_PLAY") }
        delay(40)
        runCatching { triggerMedia("OBS_WEBSOCKET_MEDIA_INPUT_ACTION_PAUSE") }
    }
}
