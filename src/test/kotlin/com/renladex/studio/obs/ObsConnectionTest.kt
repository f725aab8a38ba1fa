/*
 * Covers OBS setup and connection through AppContainer. The first test runs ObsAutoSetup on a
 * temporary home, which writes the obs-websocket config and launches obs from PATH. It then
 * connects with the password the setup returned, and last checks the too-old result when the
 * plugin folder is missing. The second test runs against ObsStandIn: a wrong password fails and
 * the right one connects without logging the handshake. The on-connect steps set the profile,
 * video and recording settings and open a projector, a second configure changes nothing, and
 * stopping the server disconnects the client.
 */
package com.renladex.studio.obs

import com.renladex.studio.AppContainer
import com.renladex.studio.freePort
import com.renladex.studio.obsws.ObsAutoSetup
import com.renladex.studio.obsws.ObsPlatform
import com.renladex.studio.obsws.ObsWsClient
import com.renladex.studio.storage.SecureStorage
import com.renladex.studio.useTempHome
import com.renladex.studio.waitFor
import com.renladex.stubs.obs.ObsStandIn
import com.sun.jna.platform.unix.LibC
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Jobs 7 and 8: OBS auto-setup on Linux, and the connection with its on-connect configuration. */
class ObsConnectionTest {
    @Test
    fun `auto-setup writes the config and launches obs from PATH, which takes the written password`() {
        // The temporary home is where the setup writes the OBS config read below.
        val home = useTempHome()
        // The API points at an unused loopback port, so the container's calls stay on this
        // machine.
        System.setProperty("renladex.api.url", "http://127.0.0.1:${freePort()}/api")
        // This folder lets the setup treat OBS as new enough; the last check uses a new home
        // without it to get ObsTooOld.
        File(home, ".config/obs-studio/plugins/obs-websocket").mkdirs()
        // The launched `obs` reads $HOME, as OBS does; here $HOME is the test's home, as on a real machine.
        val realHome = System.getenv("HOME")
        // setenv changes the process's native environment, which a launched child inherits; a
        // System property would not reach it.
        LibC.INSTANCE.setenv("HOME", home.path, 1)
        val app = AppContainer()
        // Children already running are recorded, so finally stops only the ones this test started.
        val before = ProcessHandle.current().children().toList()
        try {
            val result = runBlocking { app.obsAutoSetup.run() }
            val password = (result as ObsAutoSetup.Result.Ok).password
            assertTrue(File(home, ".config/obs-studio/plugin_config/obs-websocket/config.json").readText().contains(password))
            // obs needs time to start and open its websocket, so connect is retried for up to 30
            // s.
            waitFor(30_000) { runCatching { runBlocking { app.obs.connect(password = password) } }.isSuccess }
            assertEquals(ObsWsClient.Status.Connected, app.obs.status.value)
        } finally {
            app.close()
            // The real HOME is put back before anything else runs in this process.
            LibC.INSTANCE.setenv("HOME", realHome, 1)
            // The one process left running that the setup started is the launched `obs`.
            ProcessHandle.current().children().filter { it !in before }.forEach { it.destroy(); it.onExit().join() }
        }
        // Without the obs-websocket plugin folder OBS counts as too old.
        useTempHome()
        // A fresh home without the plugin folder.
        assertEquals(ObsAutoSetup.Result.ObsTooOld, runBlocking { ObsAutoSetup(SecureStorage(), ObsPlatform()).run() })
    }

    @Test
    fun `connect checks the password, configures OBS once, and a stopped OBS disconnects`() {
        useTempHome()
        System.setProperty("renladex.api.url", "http://127.0.0.1:${freePort()}/api")
        // Port 0 lets the server pick a free port, which start returns.
        val obs = ObsStandIn(port = 0, password = "s3cret")
        val port = obs.start()
        val app = AppContainer()
        try {
            // A wrong password must throw and leave the client not connected.
            assertThrows(Throwable::class.java) { runBlocking { app.obs.connect(port = port, password = "wrong") } }
            assertNotEquals(ObsWsClient.Status.Connected, app.obs.status.value)
            // The handshake's salt, challenge and answer stay out of the log.
            val log = ByteArrayOutputStream()
            val stdout = System.out
            // System.out is swapped only around the good connect and restored in finally, so the
            // log holds just that handshake.
            System.setOut(PrintStream(log, true))
            try { runBlocking { app.obs.connect(port = port, password = "s3cret") } } finally { System.setOut(stdout) }
            assertEquals(ObsWsClient.Status.Connected, app.obs.status.value)
            assertFalse(Regex("salt|challenge|\"authentication\"").containsMatchIn(log.toString()), log.toString())
            // The on-connect steps end with the projector.
            waitFor { obs.projectors == 1 }
            assertEquals("RenlaDex", obs.profile)
            // Base and output size 1920 × 1080 and frame rate 30/1, in the map's order.
            assertEquals(listOf(1920, 1080, 1920, 1080, 30, 1), obs.video.values.toList())
            assertEquals("mkv", obs.profiles.getValue("RenlaDex")["SimpleOutput/RecFormat2"])
            assertEquals("obs_x264", obs.profiles.getValue("RenlaDex")["SimpleOutput/RecEncoder"])

            // Configuring again on the same OBS must change nothing and report every step as
            // already done.
            val again = runBlocking { app.profileConfigurator.configureForRenlaDex(app.broadcastQuality.value) }
            assertFalse(again.recordingFormatChanged || again.replayBufferConfigured || again.outputResolutionChanged)
            assertTrue(again.notes.all { "already" in it }, again.notes.toString())

            // Stopping the server must drive the status to Disconnected without any call from the
            // test.
            obs.stop()
            waitFor { app.obs.status.value == ObsWsClient.Status.Disconnected }
        } finally {
            app.close()
            // Stopped again in finally, so a failed assertion still shuts the server.
            obs.stop()
        }
    }
}
