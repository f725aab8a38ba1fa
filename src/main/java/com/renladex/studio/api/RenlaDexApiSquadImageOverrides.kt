/*
 * Fetches image overrides for several players in one GET and maps each player id to its override;
 * a missing response, non-object body or missing data array gives an empty map.
 */
package com.renladex.studio.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

internal suspend fun RenlaDexApi.getSquadImageOverrides(playerIds: List<Long>): Map<Long, RenlaDexApi.PlayerImageOverride> =
    withContext(Dispatchers.IO) {
        // An empty list returns at once without a request.
        if (playerIds.isEmpty()) return@withContext emptyMap()
        // Ids are comma-joined, e.g. [7, 12] gives playerIds=7,12.
        val param = playerIds.joinToString(",")
        val json = request("GET", "/overlay-control/player-image?playerIds=$param", null) ?: return@withContext emptyMap()
        val data = (json as? JsonObject)?.get("data") as? JsonArray ?: return@withContext emptyMap()
        data.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // Entries lacking a numeric playerId, the map key, are dropped; toMap keeps the last
            // entry for a repeated id.
            val pid = o["playerId"]?.jsonPrimitive?.longOrNull ?: return@mapNotNull null
            Pair(pid, RenlaDexApi.PlayerImageOverride(
                id = o["id"]?.jsonPrimitive?.longOrNull ?: 0L,
                playerId = pid,
                userId = o["userId"]?.jsonPrimitive?.longOrNull ?: 0L,
                thumb = o["thumb"]?.jsonPrimitive?.contentOrNull ?: "",
                updatedAt = o["updatedAt"]?.jsonPrimitive?.contentOrNull,
            ))
        }.toMap()
    }
