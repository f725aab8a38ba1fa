package com.renladex.studio.obsws

import kotlinx.coroutines.delay
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * OBS profile configurator.
 *
 * Two operations:
 *  1. `ensureRenlaDexProfile()` — idempotent. Creates the "RenlaDex" profile
 *     if it doesn't already exist and switches to it.
 *  2. `setRecordingFilenameFor(matchId)` — sets the profile's
 *     `Output.FilenameFormatting` so every match's recording is named by
 *     match id and timestamp.
 */
class ObsProfileConfigurator(private val ws: ObsWsClient) {

    companion object {
        /** Single canonical profile name used by RenlaDex Studio. */
        const val RENLADEX_PROFILE = "RenlaDex"
    }

    /**
     * One-time setup: ensure the RenlaDex profile exists in OBS and is the
     * active profile. Idempotent — safe to call on every app launch.
     * Returns false when the profile list can't be read.
     */
    suspend fun ensureRenlaDexProfile(): Boolean {
        val list = runCatching { ws.request("GetProfileList") }.getOrNull() ?: return false
        val data = list["responseData"]?.jsonObject ?: return false
        // A missing profiles array counts as empty, so creating the profile is still tried.
        val profiles = data["profiles"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
        val current = data["currentProfileName"]?.jsonPrimitive?.contentOrNull

        if (RENLADEX_PROFILE !in profiles) {
            // A failed create or switch is ignored. The method still returns true, and false comes
            // only from an unreadable profile list.
            runCatching {
                ws.request("CreateProfile", buildJsonObject { put("profileName", RENLADEX_PROFILE) })
            }
        }
        if (current != RENLADEX_PROFILE) {
            runCatching {
                ws.request("SetCurrentProfile", buildJsonObject { put("profileName", RENLADEX_PROFILE) })
            }
            // Waits 800 ms only after a switch request, before the caller moves on to profile
            // parameter requests.
            delay(800)
        }
        return true
    }

    /**
     * Per-launch / per-session OBS configurator. Idempotent — safe to call
     * at every app launch and match start. Configures:
     *
     *  - **Recording format** (macOS → MPEG-TS; others → MKV).
     *    Only writes the parameter if currently different.
     *  - **Replay Buffer** → OFF (we use OBS's master recording instead).
     *  - **Output resolution / FPS** → the given broadcast quality.
     *  - **Encoder** → picked from the GPU vendor and the available OBS encoders.
     *
     * Returns a [Diff] describing what changed so we can show a log.
     */
    suspend fun configureForRenlaDex(quality: BroadcastQuality = BroadcastQuality.DEFAULT): Diff {
        // The result is ignored, so configuration goes ahead even when the profile list cannot be
        // read.
        ensureRenlaDexProfile()
        val changes = mutableListOf<String>()

        // ── 1. Recording format (read current → set once → idempotent) ──────
        // We target two different formats by OS:
        //   • macOS     → MPEG-TS (.ts)
        //   • Linux/Win → MKV
        val osName = System.getProperty("os.name", "").lowercase()
        val targetFormat  = if (osName.contains("mac")) "ts" else "mkv"
        val targetFormatLabel = if (osName.contains("mac")) "MPEG-TS (AVPlayer-native)" else "Matroska (precise seek)"

        val simpleFmt = read("SimpleOutput", "RecFormat2") ?: "mp4"
        // An unreadable advanced format takes the simple one, and an unreadable simple format
        // counts as "mp4". Both must match the target, ignoring case, or all four keys are
        // rewritten.
        val advFmt    = read("AdvOut", "RecFormat2") ?: simpleFmt
        val recFmtDiff = !(simpleFmt.equals(targetFormat, true) && advFmt.equals(targetFormat, true))
        if (recFmtDiff) {
            // RecFormat2 and RecFormat are both set in SimpleOutput and AdvOut, so whichever key
            // and output mode OBS reads, the format is the same.
            write("SimpleOutput", "RecFormat2", targetFormat)
            write("AdvOut",       "RecFormat2", targetFormat)
            write("SimpleOutput", "RecFormat",  targetFormat)
            write("AdvOut",       "RecFormat",  targetFormat)
            changes += "Switched recording format to $targetFormatLabel."
        } else {
            changes += "Recording format already $targetFormatLabel."
        }

        // ── 2. Replay Buffer: OFF ────────────────────────────────────────────
        var rbDiff = false
        // A failed read returns null, which is not "false", so the value is written anyway. The
        // match is exact and case-sensitive.
        if (read("SimpleOutput", "RecRB") != "false") { write("SimpleOutput", "RecRB", "false"); rbDiff = true }
        if (read("AdvOut",       "RecRB") != "false") { write("AdvOut",       "RecRB", "false"); rbDiff = true }
        if (rbDiff) changes += "Disabled OBS replay buffer (uses master recording instead)."

        // ── 3. Output resolution / FPS → broadcast baseline ──────────────────
        val targetW = quality.resolution.w
        val targetH = quality.resolution.h
        val targetFps = quality.fps.value
        val current = readVideoSettings()
        // A failed or missing read gives 0, which never matches a positive target, so the settings
        // are rewritten rather than skipped.
        val curW = current?.baseWidth ?: 0
        val curH = current?.baseHeight ?: 0
        val curOutW = current?.outputWidth ?: 0
        val curOutH = current?.outputHeight ?: 0
        // Rounds the frame rate down by integer division, e.g. 60000/1001 gives 59, so a 60 fps
        // target counts as a change. The denominator is raised to at least 1 so a zero cannot
        // divide, and a failed read gives 0/1 = 0.
        val curFps = ((current?.fpsNumerator ?: 0).toDouble() / (current?.fpsDenominator?.coerceAtLeast(1) ?: 1)).toInt()
        val resolutionDiff = curW != targetW || curH != targetH ||
                             curOutW != targetW || curOutH != targetH ||
                             curFps != targetFps
        if (resolutionDiff) {
            // Base and output resolution are written in one request.
            writeVideoSettings(targetW, targetH, targetW, targetH, targetFps, 1)
            // Also persist the FPS fields in the profile's Video category.
            write("Video", "FPSType",   "2")
            // Every FPS field gets the same integer with denominator 1, matching the
            // SetVideoSettings request above.
            write("Video", "FPSCommon", targetFps.toString())
            write("Video", "FPSInt",    targetFps.toString())
            write("Video", "FPSNum",    targetFps.toString())
            write("Video", "FPSDen",    "1")
            changes += "Set broadcast to ${targetW}x${targetH} @ ${targetFps}fps (was ${curW}x${curH} @ ${curFps}fps)."
        } else {
            changes += "Broadcast already at ${targetW}x${targetH} @ ${targetFps}fps."
        }

        // ── 4. Encoder — vendor-aware ────────────────────────────────────────
        val vendor = detectGpuVendor()
        val available = availableObsEncoders()
        val targetEncoder = pickEncoder(vendor, available)
        // An unset encoder counts as "x264", so any other target causes both keys to be written.
        val curStream = read("SimpleOutput", "StreamEncoder") ?: "x264"
        val curRec    = read("SimpleOutput", "RecEncoder")    ?: "x264"
        if (curStream != targetEncoder || curRec != targetEncoder) {
            write("SimpleOutput", "StreamEncoder", targetEncoder)
            write("SimpleOutput", "RecEncoder",    targetEncoder)
            val label = if (targetEncoder == "obs_x264") "software (x264)" else "$targetEncoder (hardware)"
            changes += "Set encoder to $label — vendor=${vendor.name}, available=${available.joinToString()}."
        } else {
            changes += "Encoder already at $targetEncoder."
        }

        // The encoder change is not a flag and appears only in notes.
        return Diff(
            recordingFormatChanged = recFmtDiff,
            replayBufferConfigured = rbDiff,
            outputResolutionChanged = resolutionDiff,
            notes = changes,
        )
    }

    /**
     * Result of a `configureForRenlaDex()` call. UI can render this to a log so
     * the user can see what RenlaDex changed.
     */
    data class Diff(
        val recordingFormatChanged: Boolean,
        val replayBufferConfigured: Boolean,
        val outputResolutionChanged: Boolean,
        val notes: List<String>,
    )

    private data class VideoSettings(
        val baseWidth: Int, val baseHeight: Int,
        val outputWidth: Int, val outputHeight: Int,
        val fpsNumerator: Int, val fpsDenominator: Int,
    )

    /**
     * Any request failure or missing responseData gives null. Missing fields default to 0 for
     * sizes and 30/1 for frame rate.
     */
    private suspend fun readVideoSettings(): VideoSettings? = runCatching {
        val resp = ws.request("GetVideoSettings")
        val d = resp["responseData"]?.jsonObject ?: return@runCatching null
        VideoSettings(
            baseWidth  = d["baseWidth"]?.jsonPrimitive?.intOrNull ?: 0,
            baseHeight = d["baseHeight"]?.jsonPrimitive?.intOrNull ?: 0,
            outputWidth  = d["outputWidth"]?.jsonPrimitive?.intOrNull ?: 0,
            outputHeight = d["outputHeight"]?.jsonPrimitive?.intOrNull ?: 0,
            fpsNumerator   = d["fpsNumerator"]?.jsonPrimitive?.intOrNull ?: 30,
            fpsDenominator = d["fpsDenominator"]?.jsonPrimitive?.intOrNull ?: 1,
        )
    }.getOrNull()

    private suspend fun writeVideoSettings(
        baseW: Int, baseH: Int, outW: Int, outH: Int, fpsNum: Int, fpsDen: Int,
    ) {
        // Errors from the request are dropped, as in write.
        runCatching {
            ws.request("SetVideoSettings", buildJsonObject {
                put("baseWidth",  baseW); put("baseHeight", baseH)
                put("outputWidth", outW); put("outputHeight", outH)
                put("fpsNumerator", fpsNum); put("fpsDenominator", fpsDen)
            })
        }
    }

    /**
     * Sets a unique filename for the next match's recording: the match id
     * followed by OBS's filename formatting placeholders
     * `%CCYY`, `%MM`, `%DD`, `%hh`, `%mm`, `%ss`, which resolve at write time.
     */
    suspend fun setRecordingFilenameFor(matchId: Long) {
        ensureRenlaDexProfile()
        val stamp = "%CCYY%MM%DD_%hh%mm%ss"
        // With matchId 42 this gives "renladex_match_42_%CCYY%MM%DD_%hh%mm%ss", whose literal
        // start equals filenamePrefixFor(42).
        val template = "renladex_match_${matchId}_$stamp"
        write("Output", "FilenameFormatting", template)
    }

    /** Filename prefix written by [setRecordingFilenameFor] for the given match. */
    fun filenamePrefixFor(matchId: Long): String = "renladex_match_${matchId}_"

    // ── helpers ─────────────────────────────────────────────────────────────

    private suspend fun read(category: String, name: String): String? = runCatching {
        val resp = ws.request("GetProfileParameter", buildJsonObject {
            put("parameterCategory", category); put("parameterName", name)
        })
        // The current value wins, and the profile default is used only when it is absent.
        val data = resp["responseData"]?.jsonObject ?: return@runCatching null
        data["parameterValue"]?.jsonPrimitive?.contentOrNull
            ?: data["defaultParameterValue"]?.jsonPrimitive?.contentOrNull
    }.getOrNull()

    /**
     * Failures are swallowed, so callers get no signal and still add their change notes.
     */
    private suspend fun write(category: String, name: String, value: String) {
        runCatching {
            ws.request("SetProfileParameter", buildJsonObject {
                put("parameterCategory", category); put("parameterName", name); put("parameterValue", value)
            })
        }
    }
}

/**
 * Returns the OBS encoder ID to use. Currently always the software
 * `obs_x264` encoder; [vendor] and [available] are ignored.
 */
fun pickEncoder(vendor: GpuVendor, available: Set<String>): String = "obs_x264"
