package com.renladex.studio.obsws

import kotlinx.coroutines.delay
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ReplayBroadcastController(val obs: ObsWsClient) {

    companion object

    /** Fire an OBS media input action on the replay media source. */
    suspend fun triggerMedia(action: String) {
        // Failures are only logged, never rethrown, so callers carry on.
        runCatching {
            obs.request(
                "TriggerMediaInputAction",
                buildJsonObject {
                    put("inputName", "RenlaDex Replay Source")
                    put("mediaAction", action)
                }
            )
        }.onFailure { println("[on-air] $action FAILED: ${it.message}") }
    }

    /** Point the mpv replay source at [filePath] with the given start time, speed and loop
     *  settings, start playback and seek to the clip start. */
    private suspend fun configureMpvBroadcastSource(filePath: String, seekSec: Double, rate: Double, loop: Boolean) {
        // Converts the rate multiplier to a whole percent clamped to 25..400, e.g. 1.5 gives 150,
        // 0.1 gives 25, and 0.999 truncates to 99.
        val playbackSpeed = (rate * 100).toInt().coerceIn(25, 400)

        val resp = runCatching {
            obs.request(
                "SetInputSettings",
                buildJsonObject {
                    put("inputName", "RenlaDex Replay Source")
                    put("inputSettings", buildJsonObject {
                        put("start_time_sec", seekSec)
                        put("file", filePath)
                        put("loop", loop)
                        put("hwdec", true)
                        put("playback_speed", playbackSpeed)
                    })
                    put("overlay", true)
                }
            )
        }
        // Returning here skips play and seek, so a failed settings update never starts playback.
        resp.onFailure {
            println("[on-air] SetInputSettings(renladex_mpv_source) failed: ${it.message}")
            return
        }
        // The status code is only logged. It is null when the response has no requestStatus.
        val code = resp.getOrNull()?.jsonObject?.get("requestStatus")?.jsonObject?.get("code")?.jsonPrimitive?.contentOrNull
        println("[on-air] SetInputSettings response code=$code path=$filePath")

        // Start playback, give the source a moment, then seek to the clip start.
        triggerMedia("OBS_WEBSOCKET_MEDIA_INPUT_ACTION_PLAY")
        delay(80)
        runCatching {
            obs.request(
                "SetMediaInputCursor",
                buildJsonObject {
                    put("inputName", "RenlaDex Replay Source")
                    // The cursor is in milliseconds, e.g. 2.5 s gives 2500. Fractions truncate and
                    // negative starts clamp to 0.
                    put("mediaCursor", (seekSec * 1000.0).toLong().coerceAtLeast(0L))
                }
            )
        }.onFailure { println("[on-air] seek to clipIn FAILED: ${it.message}") }

        println("[on-air] renladex_mpv_source configured: file=$filePath seek=${"%.2f".format(seekSec)}s speed=$playbackSpeed loop=$loop")
    }
}
