// Stand-in for OBS Studio with its obs-websocket v5 server, as the studio's ObsWsClient talks to it:
// Hello (with an authentication challenge when a password is set), Identify checked with the
// documented SHA-256 scheme, Identified, requests answered with requestStatus, and events sent to
// identified clients by their event subscriptions. Behind it an in-memory model: profiles and their
// parameters, video settings, scenes with their items, inputs with kinds and settings, source
// filters, media cursors, the record output and the replay buffer, which write small files into the
// record directory. `main` reads obs-websocket's config.json (server_port, server_password) as OBS does.
package com.renladex.stubs.obs

import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDateTime
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A scene (kind null) or an input, with what the studio reads and writes of it. */
class Source(val name: String, val kind: String?) {
    var settings = JsonObject(emptyMap())
    val filters = mutableListOf<JsonObject>()
    val items = mutableListOf<Item>() // a scene's items, index 0 at the bottom
    var nextItemId = 1
    var muted = false
    var monitorType = "OBS_MONITORING_TYPE_NONE"
    var mediaState = "OBS_MEDIA_STATE_NONE"
    private var cursorMs = 0.0
    private var playingSince = 0L
    var cursor: Double
        get() = cursorMs + if (mediaState == PLAYING) (System.currentTimeMillis() - playingSince).toDouble() else 0.0
        set(v) { cursorMs = v.coerceAtLeast(0.0); playingSince = System.currentTimeMillis() }
    fun media(state: String) { val c = cursor; mediaState = state; cursor = c }
}

class Item(val id: Int, val source: String, var enabled: Boolean) {
    var transform = obj("positionX" to 0.0, "positionY" to 0.0, "rotation" to 0.0, "scaleX" to 1.0, "scaleY" to 1.0,
        "alignment" to 5, "boundsType" to "OBS_BOUNDS_NONE", "boundsAlignment" to 0, "boundsWidth" to 0.0, "boundsHeight" to 0.0)
}

class ObsStandIn(private val port: Int = 4455, private val password: String? = null) {
    private class Fail(val code: Int, override val message: String) : Exception(message)
    private class Client(val out: Channel<String>, val subscriptions: Int)

    private val recordDir = File(System.getProperty("user.home"), "Videos").path
    private val defaults = mapOf(
        "Output/FilenameFormatting" to "%CCYY-%MM-%DD %hh-%mm-%ss", "SimpleOutput/FilePath" to recordDir,
        "SimpleOutput/RecFormat2" to "hybrid_mp4", "AdvOut/RecFormat2" to "hybrid_mp4",
        "SimpleOutput/RecRB" to "false", "AdvOut/RecRB" to "false",
        "SimpleOutput/StreamEncoder" to "x264", "SimpleOutput/RecEncoder" to "stream",
    )
    val profiles = linkedMapOf("Untitled" to mutableMapOf<String, String>())
    var profile = "Untitled"
    val video = mutableMapOf("baseWidth" to 1920, "baseHeight" to 1080, "outputWidth" to 1280, "outputHeight" to 720,
        "fpsNumerator" to 30, "fpsDenominator" to 1)
    /** Input kinds of the loaded plugins; a plugin's kind may be added or removed before a test. */
    val inputKinds = mutableSetOf("ffmpeg_source", "browser_source", "image_source", "color_source_v3",
        "text_ft2_source_v2", "pulse_input_capture", "pulse_output_capture", "v4l2_input")
    private val mediaKinds = setOf("ffmpeg_source", "vlc_source", "renladex_mpv_source")
    val sources = linkedMapOf("Scene" to Source("Scene", null),
        "Desktop Audio" to Source("Desktop Audio", "pulse_output_capture"), "Mic/Aux" to Source("Mic/Aux", "pulse_input_capture"))
    var programScene: String? = "Scene"
    var projectors = 0
    var recordFile: File? = null
    private var recordStartedAt = 0L
    var replayBufferActive = false

    private val clients = mutableSetOf<Client>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var server: EmbeddedServer<*, *>? = null

