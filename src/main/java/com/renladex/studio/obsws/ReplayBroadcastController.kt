package com.renladex.studio.obsws

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Drives the on-air broadcast of a replay clip through OBS: media actions,
 * broadcast seeking and playback rate, playhead polling, and the auto-hide
 * countdown that [resume] continues.
 *
 * Runs each on-air sequence as a coroutine in the given scope.
 */
class ReplayBroadcastController(
    val obs: ObsWsClient,
    private val scope: CoroutineScope,
) {

    companion object {
        const val REPLAY_SCENE = "RenlaDex Replay"
        const val REPLAY_MEDIA = "RenlaDex Replay Source"
        const val WHOOSH_INPUT = "RenlaDex WHOOSH"
        // Internal defaults
        internal const val DEFAULT_SCENE     = "Scene"
    }

    @Volatile
    private var whooshPath: String? = null

    fun setWhooshPath(path: String?) {
        // Volatile, so a path set on one thread is seen by coroutines on another.
        whooshPath = path
    }

    // Null until the first prewarm finishes.
    private val _prewarmResult = MutableStateFlow<PrewarmResult?>(null)
    val prewarmResult: StateFlow<PrewarmResult?> = _prewarmResult.asStateFlow()

    /** Scene holding the live replay source. */
    @Volatile
    private var liveScene: String? = null

    /** Scene item id of the live replay source. */
    @Volatile
    private var liveSceneItemId: Long? = null

    // ---------------- Auto-hide timer & pause tracking ----------------
    @Volatile
    private var autoHideJob: Job? = null

    /** Time left on the auto-hide countdown. */
    @Volatile
    private var remainingMs: Long = 0L

    /** UTC epoch millis at which the auto-hide countdown ends. */
    @Volatile
    private var endsAtUtcMs: Long = 0L

    /** True while the broadcast is paused (timer frozen). */
    @Volatile
    internal var isPaused: Boolean = false

    @Volatile
    private var lastClipInSec: Double = 0.0

    private val _broadcastTimePosMs = MutableStateFlow(0L)
    /** Playhead position (ms) of the replay source, via MediaInputCursor polling. */
    val broadcastTimePosMs: StateFlow<Long> = _broadcastTimePosMs.asStateFlow()

    @Volatile
    private var positionPollJob: Job? = null

    /** Runs [prewarm] and publishes its result. */
    suspend fun runPrewarm() {
        _prewarmResult.value = prewarm()
    }

    /**
     * Opens a windowed OBS programme projector, retrying with a growing delay
     * while OBS answers with status code 207.
     */
    suspend fun openWindowedProjector(): Boolean {
        val p = buildJsonObject {
            put("videoMixType", "OBS_WEBSOCKET_VIDEO_MIX_TYPE_PROGRAM")
            // -1 requests a window rather than a fullscreen monitor.
            put("monitorIndex", -1)
        }
        for (attempt in 0 until 8) {
            // A thrown request error ends the retries at once with false. Only status 207 is
            // retried.
            val response = runCatching { obs.request("OpenVideoMixProjector", p) }
                .getOrElse { return false }
            val code = response["requestStatus"]
                ?.jsonObject?.get("code")?.jsonPrimitive?.contentOrNull?.toIntOrNull()
            when (code) {
                100 -> return true
                // Delays grow by 300 ms per attempt: 500, 800, up to 2600 ms. Eight 207 replies
                // wait about 12.4 s in total, including after the last attempt, and then return
                // false.
                207 -> delay(500L + attempt * 300L)
                else -> return false
            }
        }
        return false
    }

    /**
     * Pre-flight: idempotently ensure a `syphon-input` source named
     * "RenlaDex Replay Source" exists, pointed at Studio's syphon server.
     *
     * Detection checks inputKind==`syphon-input`, server.name==
     * `RenlaDex Replay` AND server.appname==`RenlaDex Studio`;
     * anything else forces a delete + create.
     */
    suspend fun prewarm(): PrewarmResult {
        val scene = currentProgramScene() ?: return PrewarmResult.Failed("no active scene")
        // When a driver is active it handles prewarm alone, and the syphon plugin and input checks
        // below are skipped.
        BroadcastPipeline.current()?.let { return prewarmWithDriver(it, scene) }
        val kinds = availableInputKinds()
        // Without the syphon-input kind, CreateInput cannot succeed, so report the plugin as
        // missing before changing anything.
        if (!kinds.contains("syphon-input")) return PrewarmResult.PluginMissing
        val inputs = runCatching {
            obs.request("GetInputList")["responseData"]?.jsonObject
                ?.get("inputs")?.jsonArray
        }.getOrNull() ?: return PrewarmResult.Failed("couldn't list inputs")
        // Matches by name only, so a same-named input of any other kind is found here and then
        // replaced.
        val existing = inputs.firstOrNull { el ->
            val o = el.jsonObject
            val name = o["inputName"]?.jsonPrimitive?.contentOrNull
            name == REPLAY_MEDIA
        }?.jsonObject
        if (existing != null) {
            val kind = existing["inputKind"]?.jsonPrimitive?.contentOrNull
            // Pull the actual settings to verify the server pointer.
            val settings = runCatching {
                obs.request("GetInputSettings", buildJsonObject {
                    put("inputName", REPLAY_MEDIA)
                })["responseData"]?.jsonObject?.get("inputSettings")?.jsonObject
            }.getOrNull()
            // If GetInputSettings fails, settings is null, the server check fails, and the input
            // is recreated.
            val serverAppname = settings?.get("server")?.jsonObject
                ?.get("appname")?.jsonPrimitive?.contentOrNull
            val serverName = settings?.get("server")?.jsonObject
                ?.get("name")?.jsonPrimitive?.contentOrNull
            val isOurServer =
                serverName == "RenlaDex Replay" && serverAppname == "RenlaDex Studio"
            // Existing input is current — keep it.
            if (kind == "syphon-input" && isOurServer) return PrewarmResult.Ok
            // Stale shape — wipe + recreate.
            runCatching {
                // A failed removal is ignored, so the CreateInput result below decides the
                // outcome.
                obs.request("RemoveInput", buildJsonObject {
                    put("inputName", REPLAY_MEDIA)
                })
            }
        }
        val createResp = runCatching {
            obs.request("CreateInput", buildJsonObject {
                put("sceneName", scene)
                put("inputName", REPLAY_MEDIA)
                put("inputKind", "syphon-input")
                put("inputSettings", buildJsonObject {
                    put("server", buildJsonObject {
                        put("name", "RenlaDex Replay")
                        put("appname", "RenlaDex Studio")
                    })
                    put("crop", false)
                    put("allow_transparency", false)
                })
                // Created hidden in the scene, so it does not show on program output until it is
                // enabled.
                put("sceneItemEnabled", false)
            })
        }
        return createResp.fold(
            onSuccess = { PrewarmResult.Ok },
            onFailure = { t -> PrewarmResult.Failed(t.message ?: "CreateInput threw") },
        )
    }

    sealed interface PrewarmResult {
        data object Ok : PrewarmResult
        data object PluginMissing : PrewarmResult
        data class Failed(val message: String) : PrewarmResult
    }

    suspend fun prewarmWhoosh() {
        val scene = currentProgramScene() ?: return
        try {
            ensureWhooshSource(scene)
        } catch (t: Throwable) {
            println("[on-air] prewarm whoosh failed: ${t.message}")
        }
    }

    /**
     * Driver-aware warmup. Each driver owns its own OBS input kind + settings,
     * so a single warmup path can serve all of them.
     */
    private suspend fun prewarmWithDriver(
        driver: BroadcastDriver,
        scene: String
    ): PrewarmResult {
        val kinds = availableInputKinds()
        println("[prewarm-driver] kind=${driver.inputKind} availableKinds=${kinds.size} present=${kinds.contains(driver.inputKind)}")
        // Check the input kind first, so a missing plugin never leads to removing the existing
        // source.
        if (!kinds.contains(driver.inputKind)) {
            return PrewarmResult.PluginMissing
        }

        // If the existing input is the wrong driver type OR its settings don't match, drop it.
        val inputs = runCatching {
            obs.request("GetInputList")["responseData"]?.jsonObject?.get("inputs")?.jsonArray
        }.getOrNull() ?: return PrewarmResult.Failed("couldn't list inputs")

        // Match on the fixed name alone, since the kind may belong to another driver.
        val existing = inputs.firstOrNull { it.jsonObject["inputName"]?.jsonPrimitive?.contentOrNull == REPLAY_MEDIA }
        if (existing != null) {
            val existingKind = existing.jsonObject["inputKind"]?.jsonPrimitive?.contentOrNull
            val rawSettings = runCatching {
                obs.request("GetInputSettings", buildJsonObject { put("inputName", REPLAY_MEDIA) })
                    .get("responseData")?.jsonObject?.get("inputSettings")?.jsonObject
            }.getOrNull()
            println("[prewarm-driver] existing source kind=$existingKind settings=$rawSettings")
            // Keep the source only when kind, readable settings and the driver's own check all
            // agree. Unreadable settings count as a mismatch, so the source is rebuilt.
            if (existingKind == driver.inputKind && rawSettings != null && driver.matchesExisting(rawSettings)) {
                println("[prewarm-driver] existing source matches \u2014 keep")
                return PrewarmResult.Ok
            }
            println("[prewarm-driver] dropping existing source (kind=$existingKind, needs ${driver.inputKind})")
            // A failed removal is ignored here. If CreateInput below then throws, that surfaces as
            // Failed.
            runCatching { obs.request("RemoveInput", buildJsonObject { put("inputName", REPLAY_MEDIA) }) }
        }

        val inputSettings = driver.obsInputSettings()
        println("[prewarm-driver] CreateInput kind=${driver.inputKind} settings=$inputSettings")
        return try {
            obs.request("CreateInput", buildJsonObject {
                put("sceneName", scene)
                put("inputName", REPLAY_MEDIA)
                put("inputKind", driver.inputKind)
                put("inputSettings", inputSettings)
                // The new source is added hidden, so warming up never shows it on air.
                put("sceneItemEnabled", false)
            })
            PrewarmResult.Ok
        } catch (t: Throwable) {
            PrewarmResult.Failed(t.message ?: "CreateInput threw")
        }
    }

    // Asks OBS for the input kinds it supports; an empty set when the request fails.
    private suspend fun availableInputKinds(): Set<String> = try {
        val resp = obs.request("GetInputKindList")
        val kinds = resp["responseData"]?.jsonObject?.get("inputKinds")?.jsonArray
        // Null entries are dropped and duplicates collapse; a missing inputKinds list also gives
        // an empty set.
        kinds?.mapNotNull { el -> el.jsonPrimitive.contentOrNull }?.toSet() ?: emptySet()
    } catch (_: Throwable) {
        // Callers cannot tell a failed request from OBS reporting no kinds.
        emptySet()
    }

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
            val dur = clipDurationSec.toDouble()
            // Rates below 0.1 are raised to 0.1 before they reach the driver.
            val rate = playbackRate.coerceAtLeast(0.1)
            val clipOutSec = clipInSec + dur
            // The out point is in plus duration, so 12.5 s in with 8 s gives 20.5 s. If the driver
            // fails to open, the run stops before any OBS change.
            val opened = driver.startPublishing(masterFilePath, clipInSec, clipOutSec, false)
            if (!opened) {
                println("[on-air] driver.startPublishing failed; aborting")
                return@launch
            }
            driver.setRate(rate)
            // The renladex mpv source is configured directly and its position polled.
            if (driver.inputKind == "renladex_mpv_source") {
                configureMpvBroadcastSource(
                    filePath = masterFilePath,
                    seekSec = clipInSec,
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
            BroadcastPipeline.current()?.stopPublishing()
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
                    put("inputName", REPLAY_MEDIA)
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
                        buildJsonObject { put("inputName", REPLAY_MEDIA) },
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
                    put("inputName", REPLAY_MEDIA)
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
                    put("inputName", REPLAY_MEDIA)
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
                    put("inputName", REPLAY_MEDIA)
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
                    put("inputName", REPLAY_MEDIA)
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
                    put("inputName", REPLAY_MEDIA)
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

    /** Fire an OBS media input action on the replay media source. */
    suspend fun triggerMedia(action: String) {
        // Failures are only logged, never rethrown, so callers carry on.
        runCatching {
            obs.request(
                "TriggerMediaInputAction",
                buildJsonObject {
                    put("inputName", REPLAY_MEDIA)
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
                    put("inputName", REPLAY_MEDIA)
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
        val code = resp.getOrNull()?.get("requestStatus")?.jsonObject?.get("code")?.jsonPrimitive?.contentOrNull
        println("[on-air] SetInputSettings response code=$code path=$filePath")

        // Start playback, give the source a moment, then seek to the clip start.
        triggerMedia("OBS_WEBSOCKET_MEDIA_INPUT_ACTION_PLAY")
        delay(80)
        runCatching {
            obs.request(
                "SetMediaInputCursor",
                buildJsonObject {
                    put("inputName", REPLAY_MEDIA)
                    // The cursor is in milliseconds, e.g. 2.5 s gives 2500. Fractions truncate and
                    // negative starts clamp to 0.
                    put("mediaCursor", (seekSec * 1000.0).toLong().coerceAtLeast(0L))
                }
            )
        }.onFailure { println("[on-air] seek to clipIn FAILED: ${it.message}") }

        println("[on-air] renladex_mpv_source configured: file=$filePath seek=${"%.2f".format(seekSec)}s speed=$playbackSpeed loop=$loop")
    }

    /**
     * Makes sure the replay input exists with the current driver's kind and settings and sits in
     * `sceneName`, and returns its scene item id. A missing id in the `CreateSceneItem` reply
     * gives 0.
     */
    private suspend fun ensureReplayItemOnLiveScene(
        sceneName: String,
        clipPath: String,
        seekMs: Long,
        speedPercent: Int,
    ): Long {
        val driver = BroadcastPipeline.current()
        // This fallback must match the kind created below without a driver, or every call would
        // see a mismatch and remove the input.
        val expectedKind = driver?.inputKind ?: "syphon-input"

        // Look up the existing `REPLAY_MEDIA` input and its kind (if any). An
        // input of a different kind than the current driver needs carries
        // settings for that other kind, so it is removed and created afresh.
        val inputList = obs.request("GetInputList")["responseData"]
            ?.jsonObject?.get("inputs")?.jsonArray
            ?: JsonArray(emptyList())
        val inputs = inputList.map {
            // Inputs without a name map to an empty string, so they never match `REPLAY_MEDIA`.
            it.jsonObject["inputName"]?.jsonPrimitive?.contentOrNull ?: ""
        }
        val existingKind = inputList
            .firstOrNull { it.jsonObject["inputName"]?.jsonPrimitive?.contentOrNull == REPLAY_MEDIA }
            ?.jsonObject?.get("inputKind")?.jsonPrimitive?.contentOrNull

        if (REPLAY_MEDIA in inputs && existingKind != expectedKind) {
            try {
                obs.request("RemoveInput", buildJsonObject {
                    put("inputName", REPLAY_MEDIA)
                })
            } catch (_: Throwable) {
                // Best-effort.
            }
        }

        // On a kind mismatch the stored input counts as gone, so the
        // CREATE path is taken below.
        val wiped = existingKind != expectedKind

        // Kind and settings come from the current driver; without one, a
        // `syphon-input` with default server settings is used.
        val (kindToCreate, settings) = if (driver != null) {
            driver.inputKind to driver.obsInputSettings()
        } else {
            "syphon-input" to buildJsonObject {
                put("server", buildJsonObject {
                    put("name", "RenlaDex Replay")
                    put("appname", "RenlaDex Studio")
                })
                put("crop", false)
                put("allow_transparency", false)
            }
        }

        // Create the input when it is missing; otherwise update its settings.
        val effectiveInputs = if (wiped) inputs - REPLAY_MEDIA else inputs
        if (REPLAY_MEDIA !in effectiveInputs) {
            obs.request("CreateInput", buildJsonObject {
                put("sceneName", sceneName)
                put("inputName", REPLAY_MEDIA)
                put("inputKind", kindToCreate)
                put("inputSettings", settings)
                // The item starts disabled, so the new source does not show on the live scene
                // until something enables it.
                put("sceneItemEnabled", false)
            })
        } else {
            obs.request("SetInputSettings", buildJsonObject {
                put("inputName", REPLAY_MEDIA)
                put("inputSettings", settings)
                // With `overlay` true, these settings are applied on top of the input's existing
                // settings rather than replacing them.
                put("overlay", true)
            })
        }

        // A failed `GetSceneItemId` lookup falls through to `CreateSceneItem`.
        val existingItemId = try {
            obs.request("GetSceneItemId", buildJsonObject {
                put("sceneName", sceneName)
                put("sourceName", REPLAY_MEDIA)
            })["responseData"]?.jsonObject?.get("sceneItemId")
                ?.jsonPrimitive?.contentOrNull?.toLongOrNull()
        } catch (_: Throwable) {
            null
        }
        // Reusing the existing item avoids adding a second copy of the source to the scene.
        if (existingItemId != null) return existingItemId

        val createResp = obs.request("CreateSceneItem", buildJsonObject {
            put("sceneName", sceneName)
            put("sourceName", REPLAY_MEDIA)
            put("sceneItemEnabled", false)
        })
        return createResp["responseData"]?.jsonObject?.get("sceneItemId")
            ?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L
    }

    /**
     * Fit a source to the stream canvas AND reset its transform
     * to defaults, so previously set position/scale values are not
     * inherited. We set positionX/Y to 0, bounds to the full canvas
     * (falling back to 1920x1080), mode to scale-to-inner-bounds, and
     * alignment to center, so OBS stretches the source to fill the canvas.
     */
    private suspend fun fitItemToCanvas(sceneName: String, itemId: Long) {
        val canvas = obs.request("GetVideoSettings")
        // Falls back when the field is missing or not an integer string, e.g. a value like
        // "1920.0".
        val baseW = canvas["responseData"]?.jsonObject?.get("baseWidth")?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 1920
        val baseH = canvas["responseData"]?.jsonObject?.get("baseHeight")?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 1080
        obs.request("SetSceneItemTransform", buildJsonObject {
            put("sceneName", sceneName)
            put("sceneItemId", itemId)
            put("sceneItemTransform", buildJsonObject {
                put("positionX", 0.0)
                put("positionY", 0.0)
                put("boundsType", "OBS_BOUNDS_SCALE_INNER")
                put("boundsAlignment", 0)
                put("boundsWidth", baseW.toDouble())
                put("boundsHeight", baseH.toDouble())
            })
        })
    }

    /** Show / hide a single scene item. */
    private suspend fun setItemEnabled(sceneName: String, itemId: Long, enabled: Boolean) {
        obs.request("SetSceneItemEnabled", buildJsonObject {
            put("sceneName", sceneName)
            put("sceneItemId", itemId)
            put("sceneItemEnabled", enabled)
        })
    }

    /**
     * Move the replay item to the top of the scene's z-order, then put
     * the overlay back above it. OBS expects sceneItemIndex as the
     * ABSOLUTE position in the list (0 = bottom of stack). List
     * size - 1 means top.
     */
    private suspend fun reorderForReplay(sceneName: String, replayItemId: Long) {
        // Resolve indices.
        val resp = obs.request("GetSceneItemList", buildJsonObject {
            put("sceneName", sceneName)
        })
        // Without a sceneItems array nothing is reordered, not even the replay.
        val items: JsonArray = resp["responseData"]?.jsonObject?.get("sceneItems")?.jsonArray
            ?: return
        val overlayItem = items.firstOrNull {
            // Only the first item with this source name is moved.
            it.jsonObject["sourceName"]?.jsonPrimitive?.contentOrNull == "RenlaDex Overlay"
        }?.jsonObject
        val overlayId = overlayItem?.get("sceneItemId")?.jsonPrimitive?.contentOrNull?.toLongOrNull()
        // Both moves target this index, so order matters. Raising the replay first and then the
        // overlay leaves the overlay on top with the replay just below it. With 4 items, topIndex
        // is 3: the replay goes to 3, then the overlay takes 3 and shifts the replay to 2.
        val topIndex = items.size - 1

        // Raise the replay item to the top of the stack.
        obs.request("SetSceneItemIndex", buildJsonObject {
            put("sceneName", sceneName)
            put("sceneItemId", replayItemId)
            put("sceneItemIndex", topIndex)
        })
        // Re-assert the overlay at the very top so the score graphics
        // stay visible over the replay.
        if (overlayId != null) {
            // This runs only when an item named exactly "RenlaDex Overlay" has an integer id.
            // Otherwise the replay stays at the top.
            obs.request("SetSceneItemIndex", buildJsonObject {
                put("sceneName", sceneName)
                put("sceneItemId", overlayId)
                put("sceneItemIndex", topIndex)
            })
        }
    }

    /**
     * Make sure the WHOOSH media source exists in the scene, then
     * restart it so the file plays again from the start.
     */
    private suspend fun ensureWhooshAndPlay(sceneName: String) {
        // The restart is sent only after ensureWhooshSource returns, so it targets the input that
        // call prepared.
        ensureWhooshSource(sceneName)
        // Restart seeks the media input to 0 and plays it.
        obs.request("TriggerMediaInputAction", buildJsonObject {
            put("inputName", WHOOSH_INPUT)
            put("mediaAction", "OBS_WEBSOCKET_MEDIA_INPUT_ACTION_RESTART")
        })
    }

    // ── WHOOSH audio source ────────────────────────────────────────────────────

    private suspend fun ensureWhooshSource(sceneName: String) {
        // With no path set, nothing is created or updated.
        val path = whooshPath ?: return
        val inputs = obs.request("GetInputList")["responseData"]?.jsonObject?.get("inputs")?.jsonArray
            ?.map { it.jsonObject["inputName"]?.jsonPrimitive?.contentOrNull ?: "" }
            ?: emptyList()
        val settings = buildJsonObject {
            put("local_file", path)
            put("is_local_file", true)
            put("looping", false)
            put("restart_on_activate", false)
            put("close_when_inactive", false)
        }
        // Reusing the existing input avoids a duplicate-name create; overlay true merges these
        // settings into the current ones instead of replacing them all. The input is only placed
        // in sceneName when it is first created.
        if (inputs.contains(WHOOSH_INPUT)) {
            obs.request("SetInputSettings", buildJsonObject {
                put("inputName", WHOOSH_INPUT)
                put("inputSettings", settings)
                put("overlay", true)
            })
        } else {
            obs.request("CreateInput", buildJsonObject {
                put("sceneName", sceneName)
                put("inputName", WHOOSH_INPUT)
                put("inputKind", "ffmpeg_source")
                put("inputSettings", settings)
                put("sceneItemEnabled", true)
            })
        }
        // Failures here are ignored, so the input stays set up even if monitoring or unmuting is
        // rejected.
        runCatching {
            // Tell OBS to route this source to Monitor AND Stream output
            obs.request("SetInputAudioMonitorType", buildJsonObject {
                put("inputName", WHOOSH_INPUT)
                put("monitorType", "OBS_MONITORING_TYPE_MONITOR_AND_OUTPUT")
            })
        }
        // Ensure the source is not muted at OBS level
        runCatching {
            obs.request("SetInputMute", buildJsonObject {
                put("inputName", WHOOSH_INPUT)
                put("inputMuted", false)
            })
        }
    }

    private suspend fun muteOtherInputs(mute: Boolean) {
        val res        = obs.request("GetInputList")
        // A reply without data or inputs leaves every input unchanged.
        val responseData = res["responseData"]?.jsonObject ?: return
        val inputs     = responseData["inputs"]?.jsonArray ?: return
        for (input in inputs) {
            val obj  = input.jsonObject
            val name = obj["inputName"]?.jsonPrimitive?.contentOrNull ?: continue
            if (name == REPLAY_MEDIA) continue
            val kind = obj["inputKind"]?.jsonPrimitive?.contentOrNull ?: ""
            // Kinds are matched by substring, so any kind containing "audio", "input" or
            // "av_capture" is muted or unmuted.
            if ("audio" in kind || "input" in kind || "av_capture" in kind) {
                // Each input's failure is swallowed so the remaining inputs are still processed.
                runCatching {
                    obs.request("SetInputMute", buildJsonObject {
                        put("inputName", name)
                        put("inputMuted", mute)
                    })
                }
            }
        }
    }

    suspend fun stopAndReturn(previousScene: String?) {
        // With a null or blank previous scene, the program scene is left as it is.
        if (previousScene.isNullOrBlank()) {
            return
        }
        // A failure to switch back is swallowed, so stopping never throws from this step.
        runCatching {
            setProgramScene(previousScene)
        }
    }

    private suspend fun ensureReplayScene(
        clipPath: String,
        seekMs: Long,
        speedPercent: Int,
    ) {
        val root = obs.request("GetSceneList")
        val scenes = root["responseData"]?.jsonObject
            ?.get("scenes")?.jsonArray
            ?.map { it.jsonObject["sceneName"]?.jsonPrimitive?.contentOrNull ?: "" }
            ?: emptyList()
        val exists = REPLAY_SCENE in scenes
        // The scene is created first because CreateInput below adds the source to this scene.
        if (!exists) {
            obs.request(
                "CreateScene",
                buildJsonObject { put("sceneName", REPLAY_SCENE) }
            )
        }

        // A failed lookup or an unexpected response is treated as "no items"
        val items = runCatching {
            obs.request(
                "GetSceneItemList",
                buildJsonObject { put("sceneName", REPLAY_SCENE) }
            )["responseData"]?.jsonObject
                ?.get("sceneItems")?.jsonArray
        }.getOrNull()
        // When the item lookup failed, this is false, so a new input is created even if one
        // already exists.
        val hasSource = items?.any {
            it.jsonObject["sourceName"]?.jsonPrimitive?.contentOrNull == REPLAY_MEDIA
        } ?: false

        // One settings object serves both updating an existing source and creating a new one.
        val mediaSettings = buildJsonObject {
            put("local_file", clipPath)
            put("is_local_file", true)
            put("looping", false)
            put("restart_on_activate", true)
            put("close_when_inactive", true)
            put("seek_to", seekMs)
            put("speed_percent", speedPercent)
            put("clear_on_media_end", true)
        }

        // overlay true merges these keys into the input's current settings and keeps any keys not
        // listed here.
        if (hasSource) {
            obs.request(
                "SetInputSettings",
                buildJsonObject {
                    put("inputName", REPLAY_MEDIA)
                    put("inputSettings", mediaSettings)
                    put("overlay", true)
                }
            )
        } else {
            obs.request(
                "CreateInput",
                buildJsonObject {
                    put("sceneName", REPLAY_SCENE)
                    put("inputName", REPLAY_MEDIA)
                    put("inputKind", "ffmpeg_source")
                    put("inputSettings", mediaSettings)
                    put("sceneItemEnabled", true)
                }
            )
        }
    }

    /**
     * **Returns the OBS program-scene name**, or `null` if it can't be read.
     */
    suspend fun currentProgramScene(): String? {
        // OBS-crash guard: asking obs-websocket for the current program scene while OBS has
        // ZERO scenes crashes it. If OBS has no scenes, create a default one and make it
        // current first. No-op when scenes already exist.
        runCatching { obs.request("GetSceneList") }.getOrNull()?.let { sl ->
            val scenes = sl["responseData"]?.jsonObject?.get("scenes")?.jsonArray
            // A missing or unreadable scenes array is left alone. Only a list that is present and
            // empty triggers creation.
            if (scenes != null && scenes.isEmpty()) {
                println("[prewarm] OBS has zero scenes — creating '$DEFAULT_SCENE' as default to avoid obs-websocket crash")
                runCatching { obs.request("CreateScene", buildJsonObject { put("sceneName", DEFAULT_SCENE) }) }
                // Runs even if CreateScene failed, and neither failure stops the read below.
                runCatching { obs.request("SetCurrentProgramScene", buildJsonObject { put("sceneName", DEFAULT_SCENE) }) }
            }
        }
        // Any request failure yields null instead of throwing.
        val resp = runCatching { obs.request("GetCurrentProgramScene") }.getOrNull()
            ?: return null
        // Reads currentProgramSceneName and falls back to sceneName. Returns null when neither is
        // present as a primitive.
        return resp["responseData"]?.jsonObject
            ?.get("currentProgramSceneName")?.jsonPrimitive?.contentOrNull
            ?: resp["responseData"]?.jsonObject?.get("sceneName")?.jsonPrimitive?.contentOrNull
    }

    private suspend fun setProgramScene(name: String) {
        // Unlike the calls above, failures here propagate to the caller.
        obs.request("SetCurrentProgramScene", buildJsonObject { put("sceneName", name) })
    }
}
