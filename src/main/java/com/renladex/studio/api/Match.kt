/*
 * Carries one match's teams, series, venue, status, date and overs format as a serializable value.
 */
package com.renladex.studio.api

import kotlinx.serialization.Serializable

/**
 * Only id and name are required when decoding; any absent field takes its default shown here.
 */
@Serializable
data class Match(
    val id: Long,
    val name: String,
    val teamA: String = "",
    val teamAShort: String = "",
    val teamB: String = "",
    val teamBShort: String = "",
    val series: String = "",
    val matchNumber: String = "",
    val location: String = "",
    val status: String = "",
    val date: String = "",
    val limitedOvers: Boolean = true,
    val overs: Int = 0,
)
