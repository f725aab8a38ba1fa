// Stand-in for the RenlaDex API server: the product's backend with its sign-in, as the studio's
// RenlaDexApi client calls it. Plain HTTP on 127.0.0.1 under /api, in-memory state seeded from
// stubs/api/seed.json (users with access codes, matches with innings and balls, tournaments,
// player image overrides). It issues bearer tokens on sign-in and answers 401 without one, pages
// and searches, generates overlay secrets, and keeps the overlay mode and the posted stream
// timestamps per match. Subscriptions answer unpaid unless setPlan was called.
package com.renladex.stubs.api

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class RenlaDexApiStandIn(seed: File = File("stubs/api/seed.json")) {
    private val data = Json.parseToJsonElement(seed.readText()).jsonObject
    private fun list(key: String) = data.getValue(key).jsonArray.map { it.jsonObject }
    private val users = list("users")
    private val matches = list("matches")
    private val tournaments = list("tournaments")
    private val playerImages = list("playerImages")

    private val tokens = ConcurrentHashMap<String, Long>()
    private val plans = ConcurrentHashMap<Long, Pair<String, String?>>()
    private val modes = ConcurrentHashMap<Long, String>()
    private val secrets = ConcurrentHashMap<Long, String>()
    private val timestamps = ConcurrentHashMap<Long, CopyOnWriteArrayList<JsonObject>>()
    private val random = SecureRandom()

    private var server: EmbeddedServer<*, *>? = null
    private var port = 0
    val baseUrl: String get() = "http://127.0.0.1:$port/api"

    /** Gives [userId] a paid plan; a null label makes the user unpaid again. */
    fun setPlan(userId: Long, planLabel: String?, expiresAt: String?) {
        if (planLabel == null) plans.remove(userId) else plans[userId] = planLabel to expiresAt
    }

    fun postedTimestamps(matchId: Long): List<JsonObject> = timestamps[matchId].orEmpty()

    /** Binds 127.0.0.1:[port] (0 picks a free one) and returns the port bound. */
    fun start(port: Int = 0): Int {
        val s = embeddedServer(CIO, port = port, host = "127.0.0.1") { routing { route("/api") { routes() } } }
        s.start(wait = false)
        server = s
        this.port = runBlocking { s.engine.resolvedConnectors().first().port }
        return this.port
    }

    fun stop() {
        server?.stop(100, 1000)
        server = null
    }

    private fun io.ktor.server.routing.Route.routes() {
        post("/auth/verify-access-code") {
            val body = call.jsonBody() ?: return@post
            val id = body["userId"]?.jsonPrimitive?.longOrNull
            val code = body["accessCode"]?.jsonPrimitive?.contentOrNull
            val user = users.firstOrNull { it.long("id") == id && it.str("accessCode") == code }
                ?: return@post call.fail(HttpStatusCode.Unauthorized, "Invalid user id or access code.")
            val token = hex(20).also { tokens[it] = id!! }
            call.reply(buildJsonObject {
                put("token", token)
                put("user", JsonObject(user - "accessCode"))
            })
        }
        get("/user/subscription") {
            val uid = userId() ?: return@get
            val plan = plans[uid]
            call.reply(buildJsonObject {
                put("isSubscribed", plan != null)
                put("planLabel", plan?.first)
                put("expiresAt", plan?.second)
            })
        }
        get("/user/matches") {
            val uid = userId() ?: return@get
            val page = call.request.queryParameters["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
            val own = matches.filter { it.long("userId") == uid }
            val items = own.drop((page - 1) * MATCH_PAGE_SIZE).take(MATCH_PAGE_SIZE)
            call.reply(buildJsonObject {
                put("matches", JsonArray(items.map { JsonObject(it - "userId" - "innings") }))
                put("page", page)
                put("hasNextPage", own.size > page * MATCH_PAGE_SIZE)
            })
        }
        get("/matches/{matchId}/balls") {
            val match = ownMatch() ?: return@get
            call.reply(buildJsonObject { put("innings", match["innings"] ?: JsonArray(emptyList())) })
        }
        post("/matches/{matchId}/stream-timestamps") {
            val match = ownMatch() ?: return@post
            val posted = (call.jsonBody() ?: return@post)["timestamps"] as? JsonArray
            if (posted == null || posted.any { it !is JsonObject || it["ballNumber"] == null }) {
                return@post call.fail(HttpStatusCode.UnprocessableEntity, "timestamps must be objects with a ballNumber.")
            }
            timestamps.getOrPut(match.long("id")) { CopyOnWriteArrayList() }.addAll(posted.map { it.jsonObject })
            call.reply(buildJsonObject { put("success", true); put("stored", posted.size) })
        }
        get("/user/tournaments") {
            userId() ?: return@get
            val q = call.request.queryParameters["q"].orEmpty()
            val page = call.request.queryParameters["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
            val found = tournaments.filter { it.str("name").orEmpty().contains(q, ignoreCase = true) }
            call.reply(buildJsonObject {
                put("tournaments", JsonArray(found.drop((page - 1) * TOURNAMENT_PAGE_SIZE).take(TOURNAMENT_PAGE_SIZE)))
                put("nextPage", if (found.size > page * TOURNAMENT_PAGE_SIZE) page + 1 else null)
            })
        }
        get("/overlay-control/player-image") {
            val uid = userId() ?: return@get
            val ids = call.request.queryParameters["playerIds"].orEmpty().split(",").mapNotNull { it.trim().toLongOrNull() }
            call.reply(buildJsonObject {
                put("data", JsonArray(playerImages.filter { it.long("userId") == uid && it.long("playerId") in ids }))
            })
        }
        get("/overlay-control/mode/{matchId}") {
            val match = ownMatch() ?: return@get
            call.reply(buildJsonObject { put("data", buildJsonObject { put("mode", modeOf(match)) }) })
        }
        post("/overlay-control/mode/{matchId}") {
            val match = ownMatch() ?: return@post
            val mode = (call.jsonBody() ?: return@post).str("mode")
            if (mode != "auto" && mode != "manual") {
                return@post call.fail(HttpStatusCode.UnprocessableEntity, "mode must be auto or manual.")
            }
            modes[match.long("id")] = mode
            call.reply(buildJsonObject { put("data", buildJsonObject { put("mode", mode) }) })
        }
        post("/overlay-control/secret/{matchId}") {
            val match = ownMatch() ?: return@post
            val secret = hex(24).also { secrets[match.long("id")] = it }
            call.reply(buildJsonObject { put("secret", secret) })
        }
        get("/overlay-control/state/{matchId}") {
            val match = ownMatch() ?: return@get
            val innings = match["innings"]?.jsonArray.orEmpty().map { inn ->
                val balls = inn.jsonObject.getValue("balls").jsonArray.map { it.jsonObject }
                buildJsonObject {
                    put("id", inn.jsonObject.long("id"))
                    put("inningNumber", inn.jsonObject.getValue("inningNumber").jsonPrimitive.int)
                    put("score", balls.sumOf { it.int("runs") + it.int("extraRuns") })
                    put("wickets", balls.count { it["wicket"]?.jsonPrimitive?.contentOrNull == "true" })
                    put("balls", balls.size)
                }
            }
            call.reply(buildJsonObject {
                put("data", buildJsonObject {
                    put("matchId", match.long("id"))
                    for (k in listOf("name", "teamA", "teamB", "status")) put(k, match.str(k))
                    put("mode", modeOf(match))
                    put("overlaySecretIssued", secrets.containsKey(match.long("id")))
                    put("innings", JsonArray(innings))
                })
            })
        }
    }

    /** The bearer token's user, or null after answering 401. */
    private suspend fun RoutingContext.userId(): Long? {
        val token = call.request.headers["Authorization"]?.removePrefix("Bearer ")
        return token?.let { tokens[it] } ?: null.also { call.fail(HttpStatusCode.Unauthorized, "Unauthenticated.") }
    }

    /** The path's match if it is the signed-in user's, or null after answering 401 or 404. */
    private suspend fun RoutingContext.ownMatch(): JsonObject? {
        val uid = userId() ?: return null
        val id = call.parameters["matchId"]?.toLongOrNull()
        return matches.firstOrNull { it.long("id") == id && it.long("userId") == uid }
            ?: null.also { call.fail(HttpStatusCode.NotFound, "No such match.") }
    }

    /** A new match's overlay starts in auto mode. */
    private fun modeOf(match: JsonObject) = modes[match.long("id")] ?: "auto"

    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private companion object {
        const val MATCH_PAGE_SIZE = 3
        const val TOURNAMENT_PAGE_SIZE = 2

        fun JsonObject.long(key: String) = getValue(key).jsonPrimitive.long
        fun JsonObject.int(key: String) = (get(key) as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: 0
        fun JsonObject.str(key: String) = (get(key) as? JsonPrimitive)?.contentOrNull

        suspend fun ApplicationCall.reply(body: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
            respondText(body.toString(), ContentType.Application.Json, status)

        suspend fun ApplicationCall.fail(status: HttpStatusCode, message: String) =
            reply(buildJsonObject { put("message", message) }, status)

        /** The request's JSON object body, or null after answering 400. */
        suspend fun ApplicationCall.jsonBody(): JsonObject? =
            runCatching { Json.parseToJsonElement(receiveText()).jsonObject }.getOrNull()
                ?: null.also { fail(HttpStatusCode.BadRequest, "Body must be a JSON object.") }
    }
}

/** `renladex-api [port]`: serves on 127.0.0.1 (port from the argument, RENLADEX_API_PORT, or 16016). */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: System.getenv("RENLADEX_API_PORT")?.toInt() ?: 16016
    val standIn = RenlaDexApiStandIn()
    standIn.start(port)
    println("RenlaDex API stand-in on ${standIn.baseUrl}")
    Thread.currentThread().join()
}
