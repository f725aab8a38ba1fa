/*
 * Holds the inning, batter and bowler names and ids, plus a Float epoch-seconds time.
 */
package com.renladex.studio.highlight

internal data class StreamTimestampBallMeta(
    val inningNumber: Int,
    val batter: String,
    val bowler: String,
    val batsmanId: Long,
    val bowlerId: Long,
    val ballEpochSec: Float,
)
