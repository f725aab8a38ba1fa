/*
 * One page of matches, plus a flag saying whether more pages follow.
 */
package com.renladex.studio.api

data class MatchesResponse(
    val matches: List<Match> = emptyList(),
    val hasNextPage: Boolean = false,
)
