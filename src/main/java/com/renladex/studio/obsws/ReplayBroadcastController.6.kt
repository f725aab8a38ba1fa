package com.renladex.studio.obsws

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// This file shows part of the class ReplayBroadcastController. This part holds the
// auto-hide timer for a replay item on air and the play, pause, stop and seek controls
// that drive the OBS replay source. The members used here and declared elsewhere are:
//   val broadcastIsObsDecoded: Boolean
//   fun stopBroadcastPositionPolling()
//   fun seekBroadcastSec(sec: Double): Job
//   suspend fun triggerMedia(action: String)
//   private suspend fun setItemEnabled(sceneName: String, itemId: Long, enabled: Boolean)
class ReplayBroadcastController(
    private val obs: ObsWsClient,
    private val scope: CoroutineScope
) {
    @Volatile private var liveScene: String? = null
    @Volatile private var liveSceneItemId: Long? = null

    // ---------------- Auto-hide timer & pause tracking ----------------
    @Volatile private var autoHideJob: Job? = null
    @Volatile private var remainingMs: Long = 0L
    @Volatile private var endsAtUtcMs: Long = 0L
    @Volatile private var isPaused: Boolean = false
    @Volatile private var lastClipInSec: Double = 0.0

    /**
     * Auto-hide il replay source allo scadere di remainingMs: se decodificato da OBS lo pausa
     * e riporta il cursore al clipIn, poi spegne l'item e ferma la pubblicazione.
     */
    private fun scheduleAutoHide(
        sceneName: String,
        itemId: Long,
        onAirEnded: () -> Unit
    ) {
        // Only one timer is kept; a reschedule replaces the pending one.
        autoHideJob?.cancel()
        autoHideJob = scope.launch {
            // A negative remainingMs is clamped to 0, so the hide then runs at once. remainingMs
            // must be set before this is scheduled.
            delay(remainingMs.coerceAtLeast(0))
            if (broadcastIsObsDecoded) {
                triggerMedia("OBS_WEBSOCKET_MEDIA_INPUT_ACTION_PAUSE")
                // Posiziona il cursore all'inizio del clip per il prossimo replay
                seekBroadcastSec(lastClipInSec)
            }
            // A failure to hide the item still lets publishing stop, polling stop and onAirEnded
            // run.
            runCatching { setItemEnabled(sceneName, itemId, false) }
            val pipeline = BroadcastPipeline.current()
            pipeline?.stopPublishing()
            stopBroadcastPositionPolling()
            println("[on-air] auto-hide replay item, reset to clipIn=${"%.2f".format(lastClipInSec)}s")
            onAirEnded()
        }
    }

    /** Stop immediato: cancella auto-hide, pausa il media input e poi spegni la visibilità. */
    fun stopOnAir(): Job = scope.launch {
        // The timer is cancelled first so it cannot hide the item alongside this stop.
        autoHideJob?.cancel(); autoHideJob = null
        if (broadcastIsObsDecoded) {
            triggerMedia("OBS_WEBSOCKET_MEDIA_INPUT_ACTION_PAUSE")
            seekBroadcastSec(lastClipInSec)
        }
        val sceneName = liveScene
        val itemId = liveSceneItemId
        if (sceneName != null && itemId != null) {
            runCatching { setItemEnabled(sceneName, itemId, false) }
        }
        BroadcastPipeline.current()?.stopPublishing()
        stopBroadcastPositionPolling()
    }

    /** Pause: pausa il media input e freeza il countdown del timer di auto-hide. */
    fun pause(): Job = scope.launch {
        triggerMedia("OBS_WEBSOCKET_MEDIA_INPUT_ACTION_PAUSE")
        // Guard so a second pause keeps the frozen value and does not recompute it from the old
        // deadline.
        if (!isPaused) {
            isPaused = true
            val nowMs = Clock.System.now().toEpochMilliseconds()
            // Freezes the time left. For example, endsAt 10_000 and now 7_500 leave 2_500 ms; a
            // deadline already passed gives 0.
            remainingMs = (endsAtUtcMs - nowMs).coerceAtLeast(0L)
            autoHideJob?.cancel(); autoHideJob = null
        }
    }

    /** Play: riprende il media input e rianima il timer di auto-hide. */
    fun play(): Job = scope.launch {
        triggerMedia("OBS_WEBSOCKET_MEDIA_INPUT_ACTION_PLAY")
        if (isPaused) {
            isPaused = false
            // New deadline from the frozen time left. For example, now 20_000 plus 2_500 gives
            // 22_500.
            endsAtUtcMs = Clock.System.now().toEpochMilliseconds() + remainingMs
            val sceneName = liveScene
            val itemId = liveSceneItemId
            if (sceneName != null && itemId != null) {
                // An empty callback: after a resume, the timer runs no on-air-ended action.
                scheduleAutoHide(sceneName, itemId) { }
            }
        }
    }

    /** Seek: sposta il cursore del replay source a targetMs; se in pausa, breve Play
     *  di 40 ms e poi di nuovo Pause. */
    fun seekToMs(targetMs: Long): Job = scope.launch {
        // A failed cursor request still lets the paused play/pause nudge run.
        runCatching {
            obs.request(
                "SetMediaInputCursor",
                buildJsonObject {
                    put("inputName", "RenlaDex Replay Source")
                    put("mediaCursor", targetMs.coerceAtLeast(0))
                }
            )
        }
        // Solo in pausa: breve Play e poi di nuovo Pause.
        if (!isPaused) return@launch
        runCatching { triggerMedia("OBS_WEBSOCKET_MEDIA_INPUT_ACTION_PLAY") }
        delay(40)
        runCatching { triggerMedia("OBS_WEBSOCKET_MEDIA_INPUT_ACTION_PAUSE") }
    }

    companion object
}
