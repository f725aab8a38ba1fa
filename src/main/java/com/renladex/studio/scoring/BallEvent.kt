/*
 * Records one scored ball, tying it to its match and inning along with stream, start and UTC
 * timestamps.
 */
package com.renladex.studio.scoring

/**
 * Optional ids default to null and text fields default to empty strings.
 */
data class BallEvent(
    val matchId: Long,
    val inningId: Long,
    val ballNumber: String,
    val ballId: Long? = null,
    val sessionId: Long? = null,
    val streamUptimeMs: Long,
    val actualStartMs: Long,
    val utcMs: Long,
    val runs: Int = 0,
    val extraRuns: Int = 0,
    val wicket: Boolean = false,
    val boundary: Boolean = false,
    val batsmanName: String = "",
    val bowlerName: String = "",
    val eventType: String = "",
    val localId: String = "",
    val synced: Boolean = false
)
