package com.renladex.studio.obsws

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

/**
 * Runs each on-air sequence as a coroutine in the given scope.
 */
class ReplayBroadcastController(private val scope: CoroutineScope) {

    @Volatile private var liveScene: String? = null
    @Volatile private var liveSceneItemId: Long? = null
    @Volatile private var remainingMs: Long = 0
    @Volatile private var endsAtUtcMs: Long = 0
    @Volatile private var isPaused: Boolean = false
    @Volatile private var lastClipInSec: Double = 0.0

    companion object

    fun goOnAir(
        masterFilePath: String,
        clipInSec: Double,
        clipDurationSec: Int,
        playbackRate: Double,
        onAirEnded: () -> Unit = {},
    ): Job = scope.launch {
        // Recorded before any step that can abort.
        lastClipInSec = clipInSec
        val driver = BroadcastPipeline.current()
        // Start the broadcast driver on the clip range at the requested rate.
        if (driver != null) {
            val t1 = clipInSec
            val dur = clipDurationSec.toDouble()
            // Rates below 0.1 are raised to 0.1 before they reach the driver.
            val rate = playbackRate.coerceAtLeast(0.1)
            val clipOutSec = t1 + dur
            // The out point is in plus duration, so 12.5 s in with 8 s gives 20.5 s. If the driver
            // fails to open, the run stops before any OBS change.
            val opened = driver.startPublishing(masterFilePath, t1, clipOutSec, false)
            if (!opened) {
                println("[on-air] driver.startPublishing failed; aborting")
                return@launch
            }
            driver.setRate(rate)
            // The renladex mpv source is configured directly and its position polled.
            if (driver.inputKind == "renladex_mpv_source") {
                configureMpvBroadcastSource(
                    filePath = masterFilePath,
                    seekSec = t1,
                    loop = false,
                    rate = rate,
                )
                startBroadcastPositionPolling()
            }
        }

        println("[on-air] goOnAir(texture) clipIn=${"%.2f".format(clipInSec)}s dur=${clipDurationSec}s rate=$playbackRate")

        // Step 1: Find current OBS program scene.
        val scene = currentProgramScene()
        if (scene == null) {
            println("[on-air] no current scene; abort")
            return@launch
        }
        liveScene = scene

        // Step 2: Ensure the Syphon item exists on the scene.
        val itemId = runCatching {
            ensureReplayItemOnLiveScene(
                sceneName = scene,
                clipPath = masterFilePath,
                seekMs = 0L,
                speedPercent = 100, // real-time
            )
        }.getOrElse {
            println("[on-air] ensureReplayItem failed: ${it.message}")
            return@launch
        }
        println("[on-air] scene=$scene syphon itemId=$itemId")
        liveSceneItemId = itemId

        // Step 3: Fit item to canvas (best-effort).
        runCatching { fitItemToCanvas(scene, itemId) }
            .onFailure { println("[on-air] fit failed: ${it.message}") }

        // Step 4: Reorder so the replay item sits on top.
        runCatching { reorderForReplay(scene, itemId) }
            .onFailure { println("[on-air] reorder failed: ${it.message}") }

        // Step 4b: Play the whoosh while the replay is still hidden, with a
        // brief lead before the cut.
        runCatching { ensureWhooshAndPlay(scene) }
            .onFailure { println("[on-air] whoosh failed: ${it.message}") }
        // The 150 ms lead lets the whoosh start before the cut.
        delay(150)

        // Step 5: Show the item — this is the on-air cut.
        val showResult = runCatching { setItemEnabled(scene, itemId, true) }
        showResult.onFailure { println("[on-air] enable failed: ${it.message}") }
        println("[on-air] item enabled=${showResult.isSuccess} (scene=$scene id=$itemId)")

        // Step 6: Schedule auto-hide after the clip plus a one second hold.
        val playbackMs = (clipDurationSec.toDouble() / playbackRate.coerceAtLeast(0.1) * 1000.0).toLong()
        val holdMs = 1000L
        val totalMs = playbackMs + holdMs
        remainingMs = totalMs
        // Keeps both a wall-clock deadline and the remaining time, and clears the paused flag.
        endsAtUtcMs = Clock.System.now().toEpochMilliseconds() + totalMs
        isPaused = false

        scheduleAutoHide(scene, itemId, onAirEnded)
    }

    sealed interface PrewarmResult {
        data object Ok : PrewarmResult
        data object PluginMissing : PrewarmResult
        data class Failed(val message: String) : PrewarmResult
    }

}
