package com.renladex.studio.obsws

import java.io.File

/**
 * Unsynchronised caches: concurrent first calls may each probe, and the last write wins.
 */
@Volatile private var cachedVendor: GpuVendor? = null
@Volatile private var cachedEncoders: Set<String>? = null

/**
 * Inspects the OS display adapters and returns the dominant GPU vendor.
 *
 * Windows: runs `powershell.exe -NoProfile -Command
 * "Get-CimInstance Win32_VideoController | Select-Object -ExpandProperty Name"`
 * and pattern-matches the adapter names for NVIDIA / AMD / Intel.
 *
 * Other platforms: returns [GpuVendor.Unknown].
 *
 * The result is cached after the first call.
 */
fun detectGpuVendor(): GpuVendor {
    // Unknown is cached too, so a failed probe is not retried in this process.
    cachedVendor?.let { return it }
    val vendor = when {
        System.getProperty("os.name", "")
            .lowercase()
            .contains("win") -> detectGpuWindows()
        else -> GpuVendor.Unknown
    }
    cachedVendor = vendor
    println("[ObsProfileConfigurator] Detected GPU vendor: $vendor")
    return vendor
}

/**
 * Returns the OBS encoder IDs the local OBS install is assumed to support.
 *
 * Strategy:
 *  - Windows: look in `obs-plugins\64bit\` for the well-known encoder DLLs
 *    and the matching driver runtimes in System32.
 *  - macOS: `obs_x264` plus the VideoToolbox H.264 encoder.
 *  - Anything else: `obs_x264` only.
 *
 * The result is cached after the first call.
 */
fun availableObsEncoders(): Set<String> {
    cachedEncoders?.let { return it }
    val os = System.getProperty("os.name", "").lowercase()
    val result = when {
        os.contains("win") ->
            detectObsEncodersWindows()
        os.contains("mac") ->
            setOf(
                "obs_x264",
                "com.apple.videotoolbox.videoencoder.h264",
            )
        else -> setOf("obs_x264")
    }
    cachedEncoders = result
    println("[ObsProfileConfigurator] Available OBS encoders: ${result.joinToString()}")
    return result
}

private fun detectObsEncodersWindows(): Set<String> {
    // x264 is always reported, even when no OBS install or plugin folder is found.
    val available = mutableSetOf("obs_x264")
    // Only these two fixed roots are checked, and the first existing one wins.
    val obsRoot = listOf(
        "C:\\Program Files\\obs-studio",
        "C:\\Program Files (x86)\\obs-studio",
    ).firstOrNull { File(it).isDirectory } ?: return available

    val pluginsDir = File("$obsRoot\\obs-plugins\\64bit")
    if (!pluginsDir.isDirectory) return available

    val system32 = File("C:\\Windows\\System32")

    // NVENC: the plugin DLL alone isn't enough; NVIDIA's encode runtime
    // nvEncodeAPI64.dll must also be present in System32.
    if (File(pluginsDir, "obs-nvenc.dll").exists() &&
        File(system32, "nvEncodeAPI64.dll").exists()
    ) {
        available.add("jim_nvenc")
    }
    // QSV: only the plugin DLL is checked; no runtime check.
    if (File(pluginsDir, "obs-qsv11.dll").exists()) {
        available.add("obs_qsv11")
    }
    // AMD: enc-amf.dll and obs-amf.dll each require the AMF runtime
    // amfrt64.dll in System32.
    val hasAmfRt = File(system32, "amfrt64.dll").exists()
    if (File(pluginsDir, "enc-amf.dll").exists() && hasAmfRt) {
        available.add("amd_amf_h264")
    }
    if (File(pluginsDir, "obs-amf.dll").exists() && hasAmfRt) {
        available.add("h264_texture_amf")
    }
    return available
}

private fun detectGpuWindows(): GpuVendor {
    val process = try {
        ProcessBuilder(
            "powershell.exe", "-NoProfile", "-Command",
            "Get-CimInstance Win32_VideoController | Select-Object -ExpandProperty Name",
        )
            .redirectErrorStream(true)
            .start()
    } catch (_: Throwable) {
        return GpuVendor.Unknown
    }
    val output = try {
        // stdout is read to EOF before waitFor, so a full pipe cannot stall the child. stderr is
        // merged in, so error text is matched as well.
        process.inputStream.bufferedReader().use { it.readText() }
    } catch (_: Throwable) {
        ""
    }
    // The exit code is ignored; only the captured text decides.
    runCatching { process.waitFor() }
    return when {
        // Order decides mixed systems. NVIDIA beats AMD, and Intel is checked last, so a discrete
        // card outranks an Intel adapter.
        output.contains("NVIDIA", ignoreCase = true) -> GpuVendor.Nvidia
        output.contains("Radeon", ignoreCase = true) -> GpuVendor.Amd
        // Adapter names starting with "AMD" followed by a known product line.
        Regex("""\bAMD\s+(Ryzen|Radeon|Vega|Navi)""", RegexOption.IGNORE_CASE)
            .containsMatchIn(output) -> GpuVendor.Amd
        output.contains("Intel", ignoreCase = true) -> GpuVendor.Intel
        else -> GpuVendor.Unknown
    }
}
