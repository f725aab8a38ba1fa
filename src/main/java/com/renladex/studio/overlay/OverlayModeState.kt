package com.renladex.studio.overlay

import com.renladex.studio.api.RENLADEX_CLIENT_HEADER
import com.renladex.studio.api.RENLADEX_CLIENT_VALUE
import com.renladex.studio.api.RENLADEX_PACKAGE
import com.renladex.studio.api.RENLADEX_PACKAGE_HEADER
import com.renladex.studio.api.RENLADEX_PLATFORM_HEADER
import com.renladex.studio.api.RENLADEX_PLATFORM_VALUE
import com.renladex.studio.api.RENLADEX_STUDIO_VERSION
import com.renladex.studio.api.RENLADEX_VERSION_HEADER
import com.renladex.studio.api.RenlaDexApi
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * HTTP-backed cache for the overlay-control mode (auto vs manual) plus
 * the ability to push changes upstream.
 *
 *   GET  /overlay-control/mode/{matchId}   → { data: { mode } } or { mode }
 *   POST /overlay-control/mode/{matchId}   with body { mode }
 *
 * Failed requests leave the mode unknown (null) on fetch and are ignored
 * on write.
 */
class OverlayModeState(
    private val api: RenlaDexApi,
    private val httpClient: HttpClient,
    private val publisher: OverlayCommandPublisher,
    private val scope: CoroutineScope,
) {
    private val _mode = MutableStateFlow<OverlayCommandPublisher.Mode?>(null)
    val mode: StateFlow<OverlayCommandPublisher.Mode?> = _mode.asStateFlow()

    /** Bumped by every fetch, set and clear, so a fetch that answers late cannot undo a newer one. */
    @Volatile private var generation = 0

    fun fetchFor(matchId: Long) {
        val asked = ++generation
        scope.launch {
            val resolved = runCatching {
                val resp: JsonElement = httpClient.get("${api.apiBaseUrl}/overlay-control/mode/$matchId") {
                    applyAuthHeaders(this)
                }.body()
                // Accepts either { data: { mode } } or a top-level { mode }.
                val data = resp.jsonObject["data"]?.jsonObject
                // The nested "data.mode" wins. The top-level "mode" is read only when "data" is
                // missing or has no usable "mode".
                val raw = data?.get("mode")?.jsonPrimitive?.contentOrNull
                    ?: resp.jsonObject["mode"]?.jsonPrimitive?.contentOrNull
                when (raw) {
                    "auto" -> OverlayCommandPublisher.Mode.Auto
                    "manual" -> OverlayCommandPublisher.Mode.Manual
                    else -> null
                }
            }.getOrNull()
            // Any failure (network error, a non-object body, a non-primitive "mode" or an
            // unrecognised string) is caught by runCatching and stored as null, replacing any mode
            // that was known before.
            if (asked == generation) _mode.value = resolved
        }
    }

    /**
     * The local flow and the publisher change first, so the UI reflects the new mode at once. The
     * POST runs afterwards and its failure is swallowed, so the local value stays even if the
     * server never records it.
     */
    fun setMode(matchId: Long, next: OverlayCommandPublisher.Mode) {
        generation++
        _mode.value = next
        publisher.setMode(matchId, next)
        scope.launch {
            runCatching {
                httpClient.post("${api.apiBaseUrl}/overlay-control/mode/$matchId") {
                    applyAuthHeaders(this)
                    contentType(ContentType.Application.Json)
                    setBody(buildJsonObject { put("mode", next.wire) })
                }
            }
        }
    }

    /** Forgets the mode; it is unknown until the next [fetchFor]. */
    fun clear() {
        generation++
        _mode.value = null
    }

    /** Accept, client identity and, when logged in, bearer auth headers. */
    private fun applyAuthHeaders(b: HttpRequestBuilder) {
        b.headers {
            append(HttpHeaders.Accept, "application/json")
            append("signature", "YOUR_APP_SIGNATURE")
            append(RENLADEX_PLATFORM_HEADER, RENLADEX_PLATFORM_VALUE)
            append(RENLADEX_PACKAGE_HEADER, RENLADEX_PACKAGE)
            append(RENLADEX_VERSION_HEADER, RENLADEX_STUDIO_VERSION)
            append(RENLADEX_CLIENT_HEADER, RENLADEX_CLIENT_VALUE)
            // The token is read on every request, so each call uses the latest login. The
            // Authorization header is left out entirely while no token is present.
            api.getCurrentToken()?.let { append(HttpHeaders.Authorization, "Bearer $it") }
        }
    }
}
