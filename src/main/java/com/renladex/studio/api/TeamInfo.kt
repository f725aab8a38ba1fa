/*
 * Holds a team's id, full name and short name.
 */
package com.renladex.studio.api

data class TeamInfo(val id: Long, val name: String, val short: String)
