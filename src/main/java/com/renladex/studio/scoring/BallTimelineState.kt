package com.renladex.studio.scoring

import com.renladex.studio.db.RenlaDexDb
import com.renladex.studio.db.Stream_ball_timestamps
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Timeline of recent [BallEvent]s for the current match, newest first.
 *
 * - Subscribes to [BallEventHandler.events] and prepends events of the current match,
 *   keeping at most [MAX_ROWS] entries.
 * - On match switch, repopulates from the database (most recent [MAX_ROWS] rows).
 */
class BallTimelineState(
    private val db: RenlaDexDb,
    private val handler: BallEventHandler,
    private val scope: CoroutineScope,
) {
    private val _events = MutableStateFlow<List<BallEvent>>(emptyList())
    val events: StateFlow<List<BallEvent>> = _events.asStateFlow()

    /**
     * Zero means no match is set; reset returns to it.
     */
    @Volatile private var currentMatchId: Long = 0

    init {
        scope.launch {
            handler.events.collect { ev ->
                if (ev.matchId != currentMatchId) return@collect
                // Prepending then trimming drops the oldest entry: with 50 shown, a new ball makes
                // 51 and the last is cut.
                _events.value = (listOf(ev) + _events.value).take(MAX_ROWS)
            }
        }
    }

    fun setMatchId(matchId: Long) {
        currentMatchId = matchId
        scope.launch {
            // The query runs on the Default dispatcher, not on the scope's own.
            val rows = withContext(Dispatchers.Default) {
                db.streamBallTimestampQueries.selectAll(matchId).executeAsList()
            }
            // takeLast then reversed gives newest first only when selectAll returns rows in
            // ascending order; it keeps the final 50 of them.
            val recent = rows.takeLast(MAX_ROWS).map { row -> row.toBallEvent() }
            // A reset or another match set while the query ran keeps its own timeline.
            if (currentMatchId != matchId) return@launch
            _events.value = recent.reversed()
        }
    }

    fun reset() {
        currentMatchId = 0
        _events.value = emptyList()
    }

    companion object {
        const val MAX_ROWS = 50
    }
}

/** Maps a Stream_ball_timestamps row to BallEvent. */
fun Stream_ball_timestamps.toBallEvent(): BallEvent = BallEvent(
    match_id,
    inning_id,
    ball_number,
    ball_id,
    session_id,
    stream_uptime_ms,
    actual_start_ms,
    utc_ms,
    runs.toInt(),
    extra_runs.toInt(),
    wicket != 0L,
    boundary != 0L,
    batsman_name,
    bowler_name,
    event_type,
    local_id,
    synced != 0L,
)

/** Converts a database row to a [BallEvent]. */
fun toBallEventForPicker(row: Stream_ball_timestamps): BallEvent = row.toBallEvent()
