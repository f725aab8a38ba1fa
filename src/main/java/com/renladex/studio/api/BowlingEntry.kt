/*
 * Per-player bowling row; overs is held as text, not a number.
 */
package com.renladex.studio.api

data class BowlingEntry(
    val playerId: Long,
    val playerName: String,
    val overs: String,
    val runs: Int,
    val wickets: Int,
)
