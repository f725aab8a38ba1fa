/*
 * Holds one note row keyed to a match, inning and event, with nullable ball, score, wicket and
 * saved-runs fields.
 */
package com.renladex.studio.db

data class Match_innings_notes(
    val id_match: Long,
    val id_inning: Long,
    val id_event: Long,
    val local_id: String,
    val ball_number: String?,
    val id_type: Long,
    val score_at: Long?,
    val wicket_at: Long?,
    val note: String,
    val saved_runs: Long?,
    val synced: Long,
    val created_at: Long,
    val updated_at: Long,
)
