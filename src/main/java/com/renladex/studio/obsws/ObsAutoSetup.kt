/*
 * Sets up OBS for websocket control. It checks that OBS is installed, has websocket support and is
 * not running, then writes the websocket server config with a password, stores that password, runs
 * the platform preparation steps and launches OBS. run stops if OBS is already running, while
 * runRestartingObs asks OBS to quit and polls until it exits. Every outcome is returned as a
 * Result case, and exceptions from the write-and-launch steps become Failed.
 */
package com.renladex.studio.obsws

import com.renladex.studio.storage.SecureStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import java.io.File
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

class ObsAutoSetup(
    private val storage: SecureStorage,
    private val platform: ObsPlatform,
) {
    /**
     * Storage key for the websocket password. writeAndLaunch reads this key to reuse the password
     * and writes it back after the config is written.
     */
    private val key = "obs_websocket_password"

    fun savedPassword(): String? = storage.retrieve(key)
    fun isObsInstalled(): Boolean = platform.isObsInstalled()
    fun hasObsWebSocket(): Boolean = platform.hasObsWebSocket()

    /**
     * Ok carries the password that websocket clients must use to authenticate with the newly
     * configured server.
     */
    sealed interface Result {
        data class Ok(val password: String) : Result
        data object ObsNotInstalled : Result
        data object ObsTooOld : Result
        data object ObsStillRunning : Result
        data class Failed(val message: String) : Result
    }

    suspend fun run(): Result = withContext(Dispatchers.IO) {
        if (!platform.isObsInstalled()) return@withContext Result.ObsNotInstalled
        if (!platform.hasObsWebSocket()) return@withContext Result.ObsTooOld
        // Returns ObsStillRunning without touching the config file or storage, so the caller can
        // choose runRestartingObs instead.
        if (platform.isObsRunning()) return@withContext Result.ObsStillRunning
        writeAndLaunch()
    }

    /**
     * Like [run], but if OBS is already running it asks OBS to quit, waits up
     * to 10 seconds for it to exit, lets it settle, then writes the config and
     * relaunches it.
     */
    suspend fun runRestartingObs(): Result = withContext(Dispatchers.IO) {
        log("runRestartingObs: enter")
        if (!platform.isObsInstalled()) {
            log("isObsInstalled=false")
            return@withContext Result.ObsNotInstalled
        }
        log("isObsInstalled=true")
        if (!platform.hasObsWebSocket()) {
            log("hasObsWebSocket=false")
            return@withContext Result.ObsTooOld
        }
        log("hasObsWebSocket=true")

        if (!platform.isObsRunning()) {
            log("isObsRunning=false → writeAndLaunch")
            return@withContext writeAndLaunch()
        }
        log("isObsRunning=true → requestQuit")

        val quitOk = platform.requestQuitObs()
        log("requestQuitObs=$quitOk")
        if (!quitOk) return@withContext Result.Failed("Couldn't send quit to OBS Studio")

        // Polls every 300 ms, so OBS gets about 34 checks before this gives up once more than
        // 10,000 ms have passed.
        val deadline = currentTimeMs() + 10_000
        while (platform.isObsRunning()) {
            if (currentTimeMs() > deadline) return@withContext Result.Failed(
                "OBS didn't quit within 10 seconds. Please quit it manually then click Auto-setup again."
            )
            delay(300)
        }

        log("OBS exited, settle 2s")
        delay(2_000)
        writeAndLaunch()
    }

    private fun log(msg: String) {
        println("[ObsAutoSetup ${Thread.currentThread().name}] $msg")
    }

    private fun currentTimeMs(): Long = Clock.System.now().toEpochMilliseconds()

    private fun writeAndLaunch(): Result {
        log("writeAndLaunch: enter")
        val configPath = platform.obsWebSocketConfigPath()
        // A stored password is reused, so clients that already hold it keep working. A new one is
        // generated only when nothing is stored.
        val password = savedPassword() ?: generatePassword()
        log("password resolved")

        return try {
            writeConfig(configPath, password)
            log("writeConfig done")
            // Runs only after writeConfig succeeds, so a failed write never stores a freshly
            // generated password.
            storage.store(key, password)
            log("storage.store done")
            log("sanitizeRenlaDexProfileOnDisk: enter")
            platform.sanitizeRenlaDexProfileOnDisk()
            log("sanitizeRenlaDexProfileOnDisk: done")
            log("installCustomPlugin: enter")
            platform.installCustomPlugin()
            log("installCustomPlugin: done")
            log("prepareFfmpeg: enter")
            platform.prepareFfmpeg()
            log("prepareFfmpeg: done")
            log("launchObs: enter")
            val launched = platform.launchObs()
            log("launchObs: done=$launched")
            // A launch that returns false is reported as ObsNotInstalled, not as Failed.
            if (launched) Result.Ok(password) else Result.ObsNotInstalled
        } catch (t: Throwable) {
            log("writeAndLaunch threw: ${t.message}")
            Result.Failed(t.message ?: "Couldn't update OBS config")
        }
    }

    private fun generatePassword(): String {
        val chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray()
        val random = SecureRandom().asKotlinRandom()
        // Draws 28 characters from a 62-symbol alphabet, which is about 5.95 bits each, or roughly
        // 166 bits in total.
        return (1..28).map { chars.random(random) }.joinToString("")
    }

    private fun writeConfig(path: String, password: String) {
        // The password goes into the JSON string as is. Generated passwords are alphanumeric, so
        // they need no escaping. The server listens on port 4455 and requires authentication.
        val json = """
            {
                "alerts_enabled": true,
                "auth_required": true,
                "first_load": false,
                "server_enabled": true,
                "server_password": "$password",
                "server_port": 4455
            }
        """.trimIndent()
        writeFileWithDirs(path, json)
    }
}

/** Writes [text] to [path], creating the missing parent folders first. */
private fun writeFileWithDirs(path: String, text: String) {
    val file = File(path)
    // The result of mkdirs is ignored, and parentFile is null for a bare file name. writeText
    // replaces any existing file content.
    file.parentFile?.mkdirs()
    file.writeText(text)
}
