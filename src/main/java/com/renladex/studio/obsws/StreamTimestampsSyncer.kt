package com.renladex.studio.obsws

import com.renladex.studio.api.RenlaDexApi
import com.renladex.studio.scoring.BallEventHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

/**
 * Watches the recording timeline and, when recording stops, posts the
 * ball-events of the finished session to the RenlaDex server.
 *
 * Every entry is anchored to the session's recording start so each one
 * carries a non-negative videoTimeMs relative to the start of the file.
 */
class StreamTimestampsSyncer(
    private val api: RenlaDexApi,
    private val ballEvents: BallEventHandler,
    private val timeline: RecordingTimeline,
    private val scope: CoroutineScope,
) {
    sealed interface Status {
        data object Idle : Status
        data class Syncing(val count: Int) : Status
        data class Synced(val count: Int) : Status
        data class Failed(val message: String) : Status
    }

    private val _status = MutableStateFlow<Status>(Status.Idle)
    val status: StateFlow<Status> = _status.asStateFlow()

    private var started = false

    /**
     * Bind the syncer. Observes the timeline and triggers a sync POST
     * when recording transitions true→false. Later calls are ignored.
     */
    fun start(matchIdProvider: () -> Long?) {
        if (started) return
        started = true

        // Watch isRecording; on falling edge post the finished session.
        var prevRec = timeline.isRecording.value
        // Seeded before launching so the StateFlow's first replayed value is not taken as a
        // falling edge.
        var prevStartMs = timeline.startedAtUtcMs.value
        scope.launch {
            timeline.isRecording.collect { rec ->
                val justStopped = prevRec && !rec
                // Read before prevStartMs is overwritten, so this holds the start time seen while
                // the session that just ended was recording.
                val startMs = prevStartMs
                val endMs = Clock.System.now().toEpochMilliseconds()
                prevRec = rec
                prevStartMs = timeline.startedAtUtcMs.value
                if (justStopped) {
                    // return@collect only skips this emission; collection continues, but a session
                    // ending without a match id or start time is never posted.
                    val mid = matchIdProvider() ?: return@collect
                    val sessionStartMs = startMs ?: return@collect
                    syncSession(matchId = mid, startEpochMs = sessionStartMs, endEpochMs = endMs)
                }
            }
        }
    }

    /** Manually trigger a sync without waiting for recording to stop. */
    suspend fun syncNow(matchId: Long) {
        // Nothing is posted if no recording start time is known.
        val startMs = timeline.startedAtUtcMs.value ?: return
        val endMs = Clock.System.now().toEpochMilliseconds()
        syncSession(matchId, startMs, endMs)
    }

    private suspend fun syncSession(matchId: Long, startEpochMs: Long, endEpochMs: Long) {
        val balls = ballEvents.allInningBalls.value
            .filter { it.utcMs in startEpochMs..endEpochMs && it.matchId == matchId }
        if (balls.isEmpty()) {
            // No POST is made when nothing falls in the window; this still reports success.
            _status.value = Status.Synced(0)
            return
        }
        _status.value = Status.Syncing(balls.size)
        // videoTimeMs is the offset into the file: a ball at start + 4500 ms gives 4500.
        val timestamps = balls.map { b ->
            RenlaDexApi.StreamTimestamp(
                ballId = b.ballId,
                inningId = b.inningId,
                ballNumber = b.ballNumber,
                videoTimeMs = (b.utcMs - startEpochMs).coerceAtLeast(0L),
                eventUnixMs = b.utcMs,
                eventType = b.eventType.takeIf { it.isNotBlank() },
                strikerRuns = b.runs,
                isWicket = b.wicket,
                isBoundary = b.boundary,
                strikerName = b.batsmanName.takeIf { it.isNotBlank() },
                bowlerName = b.bowlerName.takeIf { it.isNotBlank() },
            )
        }
        // A thrown exception is reported the same way as a false reply from the server.
        val ok = runCatching { api.syncStreamTimestamps(matchId, null, timestamps) }
            .getOrElse { false }
        _status.value = if (ok) Status.Synced(balls.size)
                       else Status.Failed("Server rejected ${balls.size} timestamps")
    }
}
