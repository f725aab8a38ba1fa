/*
 * Turns studio actions into JSON messages and publishes them over MQTT for one match, keyed by the
 * numeric match id. Each public method only builds a payload and hands it to one of two private
 * helpers. Control commands wrap it as type plus payload, while replay and highlight events wrap
 * it as identifier plus config, with a source tag and a send-time stamp. The publisher holds no
 * state of its own, so calls are independent and may come in any order. Ordering and delivery
 * depend only on the shared MQTT client.
 */
package com.renladex.studio.overlay

import com.renladex.studio.mqtt.MqttClient
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Publishes overlay control commands to the MQTT topic `overlay/{matchId}/control`
 * with the envelope `{type, payload}`.
 *
 * Replay events publish to `renladex/match/{matchId}/overlay/event` with the
 * `{identifier, config, source, timestamp}` envelope.
 *
 * QoS 1, retain=false.
 */
class OverlayCommandPublisher(private val mqtt: MqttClient) {

    // ─── Control topic ────────────────────────────────────────────────────

    fun setMode(matchId: Long, mode: Mode) =
        publishControl(matchId, "SET_MODE", JsonPrimitive(mode.wire))

    /** Manual panel: shows [panel] for [durationMs] with optional [config] knobs. */
    fun showPanel(matchId: Long, panel: String, durationMs: Long, config: JsonObject = buildJsonObject { }) =
        publishControl(matchId, "SHOW_PANEL", buildJsonObject {
            put("panel", panel)
            // The key is "duration" but the value is in milliseconds. For example, showPanel(7,
            // "scorecard", 5000) sends
            // {"type":"SHOW_PANEL","payload":{"panel":"scorecard","duration":5000,"config":{}}}.
            put("duration", durationMs)
            put("config", config)
        })

    /**
     * The payload is the constant true, since hiding needs no arguments.
     */
    fun hidePanel(matchId: Long) =
        publishControl(matchId, "HIDE_PANEL", JsonPrimitive(true))

    fun triggerCelebration(matchId: Long, type: CelebrationType) =
        publishControl(matchId, "TRIGGER_CELEBRATION", JsonPrimitive(type.wire))

    /**
     * A null key is sent as a JSON null payload rather than being left out, so the message always
     * carries a payload field.
     */
    fun setSecondaryBar(matchId: Long, key: String?) =
        publishControl(matchId, "SET_SECONDARY", key?.let { JsonPrimitive(it) } ?: JsonPrimitive(null as String?))

    fun setCustomText(matchId: Long, text: String) =
        publishControl(matchId, "SET_CUSTOM_TEXT", JsonPrimitive(text))

    fun setChannelLogo(matchId: Long, visible: Boolean) =
        publishControl(matchId, "SET_CHANNEL_LOGO", JsonPrimitive(visible))

    fun setChannelLogoConfig(matchId: Long, branding: JsonObject) =
        publishControl(matchId, "SET_CHANNEL_LOGO_CONFIG", branding)

    fun setTheme(matchId: Long, variantId: Long) =
        publishControl(matchId, "SET_THEME", buildJsonObject { put("variantId", variantId) })

    /**
     * This uses the wire type REFRESH_PLAYERS, which is distinct from REFRESH_PLAYER_IMAGES used
     * by refreshPlayerImagesAll below.
     */
    fun refreshPlayerImages(matchId: Long, urls: Map<String, String>) =
        publishControl(matchId, "REFRESH_PLAYERS", buildJsonObject {
            // The map is copied entry by entry in its iteration order; an empty map sends an empty
            // imageUrls object.
            put("imageUrls", buildJsonObject { urls.forEach { (name, url) -> put(name, url) } })
        })

    /**
     * There is no per-player data, so the payload is JSON null.
     */
    fun refreshPlayerImagesAll(matchId: Long) =
        publishControl(matchId, "REFRESH_PLAYER_IMAGES", JsonPrimitive(null as String?))

    // ─── Replay topic ─────────────────────────────────────────────────────

    /** Latest-ball replay around [wallClockTime]. */
    fun replayLastBall(matchId: Long, wallClockTime: String, clipDurationSec: Int, playbackRate: Double = 0.95) =
        publishEvent(matchId, "BallReplay", buildJsonObject {
            put("wallClockTime", wallClockTime)
            put("clipDuration", clipDurationSec)
            put("playbackRate", playbackRate)
        })

    /**
     * On-demand ball review. [wallClockTimeMs] is the target ball's wall-clock time in ms;
     * [streamUptimeMs] is the studio stream's uptime.
     */
    fun replayBallReview(matchId: Long, localId: String, wallClockTimeMs: Long, streamUptimeMs: Long, playbackRate: Double = 0.95) =
        publishEvent(matchId, "BallReview", buildJsonObject {
            put("localId", localId)
            put("wallClockTimeMs", wallClockTimeMs)
            // Both times are sent raw, in milliseconds, without any offset being worked out here.
            put("streamUptimeMs", streamUptimeMs)
            put("playbackRate", playbackRate)
        })

