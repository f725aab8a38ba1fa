@file:JvmName("BallTimelineStateKt")

package com.renladex.studio.scoring

import com.renladex.studio.db.Stream_ball_timestamps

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
