/*
 * Runs AppContainer end to end against a local API server, a real Mosquitto broker from TestBroker
 * and, in two tests, an OBS WebSocket server. It checks that sign-in, match selection,
 * persistence, OBS setup and recording sync pass through the container's services. Before each
 * test, a fresh user.home, the API and broker URLs (as system properties) and a keychain file path
 * (in the process environment) are set. Containers made by app are kept in apps and closed after
 * each test, which also restores os.name and clears the plan a test may have set. Background
 * effects are checked by polling with waitFor, since most of them land from coroutines the
 * container launches.
 */
package com.renladex.studio

import com.renladex.studio.api.Match
import com.renladex.studio.app.AppMode
import com.renladex.studio.auth.AuthState
import com.renladex.studio.auth.SubscriptionState
import com.renladex.studio.mqtt.MqttStatus
import com.renladex.studio.mqtt.MqttStatusListener
import com.renladex.studio.obsws.BroadcastFps
import com.renladex.studio.obsws.BroadcastQuality
import com.renladex.studio.obsws.BroadcastResolution
import com.renladex.studio.obsws.ObsWsClient
import com.renladex.stubs.api.RenlaDexApiStandIn
import com.renladex.stubs.obs.ObsStandIn
import com.sun.jna.platform.unix.LibC
import java.io.File
import java.time.Duration
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.eclipse.paho.client.mqttv3.MqttClient as PahoClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Jobs 1, 2, 5, 6, 8, 10 and 21 through the services as AppContainer joins them. */
class AppContainerTest {
    /**
     * Shared by every test in the class: one API server, started when the class loads and stopped
     * after all tests, and the os.name read before any test changes it.
     */
    companion object {
        private val server = RenlaDexApiStandIn().apply { start() }
        /**
         * os keeps the real value so restore can put it back after app() has set macOS.
         */
        private val os = System.getProperty("os.name")
            // SQLite picks its native library by os.name, so it loads before a test poses as macOS.
            .also { org.sqlite.SQLiteJDBCLoader.initialize() }

        @JvmStatic @AfterAll
        fun stopServer() = server.stop()
    }

    /**
     * Match 101 is the one the tests select; its id shows up in the broker topic
     * renladex/match/101/, the recording prefix renladex_match_101_ and the posted timestamps.
     */
    private val match = Match(id = 101, name = "Harbour XI vs Valley CC")
    /**
     * Every container a test opens, so restore closes them even when an assertion fails partway
     * through.
     */
    private val apps = mutableListOf<AppContainer>()

    @BeforeEach
    fun settings() {
        // A new temp home per test keeps each test's database, OBS config and keychain file apart,
        // so no stored session or match carries from one test into the next.
        val home = useTempHome()
        System.setProperty("renladex.api.url", server.baseUrl)
        System.setProperty("renladex.mqtt.url", TestBroker.start())
        // setenv writes the native process environment, overwriting any earlier value because the
        // third argument is 1, and points the keychain file into this test's home.
        LibC.INSTANCE.setenv("RENLADEX_KEYCHAIN_FILE", File(home, "keychain").path, 1)
    }

    @AfterEach
    fun restore() {
        apps.forEach { it.close() }
        // os.name is process-wide, so it is reset here whether or not the test called app() with
        // mac set.
        System.setProperty("os.name", os)
        server.setPlan(1, null, null)
    }

    /** A container on the macOS branch, whose storage is the `security` stand-in, so a relaunch keeps state. */
    private fun app(mac: Boolean = true): AppContainer {
        // Set before AppContainer() is built, so the container sees macOS when it is created.
        if (mac) System.setProperty("os.name", "Mac OS X")
        return AppContainer().also { apps += it }
    }

    /**
     * Installs a status listener on the container's MQTT client and returns a reader of the last
     * status it reported, null until the first report; tests poll the reader with waitFor.
     */
    private fun AppContainer.mqttStatus(): () -> MqttStatus? {
        // Shared by the listener and the returned lambda, so the lambda sees what the client last
        // reported.
        var last: MqttStatus? = null
        mqtt.setStatusListener(object : MqttStatusListener {
            override fun onStatus(status: MqttStatus, reason: String?) { last = status }
        })
        return { last }
    }

