package com.renladex.studio.obsws

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ReplayBroadcastController(
    private val obs: ObsWsClient,
    private val scope: CoroutineScope,
) {

    companion object {
        const val REPLAY_SCENE = "RenlaDex Replay"
        const val REPLAY_MEDIA = "RenlaDex Replay Source"
        const val WHOOSH_INPUT = "RenlaDex WHOOSH"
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

    @Volatile
    private var liveScene: String? = null

    @Volatile
    private var liveSceneItemId: Long? = null

    @Volatile
    private var autoHideJob: Job? = null

    @Volatile
    private var remainingMs: Long = 0L

    @Volatile
    private var endsAtUtcMs: Long = 0L

    @Volatile
    private var isPaused: Boolean = false

    @Volatile
    private var lastClipInSec: Double = 0.0

    private val _broadcastTimePosMs = MutableStateFlow(0L)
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
            val code = response.jsonObject["requestStatus"]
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
}
