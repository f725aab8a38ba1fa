/*
 * Runs jobs 9 to 13 against one ObsStandIn and one RenlaDexApiStandIn shared by the whole class.
 * start signs in, connects, waits for the on-connect projector and selects match 101. It then
 * waits until the recording file name format names that match. Every test works on that one app
 * and OBS, so a setting one test changes is still there for the next. scene reads the program
 * scene's sources, and request sends a raw OBS request with string fields.
 */
package com.renladex.studio.obs

import com.renladex.studio.AppContainer
import com.renladex.studio.api.Match
import com.renladex.studio.auth.SubscriptionState
import com.renladex.studio.freePort
import com.renladex.studio.obsws.OverlayUiState
import com.renladex.studio.obsws.ReplayBroadcastController.PrewarmResult
import com.renladex.studio.obsws.WatermarkEnforcer
import com.renladex.studio.useTempHome
import com.renladex.studio.waitFor
import com.renladex.stubs.api.RenlaDexApiStandIn
import com.renladex.stubs.obs.ObsStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Jobs 9 to 13 through AppContainer, connected to the OBS stand-in and signed in to the API stand-in. */
class ObsJobsTest {
    /**
     * Companion members are shared by all tests and built once in start.
     */
    companion object {
        private val match = Match(101, "Final")
        private val api = RenlaDexApiStandIn()
        private lateinit var obs: ObsStandIn
        private lateinit var app: AppContainer
        private lateinit var overlayBase: String

        @BeforeAll @JvmStatic
        fun start() {
            useTempHome()
            // api.start() returns its port, and the overlay base sits on the same server under
            // /overlay.
            System.setProperty("renladex.api.url", "http://127.0.0.1:${api.start()}/api")
            overlayBase = api.baseUrl.removeSuffix("/api") + "/overlay"
            System.setProperty("renladex.overlay.url", overlayBase)
            // MQTT goes to a loopback port from freePort().
            System.setProperty("renladex.mqtt.url", "tcp://127.0.0.1:${freePort()}")
            obs = ObsStandIn(port = 0)
            val port = obs.start()
            app = AppContainer()
            runBlocking { app.authState.signIn(1, "246810") }
            runBlocking { app.obs.connect(port = port) }
            // The projector is the last on-connect step, so OBS is fully configured from here on.
            waitFor { obs.projectors == 1 }
            app.selectMatch(match)
            // Selecting the match sets the recording file name format. Waiting on it keeps job
            // 10's recordings from starting under an older name.
            waitFor { obs.profiles.getValue("RenlaDex")["Output/FilenameFormatting"]?.startsWith("renladex_match_101_") == true }
        }

        @AfterAll @JvmStatic
        fun stop() {
            app.close()
            obs.stop()
            api.stop()
        }

        /**
         * The sources of the scene OBS has on program; throws if there is none.
         */
        private fun scene() = obs.sources.getValue(obs.programScene!!)
        /**
         * Each pair becomes a string field of the request data, and the raw response comes back.
         */
        private fun request(type: String, vararg params: Pair<String, String>) = runBlocking {
            app.obs.request(type, buildJsonObject { params.forEach { (k, v) -> put(k, v) } })
        }
    }

    @Test
    fun `job 9 - the overlay is added to the program scene with its secret and removed`() {
        app.overlayUi.add(match)
        waitFor { app.overlayUi.state.value is OverlayUiState.State.Present }
        val url = obs.sources.getValue("RenlaDex Overlay").settings.getValue("url").jsonPrimitive.content
        // The overlay URL is the base, the match id and a key of at least eight word characters.
        // Escaping keeps the dots and slashes of the base literal.
        assertTrue(url.matches(Regex("${Regex.escape(overlayBase)}/101/\\w{8,}")), url)
        assertTrue(scene().items.any { it.source == "RenlaDex Overlay" && it.enabled })

        app.overlayUi.remove(match)
        // Removal is done only when the state is Idle and the source itself is gone, not just its
        // scene item.
        waitFor { app.overlayUi.state.value == OverlayUiState.State.Idle && "RenlaDex Overlay" !in obs.sources }
        assertTrue(scene().items.none { it.source == "RenlaDex Overlay" })
        // An overlay put on the scene some other way shows on refresh.
        runBlocking { app.overlay.addToCurrentScene(101, "key", overlayBase) }
        app.overlayUi.refreshFor(match)
        waitFor { app.overlayUi.state.value is OverlayUiState.State.Present }
        // Removed again so later tests start without the overlay.
        runBlocking { app.overlay.remove(101) }
    }