    /** Serves on 127.0.0.1 ([port] 0 picks a free one) and returns the port bound. */
    fun start(): Int {
        val s = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            install(WebSockets)
            routing { webSocket("/") { serve() } }
        }.start(wait = false)
        server = s
        return runBlocking { s.engine.resolvedConnectors().first().port }
    }

    /** Quits: every client connection is dropped. */
    fun stop() {
        scope.cancel()
        server?.stop(0, 500)
        server = null
    }

    private suspend fun DefaultWebSocketServerSession.serve() {
        val out = Channel<String>(Channel.UNLIMITED)
        launch { for (text in out) send(Frame.Text(text)) }
        val challenge = random(); val salt = random()
        out.send(message(0, obj("obsWebSocketVersion" to "5.5.0", "rpcVersion" to 1,
            *listOfNotNull(password?.let { "authentication" to obj("challenge" to challenge, "salt" to salt) }).toTypedArray())))
        var client: Client? = null
        try {
            for (frame in incoming) {
                val msg = Json.parseToJsonElement((frame as? Frame.Text ?: continue).readText()).jsonObject
                val d = msg["d"]?.jsonObject ?: JsonObject(emptyMap())
                when (msg["op"]?.jsonPrimitive?.intOrNull) {
                    1 -> {
                        if (password != null && d["authentication"]?.jsonPrimitive?.contentOrNull !=
                            sha256(sha256(password + salt) + challenge)) {
                            out.close(); close(CloseReason(4009, "Authentication failed.")); return
                        }
                        client = Client(out, d["eventSubscriptions"]?.jsonPrimitive?.intOrNull ?: ALL)
                        synchronized(this@ObsStandIn) { clients += client }
                        out.send(message(2, obj("negotiatedRpcVersion" to 1)))
                    }
                    // A request sent before Identify gets no answer here and the connection stays
                    // open; obs-websocket closes it with code 4007 (NotIdentified). Reidentify (op
                    // 3) and RequestBatch (op 8) are also ignored here, while obs-websocket
                    // handles both.
                    6 -> if (client != null) out.send(message(7, respond(d)))
                }
            }
        } finally {
            synchronized(this@ObsStandIn) { client?.let { clients -= it } }
            out.close()
        }
    }

    private fun respond(d: JsonObject): JsonObject {
        val type = d["requestType"]?.jsonPrimitive?.contentOrNull ?: ""
        val result = runCatching { synchronized(this) { handle(type, d["requestData"] as? JsonObject ?: JsonObject(emptyMap())) } }
        val fail = result.exceptionOrNull()?.let { it as? Fail ?: Fail(702, it.message ?: "$it") }
        val status = if (fail == null) obj("result" to true, "code" to 100) else obj("result" to false, "code" to fail.code, "comment" to fail.message)
        return obj("requestType" to type, "requestId" to d["requestId"], "requestStatus" to status,
            *listOfNotNull(result.getOrNull()?.let { "responseData" to it }).toTypedArray())
    }

    /**
     * GetInputList reports unversionedInputKind equal to inputKind, so color_source_v3 stays
     * color_source_v3 where OBS gives color_source. Scenes, inputs and created sources also carry
     * no UUID fields here, unlike obs-websocket 5.3 and later, which adds sceneUuid and inputUuid.
     */
    private fun handle(type: String, r: JsonObject): JsonObject? = when (type) {
        "GetProfileList" -> obj("currentProfileName" to profile, "profiles" to profiles.keys.toList())
        "CreateProfile" -> {
            val name = r.s("profileName")
            if (name in profiles) fail(601, "A profile already exists by that name.")
            profiles[name] = mutableMapOf(); profile = name; null
        }
        "SetCurrentProfile" -> { profile = r.s("profileName").also { if (it !in profiles) fail(600, "No profile was found by that name.") }; null }
        "GetProfileParameter" -> {
            val key = r.s("parameterCategory") + "/" + r.s("parameterName")
            obj("parameterValue" to profiles.getValue(profile)[key], "defaultParameterValue" to defaults[key])
        }
        "SetProfileParameter" -> {
            val key = r.s("parameterCategory") + "/" + r.s("parameterName")
            val value = r["parameterValue"]?.jsonPrimitive?.contentOrNull
            if (value == null) profiles.getValue(profile).remove(key) else profiles.getValue(profile)[key] = value
            null
        }
        "GetVideoSettings" -> obj(*video.toList().toTypedArray())
        "SetVideoSettings" -> {
            if (recordFile != null) fail(500, "Video settings cannot be changed while an output is active.")
            video.keys.forEach { k -> r[k]?.jsonPrimitive?.intOrNull?.let { video[k] = it } }; null
        }
        "GetRecordDirectory" -> obj("recordDirectory" to param("SimpleOutput/FilePath"))
        "OpenVideoMixProjector" -> { r.s("videoMixType"); projectors++; null }
        "CallVendorRequest" -> callVendor(r.s("vendorName"), r.s("requestType"), r["requestData"] as? JsonObject ?: JsonObject(emptyMap()))

        "GetSceneList" -> obj("currentProgramSceneName" to programScene, "currentPreviewSceneName" to null,
            "scenes" to scenes().mapIndexed { i, s -> obj("sceneIndex" to i, "sceneName" to s.name) })
        "GetCurrentProgramScene" -> obj("sceneName" to programScene, "currentProgramSceneName" to programScene)
        "SetCurrentProgramScene" -> {
            programScene = scene(r.s("sceneName")).name
            emit("CurrentProgramSceneChanged", SCENES, obj("sceneName" to programScene)); null
        }
        "CreateScene" -> {
            sources[unused(r.s("sceneName"))] = Source(r.s("sceneName"), null)
            emit("SceneCreated", SCENES, obj("sceneName" to r.s("sceneName"), "isGroup" to false))
            emit("SceneListChanged", SCENES, obj("scenes" to scenes().mapIndexed { i, s -> obj("sceneIndex" to i, "sceneName" to s.name) }))
            null
        }

        "GetInputKindList" -> obj("inputKinds" to inputKinds.toList())
        "GetInputList" -> obj("inputs" to sources.values.filter { it.kind != null }.map { obj("inputName" to it.name, "inputKind" to it.kind, "unversionedInputKind" to it.kind) })
        "CreateInput" -> {
            val scene = scene(r.s("sceneName"))
            val input = Source(unused(r.s("inputName")), r.s("inputKind"))
            if (input.kind !in inputKinds) fail(605, "Your specified input kind is not supported by OBS. Check that any necessary plugins are loaded.")
            input.settings = r["inputSettings"] as? JsonObject ?: input.settings
            sources[input.name] = input
            obj("sceneItemId" to addItem(scene, input.name, r.b("sceneItemEnabled") ?: true))
        }
        "RemoveInput" -> { val name = input(r.s("inputName")).name; sources.remove(name); scenes().forEach { s -> s.items.removeAll { it.source == name } }; null }
        "GetInputSettings" -> input(r.s("inputName")).let { obj("inputSettings" to it.settings, "inputKind" to it.kind) }
        "SetInputSettings" -> {
            val input = input(r.s("inputName"))
            val new = r["inputSettings"] as? JsonObject ?: fail(300, "Your request is missing the `inputSettings` field.")
            input.settings = if (r.b("overlay") != false) JsonObject(input.settings + new) else new; null
        }
        "SetInputAudioMonitorType" -> { input(r.s("inputName")).monitorType = r.s("monitorType"); null }
        "SetInputMute" -> { input(r.s("inputName")).muted = r.b("inputMuted") ?: fail(300, "Your request is missing the `inputMuted` field."); null }

        "GetSceneItemId" -> obj("sceneItemId" to (scene(r.s("sceneName")).items.firstOrNull { it.source == r.s("sourceName") }?.id
            ?: fail(600, "No scene items were found in the specified scene by that name.")))
        "CreateSceneItem" -> {
            val scene = scene(r.s("sceneName"))
            obj("sceneItemId" to addItem(scene, (sources[r.s("sourceName")] ?: fail(600, "No source was found by that name.")).name, r.b("sceneItemEnabled") ?: true))
        }
        "GetSceneItemList" -> obj("sceneItems" to scene(r.s("sceneName")).items.mapIndexed { i, it ->
            obj("sceneItemId" to it.id, "sceneItemIndex" to i, "sourceName" to it.source, "inputKind" to sources[it.source]?.kind,
                "sourceType" to if (sources[it.source]?.kind == null) "OBS_SOURCE_TYPE_SCENE" else "OBS_SOURCE_TYPE_INPUT",
                "isGroup" to null, "sceneItemEnabled" to it.enabled, "sceneItemLocked" to false, "sceneItemTransform" to it.transform)
        })
        "SetSceneItemTransform" -> { item(r).transform = JsonObject(item(r).transform + (r["sceneItemTransform"] as? JsonObject ?: JsonObject(emptyMap()))); null }
        "SetSceneItemEnabled" -> { item(r).enabled = r.b("sceneItemEnabled") ?: fail(300, "Your request is missing the `sceneItemEnabled` field."); null }
        "SetSceneItemIndex" -> {
            val items = scene(r.s("sceneName")).items
            val item = item(r).also { items.remove(it) }
            items.add(r.n("sceneItemIndex").toInt().coerceIn(0, items.size), item); null
        }

        "GetSourceFilterList" -> obj("filters" to source(r.s("sourceName")).filters.mapIndexed { i, f -> JsonObject(f + ("filterIndex" to JsonPrimitive(i))) })
        "CreateSourceFilter" -> {
            val filters = source(r.s("sourceName")).filters
            if (filters.any { it["filterName"]?.jsonPrimitive?.contentOrNull == r.s("filterName") }) fail(601, "A filter already exists by that name.")
            filters += obj("filterName" to r.s("filterName"), "filterKind" to r.s("filterKind"), "filterEnabled" to true,
                "filterSettings" to (r["filterSettings"] ?: JsonObject(emptyMap()))); null
        }
        "RemoveSourceFilter" -> {
            if (!source(r.s("sourceName")).filters.removeAll { it["filterName"]?.jsonPrimitive?.contentOrNull == r.s("filterName") })
                fail(600, "No filter was found in the source by that name."); null
        }

        "GetMediaInputStatus" -> media(r).let { m ->
            val stopped = m.mediaState == "OBS_MEDIA_STATE_NONE" || m.mediaState == "OBS_MEDIA_STATE_STOPPED"
            // mediaDuration is always null here, even while the input plays. OBS reports the
            // media's length in milliseconds for a playing input.
            obj("mediaState" to m.mediaState, "mediaDuration" to null, "mediaCursor" to if (stopped) null else m.cursor.toLong())
        }
        "SetMediaInputCursor" -> { seekable(media(r)).cursor = r.n("mediaCursor"); null }
        "OffsetMediaInputCursor" -> { seekable(media(r)).let { it.cursor += r.n("mediaCursorOffset") }; null }
        "TriggerMediaInputAction" -> {
            val m = media(r)
            when (r.s("mediaAction")) {
                "OBS_WEBSOCKET_MEDIA_INPUT_ACTION_PLAY" -> m.media(PLAYING)
                "OBS_WEBSOCKET_MEDIA_INPUT_ACTION_PAUSE" -> m.media("OBS_MEDIA_STATE_PAUSED")
                "OBS_WEBSOCKET_MEDIA_INPUT_ACTION_STOP" -> { m.media("OBS_MEDIA_STATE_STOPPED"); m.cursor = 0.0 }
                "OBS_WEBSOCKET_MEDIA_INPUT_ACTION_RESTART" -> { m.media(PLAYING); m.cursor = 0.0 }
                else -> fail(400, "You have specified an invalid media input action.")
            }
            null
        }

        "GetRecordStatus" -> {
            val ms = if (recordFile == null) 0L else System.currentTimeMillis() - recordStartedAt
            obj("outputActive" to (recordFile != null), "outputPaused" to false, "outputDuration" to ms, "outputBytes" to (recordFile?.length() ?: 0L),
                "outputTimecode" to "%02d:%02d:%02d.%03d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000))
        }
        "StartRecord" -> {
            if (recordFile != null) fail(500, "The record output is already running.")
            // stamp replaces only its seven specifiers, so others that OBS expands, such as %FPS
            // or %CRES, stay literal in the name. Each write appends a line of text to the file
            // rather than encoded video.
            val file = File(param("SimpleOutput/FilePath"), stamp(param("Output/FilenameFormatting")!!) + "." + extension())
            recordFile = file; recordStartedAt = System.currentTimeMillis()
            emit("RecordStateChanged", OUTPUTS, obj("outputActive" to false, "outputState" to "OBS_WEBSOCKET_OUTPUT_STARTING", "outputPath" to null))
            emit("RecordStateChanged", OUTPUTS, obj("outputActive" to true, "outputState" to "OBS_WEBSOCKET_OUTPUT_STARTED", "outputPath" to null))
            // The muxer creates the file with its first packets, shortly after the output started.
            scope.launch { delay(200); synchronized(this@ObsStandIn) { if (recordFile == file) write(file) } }
            null
        }
        "StopRecord" -> {
            val file = recordFile ?: fail(501, "The record output is not running.")
            write(file); recordFile = null
            emit("RecordStateChanged", OUTPUTS, obj("outputActive" to false, "outputState" to "OBS_WEBSOCKET_OUTPUT_STOPPING", "outputPath" to null))
            emit("RecordStateChanged", OUTPUTS, obj("outputActive" to false, "outputState" to "OBS_WEBSOCKET_OUTPUT_STOPPED", "outputPath" to file.path))
            obj("outputPath" to file.path)
        }
        "StartReplayBuffer" -> {
            if (param("SimpleOutput/RecRB") != "true") fail(604, "Replay buffer is not available.")
            if (replayBufferActive) fail(500, "The replay buffer output is already running.")
            replayBufferActive = true
            emit("ReplayBufferStateChanged", OUTPUTS, obj("outputActive" to false, "outputState" to "OBS_WEBSOCKET_OUTPUT_STARTING"))
            emit("ReplayBufferStateChanged", OUTPUTS, obj("outputActive" to true, "outputState" to "OBS_WEBSOCKET_OUTPUT_STARTED"))
            null
        }
        "SaveReplayBuffer" -> {
            if (!replayBufferActive) fail(501, "The replay buffer output is not running.")
            val file = File(param("SimpleOutput/FilePath"), stamp("Replay %CCYY-%MM-%DD %hh-%mm-%ss") + "." + extension())
            write(file)
            emit("ReplayBufferSaved", OUTPUTS, obj("savedReplayPath" to file.path)); null
        }
        else -> fail(204, "Your request type is not valid.")
    }

    /** The one vendor the studio calls belongs to the plugin that brings the `renladex_mpv_source` kind. */
    private fun callVendor(vendor: String, type: String, data: JsonObject): JsonObject {
        if (vendor != "renladex-mpv" || "renladex_mpv_source" !in inputKinds) fail(600, "No vendor was found by that name.")
        if (type != "set-speed") fail(600, "No request was found by that name.")
        val input = input(data.s("inputName"))
        input.settings = JsonObject(input.settings + ("playback_speed" to JsonPrimitive((data.n("speed") * 100).toInt())))
        return obj("vendorName" to vendor, "requestType" to type, "responseData" to JsonObject(emptyMap()))
    }

    private fun emit(type: String, intent: Int, data: JsonObject) {
        val text = message(5, obj("eventType" to type, "eventIntent" to intent, "eventData" to data))
        clients.filter { it.subscriptions and intent != 0 }.forEach { it.out.trySend(text) }
    }

    private fun scenes() = sources.values.filter { it.kind == null }
    private fun source(name: String) = sources[name] ?: fail(600, "No source was found by the name of `$name`.")
    private fun scene(name: String) = source(name).also { if (it.kind != null) fail(602, "The specified source is not a scene.") }
    private fun input(name: String) = source(name).also { if (it.kind == null) fail(602, "The specified source is not an input.") }
    private fun media(r: JsonObject) = input(r.s("inputName")).also { if (it.kind !in mediaKinds) fail(602, "The specified input does not support media.") }
    private fun seekable(m: Source) = m.also {
        if (m.mediaState != PLAYING && m.mediaState != "OBS_MEDIA_STATE_PAUSED") fail(604, "The media input must be playing or paused in order to set the cursor position.")
    }
    private fun item(r: JsonObject) = scene(r.s("sceneName")).items.firstOrNull { it.id == r.n("sceneItemId").toInt() }
        ?: fail(600, "No scene items were found in the specified scene by that ID.")
    private fun unused(name: String) = name.also { if (it in sources) fail(601, "A source already exists by that name.") }
    private fun addItem(scene: Source, source: String, enabled: Boolean) = Item(scene.nextItemId++, source, enabled).also { scene.items += it }.id
    private fun param(key: String) = profiles.getValue(profile)[key] ?: defaults[key]
    private fun extension() = param("SimpleOutput/RecFormat2")!!.substringAfterLast('_')
    private fun write(file: File) { file.parentFile.mkdirs(); file.appendText("stand-in recording ${LocalDateTime.now()}\n") }

    private companion object {
        const val SCENES = 4; const val OUTPUTS = 64; const val ALL = 2047
        fun JsonObject.s(k: String) = this[k]?.jsonPrimitive?.contentOrNull ?: fail(300, "Your request is missing the `$k` field.")
        fun JsonObject.n(k: String) = this[k]?.jsonPrimitive?.doubleOrNull ?: fail(300, "Your request is missing the `$k` field.")
        fun JsonObject.b(k: String) = this[k]?.jsonPrimitive?.booleanOrNull
        fun fail(code: Int, comment: String): Nothing = throw Fail(code, comment)
        fun message(op: Int, d: JsonObject) = obj("op" to op, "d" to d).toString()
        fun random() = Base64.getEncoder().encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })
        fun sha256(s: String) = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(s.toByteArray()))
        /** OBS's filename formatting: %CCYY %YY %MM %DD %hh %mm %ss. */
        fun stamp(format: String): String = LocalDateTime.now().let { t ->
            listOf("%CCYY" to t.year, "%YY" to t.year % 100, "%MM" to t.monthValue, "%DD" to t.dayOfMonth, "%hh" to t.hour, "%mm" to t.minute, "%ss" to t.second)
                .fold(format) { f, (k, v) -> f.replace(k, "%02d".format(v)) }
        }
    }
}

private const val PLAYING = "OBS_MEDIA_STATE_PLAYING"

internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (k, v) -> k to json(v) })
private fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map { json(it) })
    else -> error("not JSON: $v")
}

/** `obs`: serves on 127.0.0.1 with the port and password of obs-websocket's config.json, until killed. */
fun main() {
    val config = File(System.getProperty("user.home"), ".config/obs-studio/plugin_config/obs-websocket/config.json")
    val c = if (config.isFile) Json.parseToJsonElement(config.readText()).jsonObject else JsonObject(emptyMap())
    val auth = c["auth_required"]?.jsonPrimitive?.booleanOrNull != false
    // Names the process `obs`, so `pkill obs` quits it as it quits OBS.
    runCatching { File("/proc/self/comm").writeText("obs") }
    val port = c["server_port"]?.jsonPrimitive?.intOrNull ?: 4455
    ObsStandIn(port, c["server_password"]?.jsonPrimitive?.contentOrNull?.takeIf { auth && it.isNotEmpty() }).start()
    println("OBS stand-in: obs-websocket on 127.0.0.1:$port")
    Thread.currentThread().join()
}
