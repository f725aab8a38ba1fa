/*
 * Loads one page of tournaments, optionally filtered by search text, and reports whether another
 * page follows; the list may sit under tournaments or data and the marker under nextPage or
 * next_page_url.
 */
package com.renladex.studio.api

import io.ktor.http.encodeURLParameter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

internal suspend fun RenlaDexApi.getTournaments(query: String, page: Int): RenlaDexApi.TournamentsPage =
    withContext(Dispatchers.IO) {
        // A blank query adds no q; page 2 with "a b" requests ?page=2&q=a%20b.
        val q = if (query.isNotBlank()) "&q=${query.encodeURLParameter()}" else ""
        val resp = request("GET", "/user/tournaments?page=$page$q", null)
            ?: return@withContext RenlaDexApi.TournamentsPage(emptyList(), morePages = false)
        val obj = resp.jsonObject
        val arr = (obj["tournaments"] as? JsonArray) ?: (obj["data"] as? JsonArray)
            ?: return@withContext RenlaDexApi.TournamentsPage(emptyList(), morePages = false)
        val nextPage = obj["nextPage"] ?: obj["next_page_url"]
        // Only a non-null primitive marker means more pages: 3 or a URL gives true; null, a
        // missing key or an object gives false.
        val hasNext = !(nextPage == null || nextPage is JsonNull || (nextPage as? JsonPrimitive)?.contentOrNull == null)
        val items = arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // Entries without a numeric id are dropped; name defaults to empty text, and a null or
            // non-primitive logo becomes null.
            val id = o["id"]?.jsonPrimitive?.longOrNull ?: return@mapNotNull null
            val name = o["name"]?.jsonPrimitive?.contentOrNull ?: ""
            val logo = o["logo"]?.let { if (it is JsonNull) null else (it as? JsonPrimitive)?.contentOrNull }
            RenlaDexApi.Tournament(id, name, logo)
        }
        RenlaDexApi.TournamentsPage(items, hasNext)
    }