    fun pauseReplay(matchId: Long) =
        publishEvent(matchId, "pauseReplay", buildJsonObject { })

    fun resumeReplay(matchId: Long) =
        publishEvent(matchId, "resumeReplay", buildJsonObject { })

    /**
     * Stopping is sent as a generic killEvents event, with the target named by config.identifier =
     * "Replay".
     */
    fun stopReplay(matchId: Long) =
        publishEvent(matchId, "killEvents", buildJsonObject { put("identifier", "Replay") })

    fun replayBackward(matchId: Long, seconds: Int) =
        publishEvent(matchId, "replayBackward", buildJsonObject { put("seconds", seconds) })

    fun replayForward(matchId: Long, seconds: Int) =
        publishEvent(matchId, "replayForward", buildJsonObject { put("seconds", seconds) })

    /**
     * The rate is nested one level deeper than other events. For example, rate 1.5 yields
     * {"identifier":"replayRate","config":{"config":{"rate":1.5}}, ...}.
     */
    fun setReplayRate(matchId: Long, rate: Double) =
        publishEvent(matchId, "replayRate", buildJsonObject { put("config", buildJsonObject { put("rate", rate) }) })

    /** In-play highlight playlist; [type] is sent as `highlightType`. */
    fun playHighlightReel(matchId: Long, balls: List<HighlightBall>, clipDurationSec: Int, type: HighlightType, playbackRate: Double = 0.95) =
        publishEvent(matchId, "HighlightReel", buildJsonObject {
            put("highlights", buildJsonArray {
                balls.forEach { ball ->
                    add(buildJsonObject {
                        put("wallClockTime", ball.wallClockTime)
                        put("localId", ball.localId)
                        put("type", ball.type)
                        put("runs", ball.runs)
                        put("batsmanName", ball.batsmanName)
                        put("bowlerName", ball.bowlerName)
                        // A null outType omits the key entirely instead of sending null.
                        ball.outType?.let { put("outType", it) }
                        put("over", ball.over)
                    })
                }
            })
            put("clipDuration", clipDurationSec)
            put("playbackRate", playbackRate)
            // This is derived from the list itself, so it always matches the highlights array
            // length; an empty list sends [] and 0.
            put("totalClips", balls.size)
            // The wire string is sent, not the enum name, for example InningHighlights becomes
            // "HIGHLIGHTS".
            put("highlightType", type.wire)
        })

    // ─── Wire enums ───────────────────────────────────────────────────────

    enum class Mode(val wire: String) { Auto("auto"), Manual("manual") }

    /**
     * Only the wire field reaches the message, so renaming a constant leaves the messages
     * unchanged, while editing a wire string changes them.
     */
    enum class CelebrationType(val wire: String) { Four("Four"), Six("Six"), Wicket("Wicket") }

    enum class HighlightType(val wire: String) {
        InningHighlights("HIGHLIGHTS"),
        Fours("FOURS"),
        Sixes("SIXES"),
        Wickets("WICKETS"),
    }

    /**
     * Every field except outType must be supplied; all of them are copied one to one into each
     * highlight object by playHighlightReel.
     */
    data class HighlightBall(
        val wallClockTime: String,
        val localId: String,
        val type: String,
        val runs: Int,
        val batsmanName: String,
        val bowlerName: String,
        val outType: String? = null,
        val over: String,
    )

    // ─── Internals ────────────────────────────────────────────────────────

    private fun publishControl(matchId: Long, type: String, payload: JsonElement) {
        /**
         * The payload may be any JSON element, including a primitive or null, unlike publishEvent
         * which needs an object.
         */
        val packet = buildJsonObject {
            put("type", type)
            put("payload", payload)
        }
        /**
         * The JSON text is encoded as UTF-8 bytes. QoS 1 with retained=false asks for
         * at-least-once delivery without storing the message for later subscribers.
         */
        mqtt.publish(
            topic = "overlay/$matchId/control",
            payload = packet.toString().encodeToByteArray(),
            qos = 1,
            retained = false,
        )
    }

    /**
     * Replay/highlight events ride on a separate topic + envelope from the control topic.
     */
    private fun publishEvent(matchId: Long, identifier: String, config: JsonObject) {
        val packet = buildJsonObject {
            put("identifier", identifier)
            put("config", config)
            put("source", "studio")
            // The timestamp is read per call at send time in epoch milliseconds, so two events
            // built for the same ball still differ in timestamp.
            put("timestamp", Clock.System.now().toEpochMilliseconds())
        }
        // The topic differs from the control topic in both prefix and shape, so subscribers of one
        // never see messages of the other.
        mqtt.publish(
            topic = "renladex/match/$matchId/overlay/event",
            payload = packet.toString().encodeToByteArray(),
            qos = 1,
            retained = false,
        )
    }
}
