package com.renladex.studio.db

// One timestamp row per ball, keyed by (match_id, inning_id, ball_number).
data class Stream_ball_timestamps (
 val match_id: Long,
 val inning_id: Long,
 val ball_number: String,
 val ball_id: Long?,
 val session_id: Long?,
 val stream_uptime_ms: Long,
 val utc_ms: Long,
 val runs: Long,
 val extra_runs: Long,
 val wicket: Long,
 val boundary: Long,
 val batsman_name: String,
 val bowler_name: String,
 val event_type: String,
 val synced: Long,
 val local_id: String,
 val actual_start_ms: Long
)
