/*
 * Asks the YouTube Data API for one video's live-streaming details and snippet with a bearer
 * token, then converts the chosen timestamp to epoch milliseconds. It runs on Dispatchers.IO via
 * the api's httpClient; a bad status, no items or any thrown error gives null.
 */
package com.renladex.studio.api

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/// Returns the video's start time in Unix ms, or null when neither time
/// is present or the request fails.
internal suspend fun RenlaDexApi.getYouTubeVideoStartTime(
    videoId: String,
    accessToken: String,
): Long? = withContext(Dispatchers.IO) {
    val url = "https://www.googleapis.com/youtube/v3/videos?part=liveStreamingDetails,snippet&id=$videoId"
    try {
        val response = httpClient.get {
            url(url)
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        // A non-success status returns null before the body is read.
        if (!isSuccess(response.status)) {
            return@withContext null
        }
        val text = response.bodyAsText()
        val root = Json.parseToJsonElement(text).jsonObject
        // Only the first item is read; an empty or missing items list gives null.
        val first = root["items"]?.jsonArray?.firstOrNull()?.jsonObject ?: return@withContext null
        // actualStartTime first, then snippet.publishedAt.
        val livestream = first["liveStreamingDetails"]?.jsonObject
        val actualStart = livestream?.get("actualStartTime")?.jsonPrimitive?.contentOrNull
        // Instant.parse expects ISO-8601 text; a malformed value throws and is turned into null by
        // the catch below.
        if (actualStart != null) return@withContext Instant.parse(actualStart).toEpochMilliseconds()
        val snippet = first["snippet"]?.jsonObject
        val publishedAt = snippet?.get("publishedAt")?.jsonPrimitive?.contentOrNull
        if (publishedAt != null) return@withContext Instant.parse(publishedAt).toEpochMilliseconds()
        null
    } catch (e: Throwable) {
        null
    }
}
