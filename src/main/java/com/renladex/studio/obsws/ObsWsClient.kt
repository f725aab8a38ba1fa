/*
 * Speaks the OBS WebSocket v5 JSON protocol over a Ktor WebSocket session. A caller must finish
 * connect before using request or callVendor. Connect opens the socket and launches a receive
 * coroutine in the supplied scope, which parses each text frame and dispatches it by op: Hello and
 * Identified complete the deferreds that connect awaits, events go to a shared flow, and responses
 * complete the deferred registered under their requestId. Outgoing frames pass through a mutex,
 * and both disconnect paths cancel every pending request.
 */
package com.renladex.studio.obsws

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Minimal OBS WebSocket v5 client.
 *
 * - Negotiates Hello -> Identify (with optional SHA-256 auth) -> Identified.
 * - Correlates request/response via op 6 / op 7 `requestId`.
 * - Forwards op 5 event payloads to [events].
 *
 * Platform crypto for auth is injected via [sha256Base64].
 */
class ObsWsClient(
    private val httpClient: HttpClient,
    private val scope: CoroutineScope,
    private val sha256Base64: (String) -> String,
) {
    /**
     * Connect moves the status through Connecting, AwaitingHello and Authenticating to Connected;
     * Failed is set when connect throws, and onDisconnected leaves Failed in place.
     */
    enum class Status { Disconnected, Connecting, AwaitingHello, Authenticating, Connected, Failed }

    /**
     * The reason doubles as the throwable message, and connect copies it into lastError unchanged.
     */
    data class Failure(val reason: String) : Throwable(reason)

    private val _status = MutableStateFlow(Status.Disconnected)
    val status: StateFlow<Status> = _status.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /** op 5 Event payloads (the `d` object). */
    private val _events = MutableSharedFlow<JsonObject>(extraBufferCapacity = 64)
    /**
     * The buffer of 64 lets the receive loop's non-suspending tryEmit succeed while collectors
     * lag; once it is full and a collector is behind, tryEmit returns false and that event is
     * dropped.
     */
    val events: SharedFlow<JsonObject> = _events.asSharedFlow()

    private var session: WebSocketSession? = null
    private var receiveJob: Job? = null
    private val sendMutex = Mutex()
    /**
     * Maps each in-flight requestId to the deferred its caller awaits; entries leave on response,
     * on timeout or cancellation, or on disconnect.
     */
    private val pending = ConcurrentHashMap<String, CompletableDeferred<JsonObject>>()
    /**
     * Both deferreds are replaced on every connect call and completed only by handleIncoming for
     * op 0 and op 2.
     */
    private var helloDeferred: CompletableDeferred<JsonObject>? = null
    private var identifiedDeferred: CompletableDeferred<JsonObject>? = null

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Open the WebSocket and complete the OBS handshake.
     * Requests subscribe to General(1), Scenes(4) and Outputs(64) events.
     */
    suspend fun connect(host: String = "localhost", port: Int = 4455, password: String = "") {
        if (_status.value == Status.Connected || _status.value == Status.Connecting) return
        _status.value = Status.Connecting
        _lastError.value = null

        // The deferreds exist before the socket opens, so a Hello that arrives as soon as the
        // receive loop starts already has a target.
        val hello = CompletableDeferred<JsonObject>()
        val identified = CompletableDeferred<JsonObject>()
        helloDeferred = hello
        identifiedDeferred = identified

        try {
            val ws = httpClient.webSocketSession(host = host, port = port, path = "/")
            session = ws
            _status.value = Status.AwaitingHello

            // This must start before awaiting Hello, because only the receive loop completes the
            // handshake deferreds.
            receiveJob = scope.launch { receiveUntilClosed(ws) }

            val helloMsg = withTimeoutOrNull(5_000) { hello.await() }
                ?: throw Failure("Timed out waiting for OBS Hello")

            // The authentication object is present only when the server requires a password;
            // without it authString stays null and Identify omits the field.
            val authReq = helloMsg["d"]
                ?.jsonObject?.get("authentication")?.jsonObject
            val authString = authReq?.let { computeAuth(it, password) }
            _status.value = Status.Authenticating
            val identify = buildJsonObject {
                put("op", 1)
                put("d", buildJsonObject {
                    put("rpcVersion", 1)
                    if (authString != null) {
                        put("authentication", authString)
                    }
                    // Bitmask of the event subscriptions named above: General(1) + Scenes(4) +
                    // Outputs(64) = 69.
                    put("eventSubscriptions", 69)
                })
            }
            val identifyJson = json.encodeToString(JsonObject.serializer(), identify)
            println("[obs-ws-auth] sending Identify (auth=${authString != null})")
            sendRaw(identifyJson)

            // Only the arrival of Identified matters here; its content is not read.
            withTimeoutOrNull(5_000) { identified.await() }
                ?: throw Failure("Timed out waiting for OBS Identified")
            _status.value = Status.Connected
        } catch (t: Throwable) {
            // withTimeoutOrNull returns null instead of throwing, so timeouts reach here as
            // Failure; socket errors fall back to their own message.
            _lastError.value = when {
                t is Failure -> t.reason
                else -> t.message ?: "Connection failed"
            }
            _status.value = Status.Failed
            // Cleanup runs before the original throwable is rethrown, so the caller sees the real
            // cause.
            disconnectInternal()
            throw t
        }
    }

    suspend fun disconnect() = disconnectInternal()

    /**
     * Send an op 6 `Request` and suspend until the matching op 7 `RequestResponse` `d` arrives.
     * Throws [Failure] when not connected; gives up after [timeoutMs].
     */
    @Suppress("MagicNumber")
    suspend fun request(
        requestType: String,
        requestData: JsonObject = JsonObject(emptyMap()),
        timeoutMs: Long = 10_000,
    ): JsonObject {
        session ?: throw Failure("Not connected")
        if (_status.value != Status.Connected) throw Failure("Not connected (${_status.value})")

        // The id is a random 64-bit value in hex, e.g. 255 gives "req-ff" and -26 gives "req--1a".
        val requestId = "req-" + Random.nextLong().toString(16)
        val deferred = CompletableDeferred<JsonObject>()
        // The entry is registered before sending so a fast response still finds its deferred.
        pending[requestId] = deferred

        val frame = buildJsonObject {
            put("op", 6)
            put("d", buildJsonObject {
                put("requestType", requestType)
                put("requestId", requestId)
                put("requestData", requestData)
            })
        }
        sendRaw(json.encodeToString(JsonObject.serializer(), frame))

        // On timeout or cancellation the entry is removed before rethrowing, so abandoned ids do
        // not stay in the map.
        val response = try {
            withTimeout(timeoutMs) { deferred.await() }
        } catch (e: Throwable) {
            pending.remove(requestId)
            throw e
        }
        // handleIncoming has already removed the entry when completing it, so this removal finds
        // nothing.
        pending.remove(requestId)
        return response
    }

    /**
     * Send a `CallVendorRequest` to a third-party vendor registered with obs-websocket.
     * The reply's `responseData` holds `vendorName`, `requestType` and the vendor's `responseData`.
     */
    suspend fun callVendor(
        vendorName: String,
        vendorRequestType: String,
        vendorRequestData: JsonObject,
    ): JsonObject = request("CallVendorRequest", buildJsonObject {
        // The vendor's own request type and data travel inside CallVendorRequest's requestData
        // under these keys.
        put("vendorName", vendorName)
        put("requestType", vendorRequestType)
        put("requestData", vendorRequestData)
    })

    // -----------------------------------------------------------------
    // Internals
    // -----------------------------------------------------------------

    private suspend fun receiveUntilClosed(session: DefaultClientWebSocketSession) {
        // A read failure is recorded as the last error before the client is marked disconnected.
        runCatching {
            // The loop returns normally once the incoming channel closes.
            session.receiveLoop()
        }.onFailure {
            // A cancel comes from disconnectInternal, which has already cleaned up.
            if (it is CancellationException) throw it
            _lastError.value = it.message ?: "WS read failed"
        }
        // Reached after a normal close or a read error, but not after cancellation, which was
        // rethrown above.
        onDisconnected()
    }

    private suspend fun WebSocketSession.receiveLoop() {
        for (frame in incoming) {
            // Binary and control frames are skipped; only text frames carry the JSON messages.
            if (frame !is Frame.Text) continue
            val text = frame.readText()
            // Text that is not a JSON object is skipped instead of ending the loop.
            val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: continue
            handleIncoming(obj)
        }
    }

    private suspend fun handleIncoming(obj: JsonObject) {
        // Messages without an integer op are ignored.
        val op = obj["op"]?.jsonPrimitive?.intOrNull ?: return
        when (op) {
            // Only the first Hello or Identified per connect call is kept.
            0 -> helloDeferred?.let { if (!it.isCompleted) it.complete(obj) }
            2 -> identifiedDeferred?.let { if (!it.isCompleted) it.complete(obj) }
            5 -> obj["d"]?.jsonObject?.let { _events.tryEmit(it) }
            7 -> {
                val d = obj["d"]?.jsonObject ?: return
                val requestId = d["requestId"]?.jsonPrimitive?.contentOrNull ?: return
                // Responses whose id is no longer pending, such as after a timeout, are dropped.
                pending.remove(requestId)?.let { deferred ->
                    deferred.complete(d)
                }
            }
            else -> Unit
        }
    }

    private suspend fun sendRaw(text: String) {
        // The mutex keeps sends one at a time on the session; with no session the send is skipped
        // silently.
        sendMutex.withLock {
            session?.send(Frame.Text(text))
        }
    }

    /**
     * OBS auth: base64( sha256( base64( sha256( pw + salt ) ) + challenge ) ).
     */
    private fun computeAuth(authNode: JsonObject, password: String): String {
        // A missing challenge or salt is treated as an empty string.
        val challenge = authNode["challenge"]?.jsonPrimitive?.contentOrNull ?: ""
        val salt = authNode["salt"]?.jsonPrimitive?.contentOrNull ?: ""
        // The injected function hashes password plus salt to a base64 secret, then hashes that
        // secret plus the challenge, matching the formula above.
        val secret = sha256Base64(password + salt)
        val auth = sha256Base64(secret + challenge)
        println("[obs-ws-auth] pwLen=${password.length}")
        return auth
    }

    private suspend fun disconnectInternal() {
        // runCatching keeps a failing close from stopping the rest of the cleanup.
        runCatching { session?.close() }
        session = null
        receiveJob?.cancel()
        receiveJob = null
        // The values are copied before cancelling; each waiting request caller then gets a
        // CancellationException.
        pending.values.toList().forEach { it.cancel() }
        pending.clear()
        _status.value = Status.Disconnected
    }

    /**
     * Called when the receive loop ends; unlike disconnectInternal it keeps a Failed status and
     * leaves receiveJob alone, since that job is the one finishing.
     */
    internal fun onDisconnected() {
        if (_status.value != Status.Failed) _status.value = Status.Disconnected
        session = null
        pending.values.toList().forEach { it.cancel() }
        pending.clear()
    }
}
