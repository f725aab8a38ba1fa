/*
 * Checks the app's match traffic over MQTT in both directions against a test broker, using a Paho
 * client named peer that publishes on the match's topics and subscribes to the app's outgoing
 * ones. All tests share one AppContainer. start sets its URLs before building it, starts a
 * collector for emitted ball events, selects match 42 and returns only once a snapshot has filled
 * activeOver. The later tests use matches 43 and 44, or build their own handler, timeline or
 * client.
 */
package com.renladex.studio.scoring

import com.renladex.studio.AppContainer
import com.renladex.studio.TestBroker
import com.renladex.studio.api.Match
import com.renladex.studio.freePort
import com.renladex.studio.mqtt.MatchMqttSession
import com.renladex.studio.mqtt.MqttClient
import com.renladex.studio.mqtt.MqttStatus
import com.renladex.studio.mqtt.MqttStatusListener
import com.renladex.studio.overlay.OverlayCommandPublisher
import com.renladex.studio.useTempHome
import com.renladex.studio.waitFor
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.Collections
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.eclipse.paho.client.mqttv3.MqttClient as PahoClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Jobs 14 and 15: the selected match's broker traffic, both directions, through AppContainer. */
class LiveBallsTest {
    companion object {
        private const val MATCH = 42L
        private lateinit var app: AppContainer
        private lateinit var peer: PahoClient
        private lateinit var url: String
        /**
         * The collector coroutine appends to this list while the test thread reads it, so the list
         * is synchronized.
         */
        private val events = Collections.synchronizedList(mutableListOf<BallEvent>())

        @BeforeAll @JvmStatic
        fun start() {
            useTempHome()
            url = TestBroker.start()
            System.setProperty("renladex.mqtt.url", url)
            System.setProperty("renladex.api.url", "http://127.0.0.1:${freePort()}/api")
            System.setProperty("renladex.overlay.url", "http://127.0.0.1:${freePort()}")
            app = AppContainer()
            // UNDISPATCHED runs the coroutine at once up to its first suspension, so collection is
            // already in place before selectMatch and before any ball is published.
            app.applicationScope.launch(start = CoroutineStart.UNDISPATCHED) { app.ballEvents.events.collect { events += it } }
            peer = PahoClient(url, "peer", MemoryPersistence()).apply { connect() }
            app.selectMatch(Match(MATCH, "Final"))
            // The snapshot is repeated until the session has subscribed: it fills activeOver.
            val snapshot = """{"inning":{"id":1,"activeOver":[{"inningOver":2.1,"localId":"a1","runs":1}]}}"""
            // send does not retain its message, so a snapshot published before the session
            // subscribes never reaches it.
            waitFor { send("overlay/snapshot", snapshot.toByteArray()); app.ballEvents.activeOver.value.isNotEmpty() }
        }

        @AfterAll @JvmStatic
        fun stop() {
            peer.disconnect()
            app.close()
            listOf("renladex.mqtt.url", "renladex.api.url", "renladex.overlay.url").forEach(System::clearProperty)
        }

        private fun send(sub: String, payload: ByteArray) = peer.publish("renladex/match/$MATCH/$sub", payload, 1, false)

        /**
         * Gzips the text, then Base64-encodes the compressed bytes; the result is the bytes of the
         * Base64 text.
         */
        private fun gzipBase64(text: String): ByteArray = Base64.getEncoder().encode(
            ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(text.toByteArray()) } }.toByteArray()
        )
    }

    @Test
    fun `live balls are stored, emitted, merged in ball order and shown in the timeline`() {
        assertEquals(listOf("2.1" to 1), app.ballEvents.activeOver.value.map { it.ballNumber to it.runs })
        // The two-event assertions below show that this unparseable payload produced no event and
        // that the balls after it were still handled.
        send("ball", "not json".toByteArray())
        send("ball", gzipBase64("""{"over":"2.10","inningId":1,"localId":"b10","runs":4,"boundary":true,"batter":{"name":"Ada"}}"""))
        send("ball", """{"over":"2.9","inningId":1,"localId":"b9","runs":0,"wicket":true}""".toByteArray())
        waitFor { events.size >= 2 && app.ballTimeline.events.value.size >= 2 }

        assertEquals(listOf("2.10", "2.9"), events.map { it.ballNumber })
        val rows = app.db.streamBallTimestampQueries.selectAll(MATCH).executeAsList().associateBy { it.ball_number }
        assertEquals(setOf("2.10", "2.9"), rows.keys)
        // boundary true is stored as 1, the absent wicket as 0, and batter.name as batsman_name.
        assertEquals(listOf(4L, 1L, 0L, "Ada"), rows.getValue("2.10").let { listOf(it.runs, it.boundary, it.wicket, it.batsman_name) })
        assertEquals(1L, rows.getValue("2.9").wicket)
        // As text "2.10" sorts before "2.9", and as a decimal 2.10 equals 2.1. Only comparing the
        // ball part as a number (9 < 10) puts 2.9 first.
        assertEquals(listOf("2.9", "2.10"), app.ballTimeline.events.value.map { it.ballNumber })

        // A merge sorts by over and ball: 2.10 after 2.9, 10.1 after 9.6.
        val later = listOf("10.1", "9.6").map { BallEvent(MATCH, 2, it, streamUptimeMs = 0, actualStartMs = 0, utcMs = 0, localId = "h$it") }
        app.ballEvents.mergeAllInningBalls(later)
        // The three inning-1 balls are kept. Sorting by text would put "10.1" before "9.6", so
        // this also checks that the over is compared as a number.
        assertEquals(listOf("2.1", "2.9", "2.10", "9.6", "10.1"), app.ballEvents.allInningBalls.value.map { it.ballNumber })
    }

    @Test
    fun `JSON nulls in a payload are skipped, and a batter that is no object falls back to the name fields`() {
        val handler = BallEventHandler(app.db)
        handler.handle("renladex/match/43/overlay/inning", """{"id":1,"activeOver":null,"lastBall":null}""".toByteArray(), 43)
        handler.handle("renladex/match/43/overlay/snapshot", """{"inning":{"id":1,"lastBall":null,"activeOver":[
            {"inningOver":3.1,"localId":"n1","batter":null,"batsmanName":"Ada","bowler":"Lee","bowlerName":"Lee"}]}}""".toByteArray(), 43)
        // Ada comes from batsmanName because batter is null. Lee comes from the name fields
        // because bowler is a plain string.
        assertEquals(listOf(Triple("3.1", "Ada", "Lee")), handler.activeOver.value.map { Triple(it.ballNumber, it.batsmanName, it.bowlerName) })
        assertEquals(listOf("n1"), handler.allInningBalls.value.map { it.localId })
    }

    @Test
    fun `a timeline reset while its match loads stays empty`() {
        val handler = BallEventHandler(app.db)
        // The ball is handled before the timeline exists, so it can reach the timeline only
        // through the load that setMatchId starts.
        handler.handle("renladex/match/44/ball", """{"over":"1.1","inningId":1,"localId":"t1"}""".toByteArray(), 44)
        val timeline = BallTimelineState(app.db, handler, app.applicationScope)
        timeline.setMatchId(44)
        waitFor { timeline.events.value.size == 1 }
        // The second selection is reset at once, while its load may still be running. The 300 ms
        // sleep gives a late load time to write, and events must still be empty afterwards.
        timeline.setMatchId(44)
        timeline.reset()
        Thread.sleep(300)
        assertEquals(emptyList<BallEvent>(), timeline.events.value)
    }

    @Test
    fun `overlay commands reach the broker on their topics in their envelopes`() {
        // Paho's callback thread writes this map. Because it is keyed by topic, a repeated message
        // does not raise the count.
        val got = Collections.synchronizedMap(mutableMapOf<String, String>())
        for (topic in listOf("overlay/$MATCH/control", "renladex/match/$MATCH/overlay/event"))
            peer.subscribe(topic) { t, msg -> got[t] = String(msg.payload) }
        app.overlayCommands.setMode(MATCH, OverlayCommandPublisher.Mode.Manual)
        app.overlayCommands.replayBackward(MATCH, 5)
        waitFor { got.size == 2 }

        // The whole envelope is compared as exact text, so key order, spacing and the lowercase
        // mode value all count.
        assertEquals("""{"type":"SET_MODE","payload":"manual"}""", got["overlay/$MATCH/control"])
        val event = Json.parseToJsonElement(got.getValue("renladex/match/$MATCH/overlay/event")).jsonObject
        assertEquals(listOf("replayBackward", """{"seconds":5}""", "studio"),
            listOf(event["identifier"]!!.jsonPrimitive.content, event["config"].toString(), event["source"]!!.jsonPrimitive.content))
    }

    @Test
    fun `a broker that is down leaves the client Failed without throwing`() {
        val statuses = mutableListOf<MqttStatus>()
        val mqtt = MqttClient().apply {
            setStatusListener(object : MqttStatusListener { override fun onStatus(status: MqttStatus, reason: String?) { statuses += status } })
        }
        // Nothing listens on this free port. The finally block restores the broker URL so the
        // later tests reach the broker again.
        System.setProperty("renladex.mqtt.url", "tcp://127.0.0.1:${freePort()}")
        try { MatchMqttSession(mqtt, app.ballEvents).connectFor(MATCH) } finally { System.setProperty("renladex.mqtt.url", url) }
        // Only the last status is checked; the client may report others on the way to Failed.
        assertEquals(MqttStatus.Failed, statuses.last())
    }
}
