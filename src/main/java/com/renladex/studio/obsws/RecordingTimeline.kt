package com.renladex.studio.obsws

import com.renladex.studio.db.RenlaDexDb
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Tracks OBS recording segments so a match ball can be mapped to the
 * recording file and the seek offset inside it.
 *
 * Timeline:
 *  1. OBS fires `RecordStateChanged` with `OBS_WEBSOCKET_OUTPUT_STARTED` and
 *     an optional `outputPath`. We open a recording_sessions row whose
 *     started_at = the moment the event arrives, and file_path = whatever
 *     OBS handed us (or the newest matching file in the record directory
 *     written since the start).
 *  2. A ball timestamp resolves to `(file, seek)`:
 *       seek = (ballUtcMs - session.started_at) / 1000.0
 *  3. OBS emits `OBS_WEBSOCKET_OUTPUT_STOPPED`; we close the session row
 *     (ended_at = now).
 */
class RecordingTimeline(
    private val obs: ObsWsClient,
    private val db: RenlaDexDb,
    private val scope: CoroutineScope,
) {
    /** File name prefix of this match's recordings. */
    private val _matchPrefix = MutableStateFlow<String?>(null)
    val matchPrefix: StateFlow<String?> = _matchPrefix.asStateFlow()

    @Volatile private var currentMatchId: Long = 0L

    private val _recordDirectory = MutableStateFlow<String?>(null)
    val recordDirectory: StateFlow<String?> = _recordDirectory.asStateFlow()

    /** Start time of the most recent session; kept after the session stops. */
    private val _lastStartedAtUtcMs = MutableStateFlow<Long?>(null)
    val lastStartedAtUtcMs: StateFlow<Long?> = _lastStartedAtUtcMs.asStateFlow()

    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    /** Wall-clock ms when the current session started. */
    private val _startedAtUtcMs = MutableStateFlow<Long?>(null)
    val startedAtUtcMs: StateFlow<Long?> = _startedAtUtcMs.asStateFlow()

    private val _outputPath = MutableStateFlow<String?>(null)
    val outputPath: StateFlow<String?> = _outputPath.asStateFlow()

    /** Id of the current open recording_sessions row, if any. */
    @Volatile private var activeSessionId: Long? = null

    private var eventJob: Job? = null

    fun setMatchPrefix(prefix: String?) { _matchPrefix.value = prefix }

    fun setMatchId(matchId: Long) { currentMatchId = matchId }

    fun start() {
        // A second call while collecting does nothing.
        if (eventJob != null) return
        eventJob = scope.launch {
            obs.events.collect { evt -> handleEvent(evt) }
        }
    }

    fun stop() { eventJob?.cancel(); eventJob = null }

    // ---- Public API ------------------------------------------------------

    /**
     * Resolve the (recording-file, seek-seconds) pair to jump to when
     * replaying the ball at [ballUtcMs]. Returns `null` if no session covers
     * that timestamp (e.g. ball recorded before the first start or after the
     * last stop).
     */
    suspend fun resolveReplayFor(ballUtcMs: Long): Resolution? = withContext(Dispatchers.Default) {
        // Zero means no match has been set, so there is nothing to look up.
        if (currentMatchId == 0L) return@withContext null
        // A failed query is reported the same way as a ball no session covers.
        val sessions = runCatching {
            db.recordingSessionQueries.forMatch(currentMatchId.toString()).executeAsList()
        }.getOrNull() ?: return@withContext null
        // Newest session whose window contains the ball.
        val nowMs = Clock.System.now().toEpochMilliseconds()
        // Newest start first, so when windows overlap the most recent recording wins.
        val match = sessions
            .sortedByDescending { it.started_at }
            .firstOrNull { s ->
                val end = s.ended_at ?: nowMs
                s.started_at <= ballUtcMs && ballUtcMs <= end
            } ?: return@withContext null
        // Offset from the session start in seconds, e.g. started_at 1_000_000 and ball 1_012_500
        // give 12.5. The window check already keeps it from going below zero.
        val seekSec = ((ballUtcMs - match.started_at) / 1000.0).coerceAtLeast(0.0)
        Resolution(match.file_path, seekSec)
    }

    data class Resolution(val filePath: String, val seekSec: Double)

    // ---- Internal: OBS events --------------------------------------------

    internal fun handleEvent(evt: JsonObject) {
        val type = evt["eventType"]?.jsonPrimitive?.contentOrNull ?: return
        /**
         * Missing eventData yields no state, so the event is ignored.
         */
        val data = evt["eventData"]?.jsonObject ?: JsonObject(emptyMap())
        when (type) {
            "RecordStateChanged" -> {
                val state = data["outputState"]?.jsonPrimitive?.contentOrNull
                val path = data["outputPath"]?.jsonPrimitive?.contentOrNull
                // Each state change runs in its own coroutine so the 700 ms wait below does not
                // hold up later events. A stop can therefore be applied while a start is still
                // waiting.
                scope.launch { applyRecordState(state, path) }
            }
        }
    }

    private suspend fun applyRecordState(state: String?, path: String?) {
        when (state) {
            "OBS_WEBSOCKET_OUTPUT_STARTED" -> {
                val nowMs = Clock.System.now().toEpochMilliseconds()
                _startedAtUtcMs.value = nowMs
                // Unlike startedAtUtcMs, this is not cleared on stop.
                _lastStartedAtUtcMs.value = nowMs
                _isRecording.value = true
                // A blank path never overwrites a known one.
                if (!path.isNullOrBlank()) _outputPath.value = path
                openSessionRow(nowMs, path)
                // The path came from OBS or from the scan in openSessionRow, so no wait is needed.
                if (!_outputPath.value.isNullOrBlank()) return
                // No path from OBS yet: give it a moment to create the file, then look for it.
                delay(700L)
                val resolved = scanLatestRecording(nowMs) ?: return
                // A stop, or a newer start, during the wait leaves this session's path alone.
                if (_startedAtUtcMs.value != nowMs) return
                _outputPath.value = resolved
                updateSessionPath(resolved)
            }
            "OBS_WEBSOCKET_OUTPUT_STOPPED" -> {
                val nowMs = Clock.System.now().toEpochMilliseconds()
                _isRecording.value = false
                closeActiveSession(nowMs)
                _startedAtUtcMs.value = null
                _outputPath.value = null
            }
        }
    }

    private suspend fun openSessionRow(startedAtMs: Long, path: String?) {
        withContext(Dispatchers.Default) {
            if (currentMatchId == 0L) return@withContext
            // With no path from OBS, the newest matching file written since the start is used. If
            // none is found, an empty path is stored.
            val effectivePath = path ?: (scanLatestRecording(startedAtMs) ?: "")
            runCatching {
                db.recordingSessionQueries.insertSession(
                    currentMatchId.toString(),
                    effectivePath,
                    startedAtMs,
                )
                // Reads back the open row to learn its id. If this throws, runCatching swallows it
                // and the previous id is kept.
                val row = db.recordingSessionQueries.activeSession().executeAsOneOrNull()
                activeSessionId = row?.id
                // A path already set from the event is not replaced.
                if (effectivePath.isNotBlank() && _outputPath.value.isNullOrBlank()) {
                    _outputPath.value = effectivePath
                }
            }
        }
    }

    private suspend fun updateSessionPath(path: String) {
        withContext(Dispatchers.Default) {
            val id = activeSessionId ?: return@withContext
            // Replaces the empty file_path stored when OBS gave no path on start.
            runCatching {
                db.recordingSessionQueries.updateFilePath(path, id)
            }
        }
    }

    private suspend fun closeActiveSession(endedAtMs: Long) {
        withContext(Dispatchers.Default) {
            val id = activeSessionId ?: return@withContext
            runCatching {
                db.recordingSessionQueries.markEnded(endedAtMs, id)
            }
            // Cleared even if markEnded failed, so a later stop will not retry the same row.
            activeSessionId = null
        }
    }

    /**
     * Poll OBS for the current record state, in case no event arrives
     * (e.g. recording was already running when we attached).
     */
    suspend fun syncFromObs() {
        val r = runCatching { obs.request("GetRecordStatus") }.getOrNull() ?: return
        val d = r["responseData"]?.jsonObject ?: return
        val active = d["outputActive"]?.jsonPrimitive?.contentOrNull == "true"
        if (active) {
            val dur = d["outputDuration"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
            // outputDuration is elapsed ms, e.g. now 10_000_000 minus 90_000 gives a start of
            // 9_910_000.
            val startedMs = if (dur != null) {
                Clock.System.now().toEpochMilliseconds() - dur
            } else {
                // Without a duration, a known start is kept, otherwise now is used.
                _startedAtUtcMs.value ?: Clock.System.now().toEpochMilliseconds()
            }
            _startedAtUtcMs.value = startedMs
            _isRecording.value = true
            // Open a session row only if one isn't already open.
            if (activeSessionId == null) openSessionRow(startedMs, null)
        } else {
            // Closes a row only when a recording was believed active. A stale open row is left
            // alone otherwise.
            if (_isRecording.value && activeSessionId != null) {
                val now = Clock.System.now().toEpochMilliseconds()
                closeActiveSession(now)
            }
            _isRecording.value = false
            _startedAtUtcMs.value = null
            _outputPath.value = null
        }
    }

    /** Returns the cached OBS record directory, asking OBS once if unknown. */
    suspend fun ensureRecordDirectory(): String? {
        // Only a non-null directory is cached, so a failed lookup is retried on the next call.
        _recordDirectory.value?.let { return it }
        return lookupRecordDirectory()?.also { _recordDirectory.value = it }
    }

    /**
     * Newest video file in the record directory whose name starts with the match prefix and that
     * was written since [sinceMs] (less a second of slack), so an earlier recording is never taken.
     */
    private suspend fun scanLatestRecording(sinceMs: Long): String? {
        val dir = _recordDirectory.value
            ?: lookupRecordDirectory()?.also { _recordDirectory.value = it }
            ?: return null
        val folder = File(dir)
        if (!folder.isDirectory) return null
        // Without a prefix nothing is picked, which keeps other matches' files out.
        val prefix = _matchPrefix.value ?: return null
        // listFiles returns null on an I/O error, which yields null here. Among matches the newest
        // by modification time wins.
        val newest = folder.listFiles()
            ?.filter {
                it.isFile &&
                    it.name.startsWith(prefix) &&
                    it.lastModified() >= sinceMs - 1_000L &&
                    it.extension.lowercase() in setOf("ts", "mkv", "mp4", "mov", "flv")
            }
            ?.maxByOrNull { it.lastModified() }
            ?: return null
        return newest.absolutePath
    }

    /** Asks OBS for the record directory, falling back to the profile's output path settings. */
    private suspend fun lookupRecordDirectory(): String? {
        val resp = runCatching { obs.request("GetRecordDirectory") }.getOrNull()
        if (resp != null) {
            val dir = resp["responseData"]?.jsonObject?.get("recordDirectory")?.jsonPrimitive?.contentOrNull
            // A blank answer falls through to the profile settings.
            if (!dir.isNullOrBlank()) return dir
        }
        // Tried in order and the first non-blank value wins.
        val candidates = listOf(
            "SimpleOutput" to "FilePath",
            "AdvOut" to "RecFilePath",
            "AdvOut" to "FFFilePath",
        )
        for ((category, name) in candidates) {
            val v = runCatching {
                val r = obs.request(
                    "GetProfileParameter",
                    buildJsonObject {
                        put("parameterCategory", category)
                        put("parameterName", name)
                    },
                )
                val d = r["responseData"]?.jsonObject
                // Falls back to the profile default when the value is unset.
                d?.get("parameterValue")?.jsonPrimitive?.contentOrNull
                    ?: d?.get("defaultParameterValue")?.jsonPrimitive?.contentOrNull
            }.getOrNull()
            if (!v.isNullOrBlank()) return v
        }
        return null
    }
}
