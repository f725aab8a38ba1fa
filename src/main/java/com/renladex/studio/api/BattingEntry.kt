/*
 * Immutable per-player batting row; data class gives value equality and copy.
 */
package com.renladex.studio.api

data class BattingEntry(
    val playerId: Long,
    val playerName: String,
    val score: Int,
    val ballsPlayed: Int,
    val fours: Int,
    val sixes: Int,
    val out: Boolean,
)