    @Test
    fun `job 10 - a recording gives a session row with its file, and a ball time maps to file and seek`() {
        request("StartRecord")
        // OBS names no file on start; the timeline finds it in the record directory once it appears.
        waitFor { app.db.recordingSessionQueries.activeSession().executeAsOneOrNull()?.file_path?.isNotEmpty() == true }
        val path = request("StopRecord").getValue("responseData").jsonObject.getValue("outputPath").jsonPrimitive.content
        waitFor { !app.recordingTimeline.isRecording.value }
        assertTrue(File(path).name.startsWith("renladex_match_101_") && File(path).length() > 0, path)

        val row = app.db.recordingSessionQueries.forMatch("101").executeAsList().single()
        assertEquals(path, row.file_path)
        // started_at is in milliseconds: 250 ms after it is 0.25 s into the file.
        val resolved = runBlocking { app.recordingTimeline.resolveReplayFor(row.started_at + 250) }!!
        assertEquals(path, resolved.filePath)
        assertEquals(0.25, resolved.seekSec)
        // A time before the recording began maps to no file.
        assertNull(runBlocking { app.recordingTimeline.resolveReplayFor(row.started_at - 1) })

        // A second recording of the match gets its own file, not the first one's.
        Thread.sleep(1_100)
        request("StartRecord")
        waitFor { app.db.recordingSessionQueries.activeSession().executeAsOneOrNull()?.file_path?.isNotEmpty() == true }
        val second = request("StopRecord").getValue("responseData").jsonObject.getValue("outputPath").jsonPrimitive.content
        waitFor { !app.recordingTimeline.isRecording.value }
        // Both recordings stay as rows for match 101, each with its own path.
        assertEquals(setOf(path, second), app.db.recordingSessionQueries.forMatch("101").executeAsList().map { it.file_path }.toSet())
    }

    @Test
    fun `job 11 - a flush saves the replay buffer, and gives null while OBS keeps it off`() {
        // configureForRenlaDex turned OBS's replay buffer off, so it cannot start.
        assertNull(runBlocking { app.replayBuffer.flush(timeoutMs = 500) })

        // Turning RecRB on lets the buffer start, so flush can save.
        request("SetProfileParameter", "parameterCategory" to "SimpleOutput", "parameterName" to "RecRB", "parameterValue" to "true")
        val saved = runBlocking { app.replayBuffer.flush() }!!
        // The saved file exists and carries OBS's "Replay " name.
        assertTrue(File(saved).isFile && File(saved).name.startsWith("Replay "), saved)
        assertTrue(app.replayBuffer.isActive.value)
        assertEquals(saved, app.replayBuffer.lastSavedPath.value)
    }

    @Test
    fun `job 12 - the replay goes on air under the overlay and hides after the clip, pause keeping the countdown`() {
        // The on-connect prewarm found no syphon-input kind.
        assertEquals(PrewarmResult.PluginMissing, app.replayBroadcast.prewarmResult.value)
        // Adding the input kind and running prewarm again turns the result to Ok.
        obs.inputKinds += "syphon-input"
        runBlocking { app.replayBroadcast.runPrewarm() }
        assertEquals(PrewarmResult.Ok, app.replayBroadcast.prewarmResult.value)
        val replay = { scene().items.single { it.source == "RenlaDex Replay Source" } }
        // The replay source is in the scene but stays hidden until goOnAir.
        assertFalse(replay().enabled)
        runBlocking { app.overlay.addToCurrentScene(101, "key", overlayBase) }

        // 1 s of clip, plus a 1 s hold.
        runBlocking { app.replayBroadcast.goOnAir("/videos/match.mkv", 12.5, 1, 1.0).join() }
        val items = scene().items
        assertTrue(replay().enabled)
        // The replay source is placed just before the overlay, so the overlay stays after it in
        // item order.
        assertEquals(listOf("RenlaDex Replay Source", "RenlaDex Overlay"), items.takeLast(2).map { it.source })
        // Scale-inner bounds fit the clip inside its box without cropping.
        assertEquals("OBS_BOUNDS_SCALE_INNER", replay().transform.getValue("boundsType").jsonPrimitive.content)

        runBlocking { app.replayBroadcast.pause().join() }
        // 2.5 s is past the 2 s of clip and hold, so a running countdown would already have hidden
        // the source.
        Thread.sleep(2_500)
        assertTrue(replay().enabled)
        runBlocking { app.replayBroadcast.play().join() }
        // Resuming lets the countdown finish and hide the source.
        waitFor(4_000) { !replay().enabled }
    }

    @Test
    fun `job 13 - the watermark filter follows shouldRender on every scene`() {
        // Sources with no kind are scenes; each scene gives true if it has the watermark filter.
        fun marked() = obs.sources.values.filter { it.kind == null }
            .map { s -> s.filters.any { it.getValue("filterKind").jsonPrimitive.content == WatermarkEnforcer.FILTER_KIND } }
        request("CreateScene", "sceneName" to "Wide")
        // The new scene gets the filter too, alongside the program scene.
        waitFor { marked() == listOf(true, true) }

        // A paid plan makes the watermark toggleable once the subscription refreshes.
        api.setPlan(1, "Television", null)
        app.subscription.refresh()
        waitFor { app.subscription.state.value is SubscriptionState.State.Active && app.watermarkSettings.canToggle.value }
        app.watermarkSettings.setDisabled(true)
        waitFor { marked() == listOf(false, false) }

        app.watermarkSettings.setDisabled(false)
        waitFor { marked() == listOf(true, true) }
        // A stopped enforcer leaves the scenes alone; started again, it follows the setting.
        app.watermarkEnforcer.stop()
        app.watermarkSettings.setDisabled(true)
        // Half a second with the enforcer stopped shows the scenes keep their filters.
        Thread.sleep(500)
        assertEquals(listOf(true, true), marked())
        app.watermarkEnforcer.start()
        waitFor { marked() == listOf(false, false) }
        app.watermarkSettings.setDisabled(false)
        waitFor { marked() == listOf(true, true) }
        // The plan is cleared at the end so the shared API does not keep it.
        api.setPlan(1, null, null)
    }
}
