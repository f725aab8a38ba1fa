/*
 * Holds an inning number with batter and bowler strings as one value.
 */
package com.renladex.studio.highlight

internal data class IngestBallMeta(
    val inning: Int,
    val batter: String,
    val bowler: String,
)
