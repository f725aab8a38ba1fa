package com.renladex.studio.api

import com.renladex.studio.storage.SecureKeys
import com.renladex.studio.storage.SecureStorage
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Unknown keys are skipped, so server responses may carry fields the data classes don't declare
 * without failing to decode.
 */
private val apiJson = Json { ignoreUnknownKeys = true }

/** A setting: the system property [property], else the environment variable [env], else null. */
internal fun setting(property: String, env: String): String? = System.getProperty(property) ?: System.getenv(env)

/**
 * The app's one HTTP client: CIO engine, WebSockets (the OBS socket opens on it) and JSON
 * content negotiation that skips unknown keys.
 */
fun renlaDexHttpClient(): HttpClient = HttpClient(CIO) {
    install(WebSockets)
    install(ContentNegotiation) { json(apiJson) }
}

/**
 * Client for the RenlaDex REST API and holder of the signed-in session and the selected match.
 *
 * Both are kept in memory and written to [SecureStorage] as well, so a relaunch resumes them where
 * the storage keeps values (on Linux it keeps none, so they last one run).
 */
class RenlaDexApi(
    private val storage: SecureStorage,
    client: HttpClient,
) {
    val httpClient: HttpClient = client

    /** Stored by enum name; an unknown or missing name means Production. */
    private val environment: ServerEnvironment = storage.retrieve(SecureKeys.ENVIRONMENT)
        ?.let { name -> ServerEnvironment.entries.firstOrNull { it.name == name } }
        ?: ServerEnvironment.Production

    /** No trailing slash; the settings `renladex.api.url` / `RENLADEX_API_URL` win over [environment]. */
    val apiBaseUrl: String = setting("renladex.api.url", "RENLADEX_API_URL") ?: environment.apiBaseUrl
    /**
     * Same precedence as apiBaseUrl: the setting first, then the stored environment.
     */
    private val overlayBaseUrl: String =
        setting("renladex.overlay.url", "RENLADEX_OVERLAY_URL") ?: environment.overlayBaseUrl

    fun getOverlayBaseUrl(): String = overlayBaseUrl

    // ─── Session ─────────────────────────────────────────────────────────────

    private var token: String? = storage.retrieve(SecureKeys.SANCTUM_TOKEN)
    var userName: String? = storage.retrieve(SecureKeys.USER_NAME)
        private set
    var userEmail: String? = storage.retrieve(SecureKeys.USER_EMAIL)
        private set

    /**
     * Judged by the token alone; name and email may be empty strings while signed in.
     */
    fun isLoggedIn(): Boolean = token != null
    fun getCurrentToken(): String? = token

    /** Empty name/email on failure; [error] holds the server's message, or "" when it gave none. */
    data class AccessCodeResult(
        val success: Boolean,
        val name: String = "",
        val email: String = "",
        val error: String = "",
    )

    /** Signs in with the user's id and access code; on success the session is kept. */
    suspend fun verifyAccessCode(userId: Long, accessCode: String): AccessCodeResult {
        /**
         * A network failure returns here before any field or stored key changes, so an earlier
         * session stays as it was.
         */
        val resp = runCatching {
            httpClient.request("$apiBaseUrl/auth/verify-access-code") {
                method = HttpMethod.Post
                applyHeaders(this)
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject { put("userId", userId); put("accessCode", accessCode) }.toString())
            }
        }.getOrElse { return AccessCodeResult(false, error = "Couldn't reach the server.") }
        /**
         * A body that isn't a JSON object reads as null, so a non-JSON error page gives an empty
         * error message.
         */
        val body = runCatching { apiJson.parseToJsonElement(resp.bodyAsText()).jsonObject }.getOrNull()
        if (!isSuccess(resp.status) || body == null) {
            return AccessCodeResult(false, error = body?.get("message")?.jsonPrimitive?.contentOrNull.orEmpty())
        }
        val user = body["user"]?.jsonObject
        val name = user?.get("name")?.jsonPrimitive?.contentOrNull.orEmpty()
        val email = user?.get("email")?.jsonPrimitive?.contentOrNull.orEmpty()
        /**
         * A success status without a token fails with an empty error and keeps the earlier
         * session; name and email are not applied.
         */
        val newToken = body["token"]?.jsonPrimitive?.contentOrNull ?: return AccessCodeResult(false)
        token = newToken
        userName = name
        userEmail = email
        storage.store(SecureKeys.SANCTUM_TOKEN, newToken)
        storage.store(SecureKeys.USER_ID, userId.toString())
        storage.store(SecureKeys.USER_NAME, name)
        storage.store(SecureKeys.USER_EMAIL, email)
        return AccessCodeResult(true, name, email)
    }

    /** Forgets the session here and in storage. */
    fun logout() {
        token = null
        userName = null
        userEmail = null
        // The same four keys verifyAccessCode stores; the selected match is left in place.
        listOf(SecureKeys.SANCTUM_TOKEN, SecureKeys.USER_ID, SecureKeys.USER_NAME, SecureKeys.USER_EMAIL)
            .forEach { storage.remove(it) }
    }

    // ─── Selected match ──────────────────────────────────────────────────────

    /** Persisted as JSON under [SecureKeys.SELECTED_MATCH]; null removes it. */
    var selectedMatch: Match? = storage.retrieve(SecureKeys.SELECTED_MATCH)
        ?.let { runCatching { apiJson.decodeFromString<Match>(it) }.getOrNull() }
        set(value) {
            // A stored value that no longer decodes as Match starts as null instead of failing
            // construction. Every assignment writes through to storage, so clearSelectedMatch also
            // removes the key.
            field = value
            if (value == null) storage.remove(SecureKeys.SELECTED_MATCH)
            else storage.store(SecureKeys.SELECTED_MATCH, apiJson.encodeToString(value))
        }

    /** In memory only. */
    var selectedMatchCategory: String? = null

    /**
     * Both are cleared, but only the match touches storage.
     */
    fun clearSelectedMatch() {
        selectedMatch = null
        selectedMatchCategory = null
    }

    // ─── Requests ────────────────────────────────────────────────────────────

    fun isSuccess(status: HttpStatusCode): Boolean = status.isSuccess()

    /**
     * Sends [method] to [path] under [apiBaseUrl] with the client headers and, when signed in, the
     * bearer token. Returns the parsed body on a success status, else null (including a 401, a
     * network error or a body that is not JSON).
     */
    suspend fun request(method: String, path: String, body: JsonElement?): JsonElement? = runCatching {
        // The path is appended as given, so it must start with "/" and carry its own query string.
        val resp = httpClient.request(apiBaseUrl + path) {
            // The name is used as given, so callers pass it upper case, as in "GET".
            this.method = HttpMethod.parse(method)
            applyHeaders(this)
            if (body != null) {
                contentType(ContentType.Application.Json)
                setBody(body.toString())
            }
        }
        // A success status with a non-JSON body throws inside runCatching and so yields null. Only
        // cancellation is rethrown, so a cancelled caller stops instead of reading null.
        if (isSuccess(resp.status)) apiJson.parseToJsonElement(resp.bodyAsText()) else null
    }.onFailure { if (it is CancellationException) throw it }.getOrNull()

    /**
     * These go on every call, signed in or not; Authorization is added only while a token is held.
     */
    private fun applyHeaders(b: HttpRequestBuilder) {
        b.header(HttpHeaders.Accept, "application/json")
        b.header("signature", SIGNATURE)
        b.header(RENLADEX_PLATFORM_HEADER, RENLADEX_PLATFORM_VALUE)
        b.header(RENLADEX_PACKAGE_HEADER, RENLADEX_PACKAGE)
        b.header(RENLADEX_VERSION_HEADER, RENLADEX_STUDIO_VERSION)
        b.header(RENLADEX_CLIENT_HEADER, RENLADEX_CLIENT_VALUE)
        token?.let { b.header(HttpHeaders.Authorization, "Bearer $it") }
    }

    /**
     * Every field has a default, so `{}` decodes as not subscribed with no plan.
     */
    @Serializable
    data class SubscriptionStatus(
        val isSubscribed: Boolean = false,
        val planLabel: String? = null,
        val expiresAt: String? = null,
    )

    /** Null when the server can't be reached or refuses the call. */
    suspend fun fetchSubscriptionStatus(): SubscriptionStatus? =
        request("GET", "/user/subscription", null)?.let { apiJson.decodeFromJsonElement<SubscriptionStatus>(it) }

    /** One page (from 1) of the signed-in user's matches; null on failure. */
    suspend fun fetchMatches(page: Int): MatchesResponse? {
        // A missing `matches` gives an empty list and a missing `hasNextPage` gives false, so a
        // bare `{}` ends paging.
        val obj = request("GET", "/user/matches?page=$page", null)?.jsonObject ?: return null
        return MatchesResponse(
            matches = obj["matches"]?.jsonArray?.map { apiJson.decodeFromJsonElement<Match>(it) }.orEmpty(),
            hasNextPage = obj["hasNextPage"]?.jsonPrimitive?.booleanOrNull ?: false,
        )
    }

    /** The match's innings, each with `id` and its `balls`; null on failure. */
    suspend fun fetchMatchBalls(matchId: Long): List<JsonElement>? =
        (request("GET", "/matches/$matchId/balls", null) as? JsonObject)?.get("innings")?.jsonArray

    /** A fresh secret the overlay page authenticates with; null on failure. */
    suspend fun generateOverlaySecret(matchId: Long): String? =
        (request("POST", "/overlay-control/secret/$matchId", null) as? JsonObject)
            ?.get("secret")?.jsonPrimitive?.contentOrNull

    /** Posts a recording's ball times; [inningId] null means the balls carry their own innings. */
    suspend fun syncStreamTimestamps(matchId: Long, inningId: Long?, timestamps: List<StreamTimestamp>): Boolean =
        request("POST", "/matches/$matchId/stream-timestamps", buildJsonObject {
            // A null inningId is written as JSON null, so the key is always present.
            put("inningId", inningId)
            // Field names follow StreamTimestamp's property names, for example `videoTimeMs`.
            put("timestamps", apiJson.encodeToJsonElement(timestamps))
        }) != null

    // ─── Types ───────────────────────────────────────────────────────────────

    data class PlayerImageOverride(
        val id: Long,
        val playerId: Long,
        val userId: Long,
        val thumb: String,
        val updatedAt: String?,
    )

    data class Tournament(val id: Long, val name: String, val logo: String?)

    data class TournamentsPage(val tournaments: List<Tournament>, val morePages: Boolean)

    /** A clip saved for a ball: start and length in seconds of video. */
    data class SavedHighlightClip(val ballId: Long, val timestamp: Float, val duration: Float)

    /** One ball's moment in a recording; [videoTimeMs] is the offset into the file. */
    @Serializable
    data class StreamTimestamp(
        val ballId: Long?,
        val inningId: Long,
        val ballNumber: String,
        val videoTimeMs: Long,
        val eventUnixMs: Long,
        val eventType: String?,
        val strikerRuns: Int,
        val isWicket: Boolean,
        val isBoundary: Boolean,
        val strikerName: String?,
        val bowlerName: String?,
    )
}
