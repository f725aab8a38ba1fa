/*
 * Immutable record of one innings, joining its score totals to its balls and its batting and
 * bowling entries.
 */
package com.renladex.studio.api

data class HighlightInning(
    val id: Long,
    val inningNumber: Int,
    val battingTeamId: Long,
    val fieldingTeamId: Long,
    val score: Int,
    val wickets: Int,
    val overs: String,
    val balls: List<HighlightBall>,
    val battingInning: List<BattingEntry>,
    val bowlingInning: List<BowlingEntry>
)
