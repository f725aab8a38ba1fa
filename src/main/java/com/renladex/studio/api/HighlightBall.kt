/*
 * Immutable record of one delivery: runs, optional extra and dismissal types, wicket and boundary
 * flags, and player ids.
 */
package com.renladex.studio.api

data class HighlightBall(
    val id: Long,
    val over: Int,
    val ball: String,
    val runs: Int,
    val extraRuns: Int,
    val extraType: String?,
    val wicket: Boolean,
    val outType: String?,
    val boundary: Boolean,
    val batsmanId: Long,
    val bowlerId: Long,
    val createdAt: String
)