    @Test
    fun `a relaunch resumes the persisted match, session and broadcast quality`() {
        val first = app()
        val firstMqtt = first.mqttStatus()
        // runBlocking because signIn suspends; user 1 with this code is the pair the server
        // accepts in every test here.
        runBlocking { first.authState.signIn(1, "246810") }
        first.selectMatch(match)
        // Waits until the selection is stored and the broker subscription is up before closing, so
        // the second container finds a persisted match.
        waitFor { first.api.selectedMatch != null && firstMqtt() == MqttStatus.Connected }
        val quality = BroadcastQuality(BroadcastResolution.HD_720, BroadcastFps.FPS_60)
        first.setBroadcastQuality(quality)
        first.close()
        // The first container is closed by hand and dropped from apps so restore does not close it
        // again.
        apps.clear()

        // A new container on the same home and keychain file reads back the match, the quality and
        // the session when it is built, before resumeIfMatchSelected is called.
        val second = app()
        val mqtt = second.mqttStatus()
        assertEquals(match.id, second.selectedMatch.value?.id)
        assertEquals(quality, second.broadcastQuality.value)
        assertEquals(AuthState.State.SignedIn("Test Scorer", "scorer@example.com"), second.authState.state.value)
        // Resuming switches to live-stream mode at once; the broker connection, the match's six
        // balls and the overlay mode and state then arrive in the background, so each is polled.
        second.resumeIfMatchSelected()
        assertEquals(AppMode.LiveStream, second.appMode.mode.value)
        waitFor { mqtt() == MqttStatus.Connected }
        waitFor { second.ballEvents.allInningBalls.value.size == 6 }
        waitFor { second.overlayMode.mode.value != null && second.overlayMatchState.state.value != null }
    }

    @Test
    fun `sign-in refreshes the subscription, sign-out resets it, goes home and drops the match`() {
        // mac = false keeps the real os.name, so this container takes the non-macOS storage path;
        // the test uses only one container.
        val app = app(mac = false)
        val mqtt = app.mqttStatus()
        // The plan is set before sign-in, so the refresh that sign-in triggers already sees a
        // television plan.
        server.setPlan(1, "Television", "2027-12-31")
        runBlocking { app.authState.signIn(1, "246810") }
        waitFor { app.subscription.state.value is SubscriptionState.State.Active }
        assertTrue(app.subscription.isTelevisionPlan())
        // The later selection wins, whichever match's work would finish first.
        app.selectMatch(Match(id = 102, name = "Other"))
        app.selectMatch(match)
        // The overlay state carrying matchId 101 shows that the earlier selection of 102 did not
        // overwrite the later one.
        waitFor { mqtt() == MqttStatus.Connected && app.overlayMatchState.state.value?.get("matchId")?.jsonPrimitive?.content == "101" }
        assertEquals("renladex_match_101_", app.recordingTimeline.matchPrefix.value)
        // LiveStream is set by hand so the sign-out below can be seen returning the mode to Home.
        app.appMode.set(AppMode.LiveStream)

        // Sign-out clears the subscription, the mode, the stored match and the broker connection
        // in the background, so each is polled.
        app.authState.signOut()
        waitFor { app.subscription.state.value == SubscriptionState.State.Unknown }
        waitFor { app.appMode.mode.value == AppMode.Home && app.api.selectedMatch == null }
        waitFor { app.selectedMatch.value == null && mqtt() == MqttStatus.Disconnected }

        // Closing while a selection still connects to the broker comes back.
        app.selectMatch(match)
        // assertTimeoutPreemptively runs close on another thread and fails after ten seconds, so a
        // close that blocks on the pending broker connect fails the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(10)) { app.close() }
    }

