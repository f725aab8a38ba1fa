/*
 * Immutable record of a whole match: two teams, over limit and type, its innings, plus nullable
 * video timing strings and nullable series details.
 */
package com.renladex.studio.api

data class HighlightMatchData(
    val id: Long,
    val teamA: TeamInfo,
    val teamB: TeamInfo,
    val overs: Int,
    val matchType: String,
    val innings: List<HighlightInning>,
    val videoId: String?,

    val videoStartTime: String?,
    val videoEndTime: String?,
    val videoDuration: String?,

    // Series Info
    val seriesId: Long?,
    val seriesName: String?,
    val resultDescription: String?,
    val round: String?
)
