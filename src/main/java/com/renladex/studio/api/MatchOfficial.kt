/*
 * Holds one match official's id, name, official type and type key.
 */
package com.renladex.studio.api

data class MatchOfficial(val id: Long, val name: String, val officialType: String, val officialTypeKey: String)