    @Test
    fun `OBS is configured on connect, follows the quality, reconnects, and clearing a match removes its overlay`() {
        val obs = ObsStandIn(password = "pw").apply { start() }
        try {
            val app = app()
            val mqtt = app.mqttStatus()
            // The password is stored before any connect, so the container can find it on its own
            // later without being handed it.
            app.secureStorage.store("obs_websocket_password", "pw")
            runBlocking { app.authState.signIn(1, "246810") }
            app.selectMatch(match)
            waitFor { app.overlayMatchState.state.value != null && app.overlayMode.mode.value != null }
            waitFor { mqtt() == MqttStatus.Connected }
            runBlocking { app.obs.connect(password = "pw") }
            waitFor { app.appMode.obsConnected.value }
            // On connect the recording filename names the match (macOS opens no projector).
            waitFor { obs.profiles.values.any { p -> p.values.any { it.startsWith("renladex_match_101_") } } }

            app.setBroadcastQuality(BroadcastQuality(BroadcastResolution.HD_720, BroadcastFps.FPS_60))
            // HD_720 at FPS_60 must reach OBS as an output width of 1280 and an fps numerator of
            // 60.
            waitFor { obs.video["outputWidth"] == 1280 && obs.video["fpsNumerator"] == 60 }

            // overlayUi.add puts the match's overlay into OBS; clearMatch must take it out and
            // also drop the subscription, the stored match and the overlay mode.
            app.overlayUi.add(match)
            waitFor { runBlocking { app.overlay.isPresent(match.id) } }
            app.clearMatch()
            waitFor { !runBlocking { app.overlay.isPresent(match.id) } }
            waitFor { mqtt() == MqttStatus.Disconnected && app.api.selectedMatch == null && app.overlayMode.mode.value == null }
            assertNull(app.overlayMatchState.state.value)

            // A dropped OBS reads Disconnected; the saved password brings the connection back.
            obs.stop()
            waitFor { app.obs.status.value == ObsWsClient.Status.Disconnected }
            // A new OBS server with the same settings and password; the container reaches it
            // without connect being called again and applies the 60 fps quality once more.
            val again = ObsStandIn(password = "pw").apply { start() }
            try {
                waitFor { app.obs.status.value == ObsWsClient.Status.Connected }
                waitFor { again.video["fpsNumerator"] == 60 }
            } finally {
                again.stop()
            }
        } finally {
            obs.stop()
        }
    }

    @Test
    fun `job 10 - a recording running before OBS is attached is taken up from OBS and its balls are posted`() {
        // Port 0 lets the OS pick a free port; start returns the one picked, and both clients
        // connect to it.
        val obs = ObsStandIn(port = 0)
        val port = obs.start()
        try {
            val app = app(mac = false)
            val mqtt = app.mqttStatus()
            runBlocking { app.authState.signIn(1, "246810") }
            app.selectMatch(match)
            waitFor { app.api.selectedMatch != null && mqtt() == MqttStatus.Connected }
            // Another client starts the recording before the app attaches.
            val other = ObsWsClient(app.api.httpClient, app.applicationScope, Sha256Base64Function)
            runBlocking { other.connect(port = port); other.request("StartRecord") }
            val startedAt = System.currentTimeMillis()
            // startedAt is taken right after StartRecord returns, and the one-second sleep puts
            // the app's attach well after it, so a stored start near startedAt can only come from
            // OBS.
            Thread.sleep(1_000)
            runBlocking { app.obs.connect(port = port); app.recordingTimeline.syncFromObs() }
            val row = app.db.recordingSessionQueries.activeSession().executeAsOne()
            // The row must be within 500 ms of startedAt; a start taken at attach time would be
            // about 1000 ms late and fail here.
            assertTrue(abs(row.started_at - startedAt) < 500, "${row.started_at - startedAt} ms off")

            // The ball is sent again until the app's subscription has taken it.
            val ball = """{"over":"4.2","inningId":1001,"localId":"r42","runs":2}""".toByteArray()
            // A separate client on the same broker publishes as the scorer, with QoS 1 and not
            // retained.
            PahoClient(TestBroker.start(), "scorer", MemoryPersistence()).apply {
                connect()
                // publish sits inside the condition, so it repeats every 50 ms until the app holds
                // the ball; because the message is not retained, one sent before the app
                // subscribes is lost, and any tolerates duplicates.
                waitFor { publish("renladex/match/101/ball", ball, 1, false); app.ballEvents.allInningBalls.value.any { it.localId == "r42" } }
                disconnect()
            }
            runBlocking { other.request("StopRecord") }
            // After the recording stops, the test waits for ball 4.2 among the timestamps the
            // server received for match 101.
            waitFor { server.postedTimestamps(101).any { it["ballNumber"]!!.jsonPrimitive.content == "4.2" } }
        } finally {
            obs.stop()
        }
    }
}
