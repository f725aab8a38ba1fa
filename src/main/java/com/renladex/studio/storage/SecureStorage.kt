package com.renladex.studio.storage

import com.sun.jna.platform.win32.Crypt32Util
import java.io.BufferedReader
import java.io.InputStreamReader

/** Keychain service identifier. */
const val SECURE_STORAGE_SERVICE = "com.renladex.studio"

/**
 * Desktop actual for [SecureStorage].
 *
 * - macOS: system `security` CLI, which writes to the default Keychain.
 * - Windows: JNA's [Crypt32Util.cryptProtectData] (CryptProtectData, DPAPI)
 *   encrypts a small blob; the ciphertext is persisted under %APPDATA%. The
 *   key maps to a <sanitized key>.dpapi file in the app's secure directory.
 * - Other systems: nothing is stored.
 */
class SecureStorage {

    /**
     * os.name is read once per instance. If it is missing, the result is an empty string, so no
     * branch matches and every call does nothing.
     */
    private val os = System.getProperty("os.name", "").lowercase()
    private val isMac = os.contains("mac")
    private val isWindows = os.contains("windows")

    fun store(key: String, value: String): Boolean = when {
        isMac -> macStore(key, value)
        isWindows -> winStore(key, value)
        else -> false
    }

    fun retrieve(key: String): String? = when {
        isMac -> macRetrieve(key)
        isWindows -> winRetrieve(key)
        else -> null
    }

    fun remove(key: String): Boolean = when {
        isMac -> macRemove(key)
        isWindows -> winRemove(key)
        else -> false
    }

    // ─── macOS (security CLI) ────────────────────────────────────────────────

    private fun macStore(key: String, value: String): Boolean {
        // -U updates an existing item with the same account and service instead of failing on a
        // duplicate. The command goes to `security -i` on standard input, so the secret never
        // shows in the process argument list.
        val cmd = listOf(
            "add-generic-password",
            "-a", key,
            "-s", SECURE_STORAGE_SERVICE,
            "-w", value,
            "-U"
        )
        // Each word in single quotes, with backslashes and single quotes escaped.
        val line = cmd.joinToString(" ") { "'" + it.replace("\\", "\\\\").replace("'", "\\'") + "'" }
        return runProcess(listOf("security", "-i"), input = line + "\n").exitCode == 0
    }

    private fun macRetrieve(key: String): String? {
        val cmd = listOf(
            "security", "find-generic-password",
            "-a", key,
            "-s", SECURE_STORAGE_SERVICE,
            "-w"
        )
        val (code, out, _) = runProcess(cmd)
        // -w prints only the password plus a trailing newline. trim drops the newline, and an
        // empty result is reported as absent.
        return if (code == 0) out.trim().ifEmpty { null } else null
    }

    private fun macRemove(key: String): Boolean {
        val cmd = listOf(
            "security", "delete-generic-password",
            "-a", key,
            "-s", SECURE_STORAGE_SERVICE
        )
        val (code, _, _) = runProcess(cmd)
        return code == 0 || code == 44  // 44 = "item not found" — treat as success
    }

    // ─── Windows (JNA Crypt32Util — DPAPI) ───────────────────────────────────

    /** Persisted ciphertext lives in %APPDATA%\CrickPro Studio\secure\<key>.dpapi */
    private fun winSecureDir(): java.io.File {
        // Falls back to user.home\AppData\Roaming when APPDATA is unset.
        val appData = System.getenv("APPDATA")
            ?: java.io.File(System.getProperty("user.home"), "AppData\\Roaming").absolutePath
        val dir = java.io.File(appData, "RenlaDex Studio\\secure")
        dir.mkdirs()
        return dir
    }

    private fun winFileFor(key: String): java.io.File {
        // Any character other than a letter, digit, '_', '.' or '-' becomes '_'. For example,
        // "a/b" and "a:b" both map to a_b.dpapi.
        val safe = key.replace(Regex("[^A-Za-z0-9_.-]"), "_")
        return java.io.File(winSecureDir(), "$safe.dpapi")
    }

    private fun winStore(key: String, value: String): Boolean = try {
        val ciphertext = Crypt32Util.cryptProtectData(value.toByteArray(Charsets.UTF_8))
        winFileFor(key).writeBytes(ciphertext)
        true
    } catch (_: Throwable) {
        false
    }

    private fun winRetrieve(key: String): String? = try {
        val file = winFileFor(key)
        if (!file.exists()) null
        else {
            // Any failure to read or decrypt the blob, including DPAPI rejecting it, returns null
            // through the catch.
            val plaintext = Crypt32Util.cryptUnprotectData(file.readBytes())
            String(plaintext, Charsets.UTF_8)
        }
    } catch (_: Throwable) {
        null
    }

    private fun winRemove(key: String): Boolean {
        val file = winFileFor(key)
        // A missing file counts as removed, the same as the macOS not-found exit code.
        return !file.exists() || file.delete()
    }

    // ─── Process helper (shared by macOS path) ───────────────────────────────

    private data class ProcessResult(val exitCode: Int, val stdout: String, val stderr: String)

    private fun runProcess(command: List<String>, input: String? = null): ProcessResult {
        /**
         * A failure to start the process or read its output yields exit code -1, which every
         * caller treats as failure.
         */
        return try {
            val process = ProcessBuilder(command)
                .redirectErrorStream(false)
                .start()
            // Standard input is closed after the input, so an interactive command sees its end.
            process.outputStream.use { stdin -> input?.let { stdin.write(it.toByteArray(Charsets.UTF_8)) } }
            val out = BufferedReader(InputStreamReader(process.inputStream)).readText()
            val err = BufferedReader(InputStreamReader(process.errorStream)).readText()
            val code = process.waitFor()
            ProcessResult(code, out, err)
        } catch (e: Throwable) {
            ProcessResult(-1, "", "")
        }
    }
}
