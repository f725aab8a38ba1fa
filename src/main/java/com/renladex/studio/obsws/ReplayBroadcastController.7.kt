package com.renladex.studio.obsws

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Drives the on-air broadcast of a replay clip through OBS: media actions,
 * broadcast seeking and playback rate, playhead polling, and the auto-hide
 * countdown that [resume] continues.
 */
class ReplayBroadcastController(
    private val obs: ObsWsClient,
    private val scope: CoroutineScope,
) {
    companion object

    /** Scene holding the live replay source. */
    @Volatile private var liveScene: String? = null

    /** Scene item id of the live replay source. */
    @Volatile private var liveSceneItemId: Long? = null

    /** Time left on the auto-hide countdown. */
    @Volatile private var remainingMs = 0L

    /** UTC epoch millis at which the auto-hide countdown ends. */
    @Volatile private var endsAtUtcMs = 0L

    /** True while the broadcast is paused (timer frozen). */
    @Volatile internal var isPaused = false

    private val _broadcastTimePosMs = MutableStateFlow(0L)
    /** Playhead position (ms) of the replay source, via MediaInputCursor polling. */
    val broadcastTimePosMs: StateFlow<Long> = _broadcastTimePosMs
    @Volatile private var positionPollJob: Job? = null

    /** True when the broadcast source is the OBS-decoded RenlaDex Mpv on-air source. */
    val broadcastIsObsDecoded: Boolean
        get() = BroadcastPipeline.current()?.inputKind == "renladex_mpv_source"

    /**
     * Polls the replay source's mediaCursor every 250ms into [broadcastTimePosMs].
     *
     * Only runs for the OBS-decoded on-air source (renladex_mpv_source).
     */
    fun startBroadcastPositionPolling() {
        // A second call while the loop is running returns, so only one poller exists at a time.
        if (positionPollJob?.isActive == true) return
        // For any other broadcast source no job is started and the position stays at its last
        // value.
        if (!broadcastIsObsDecoded) return
        positionPollJob = scope.launch {
            while (isActive) {
                try {
                    val resp = obs.request(
                        "GetMediaInputStatus",
                        buildJsonObject { put("inputName", "RenlaDex Replay Source") },
                    )
                    // A missing or non-numeric mediaCursor leaves the last published position
                    // unchanged.
                    resp["responseData"]?.jsonObject
                        ?.get("mediaCursor")?.jsonPrimitive?.contentOrNull
                        ?.toLongOrNull()
                        ?.let { _broadcastTimePosMs.value = it }
                } catch (_: Throwable) {
                    // Ignore failures; keep the last known position.
                }
                // The delay sits outside the try, so a cancelled job still ends here even though
                // the catch above swallows every Throwable, cancellation included.
                delay(250)
            }
        }
    }

    fun stopBroadcastPositionPolling() {
        positionPollJob?.cancel()
        positionPollJob = null
        // Reset to 0 so observers do not keep showing the stopped clip's playhead.
        _broadcastTimePosMs.value = 0L
    }

    /**
     * Set the RenlaDex Mpv source playback rate for on-air slo-mo. 1.0 = normal speed,
     * <1.0 = slow-motion.
     */
    fun setBroadcastRate(rate: Double): Job = scope.launch {
        // Failures are only printed, so the returned Job completes normally even when OBS rejects
        // the call.
        try {
            obs.callVendor(
                vendorName = "renladex-mpv",
                vendorRequestType = "set-speed",
                vendorRequestData = buildJsonObject {
                    put("inputName", "RenlaDex Replay Source")
                    put("speed", rate)
                },
            )
        } catch (e: Throwable) {
            println("[on-air] setBroadcastRate($rate) FAILED: ${e.message}")
        }
    }

    /** Seek the broadcast to an absolute second of the clip timeline. */
    fun seekBroadcastSec(sec: Double): Job = scope.launch {
        try {
            obs.request(
                "SetMediaInputCursor",
                buildJsonObject {
                    put("inputName", "RenlaDex Replay Source")
                    // OBS takes the cursor in milliseconds: 2.5 s becomes 2500.0.
                    put("mediaCursor", sec * 1000.0)
                },
            )
        } catch (e: Throwable) {
            println("[on-air] seekBroadcastSec FAILED: ${e.message}")
        }
    }

    /**
     * Nudge the broadcast by a relative number of seconds (negative = rewind). Same
     * as [seekBroadcastSec] but relative, so the caller need not track the cursor.
     */
    fun nudgeBroadcastSec(deltaSec: Double): Job = scope.launch {
        try {
            obs.request(
                "OffsetMediaInputCursor",
                buildJsonObject {
                    put("inputName", "RenlaDex Replay Source")
                    // Seconds to milliseconds, keeping the sign: -1.5 s becomes -1500.0.
                    put("mediaCursorOffset", deltaSec * 1000.0)
                },
            )
        } catch (e: Throwable) {
            println("[on-air] nudgeBroadcastSec FAILED: ${e.message}")
        }
    }

    /** Restart the replay clip from the beginning. */
    fun restart(): Job = scope.launch {
        triggerMedia("OBS_WEBSOCKET_MEDIA_INPUT_ACTION_RESTART")
    }

    /** Set the playback speed of the replay source. */
    fun setSpeed(rate: Double): Job = scope.launch {
        try {
            obs.request(
                "SetInputSettings",
                buildJsonObject {
                    put("inputName", "RenlaDex Replay Source")
                    putJsonObject("inputSettings") {
                        // Rate is sent as a whole percent, truncated: 0.5 gives 50 and 0.333 gives
                        // 33.
                        put("speed_percent", (rate * 100).toInt())
                    }
                },
            )
        } catch (e: Throwable) {
            println("[on-air] setSpeed($rate) FAILED: ${e.message}")
        }
    }

    /** Move the replay source's cursor by [deltaMs] milliseconds. */
    fun seekRelativeMs(deltaMs: Long): Job = scope.launch {
        try {
            obs.request(
                "OffsetMediaInputCursor",
                buildJsonObject {
                    put("inputName", "RenlaDex Replay Source")
                    // The offset is already in milliseconds, so it is sent without conversion.
                    put("mediaCursorOffset", deltaMs)
                },
            )
        } catch (e: Throwable) {
            println("[on-air] seekRelativeMs FAILED: ${e.message}")
        }
    }

    /** Resume: start the clip playing and continue the auto-hide countdown. */
    fun resume(): Job = scope.launch {
        // Play is sent whether or not the broadcast was paused.
        triggerMedia("OBS_WEBSOCKET_MEDIA_INPUT_ACTION_PLAY")
        if (isPaused) {
            // The flag is cleared before the scene checks, so a missing scene or item id leaves it
            // unpaused with no countdown rescheduled.
            isPaused = false
            val scene = liveScene ?: return@launch
            val id = liveSceneItemId ?: return@launch
            // The countdown restarts from the time that was left, e.g. 4000 ms remaining at now =
            // T ends at T + 4000.
            endsAtUtcMs = Clock.System.now().toEpochMilliseconds() + remainingMs
            scheduleAutoHide(scene, id) { }
        }
    }
}
