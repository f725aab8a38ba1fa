package com.renladex.studio.obsws

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.ZipInputStream

/**
 * Platform-specific helpers for OBS: detect whether OBS is installed or running, launch/quit it,
 * report whether the obs-websocket plugin is installed and where its config lives, install the
 * bundled RenlaDex plugins and stage the bundled ffmpeg binary. macOS uses `pgrep`/`open`,
 * Windows uses `tasklist`/`reg`/`taskkill`, Linux uses `which`/`pkill` and the common plugin dirs.
 */
class ObsPlatform {
    /**
     * Any OS whose name contains neither "mac" nor "windows" falls into the Linux branches.
     */
    private val os = System.getProperty("os.name", "").lowercase()
    private val isMac = os.contains("mac")
    private val isWindows = os.contains("windows")
    private val home = System.getProperty("user.home").orEmpty()

    fun isObsRunning(): Boolean = when {
        isMac -> pgrepObs()
        isWindows -> tasklistObs()
        else -> false
    }

    fun isObsInstalled(): Boolean = when {
        isMac -> File("/Applications/OBS.app").exists() || File("$home/Applications/OBS.app").exists()
        isWindows -> windowsObsExe() != null
        else -> runCatching { ProcessBuilder("which", "obs").start().waitFor() == 0 }.getOrDefault(false)
    }

    /** True when the obs-websocket plugin is present in the OBS install for this platform. */
    fun hasObsWebSocket(): Boolean = when {
        isMac -> listOf("/Applications/OBS.app", "$home/Applications/OBS.app").any { root ->
            File("$root/Contents/PlugIns/obs-websocket.plugin").exists() ||
                File("$root/Contents/Resources/obs-plugins/obs-websocket").exists() ||
                File("$root/Contents/data/obs-plugins/obs-websocket").exists()
        }
        isWindows -> {
            val exe = windowsObsExe() ?: return false
            // obs64.exe lives in `{obsRoot}\bin\64bit\`.
            val obsRoot = File(exe).parentFile?.parentFile?.parentFile ?: return false
            File(obsRoot, "obs-plugins\\64bit\\obs-websocket.dll").exists()
                || File(obsRoot, "data\\obs-plugins\\obs-websocket").exists()
        }
        else -> File("/usr/lib/obs-plugins/obs-websocket.so").exists() ||
            File("/usr/lib/x86_64-linux-gnu/obs-plugins/obs-websocket.so").exists() ||
            File("$home/.config/obs-studio/plugins/obs-websocket").exists()
    }

    /**
     * obs-websocket config path — `{obs-studio}/plugin_config/obs-websocket/config.json`.
     *
     * Windows: rooted at `%APPDATA%` — macOS & Linux: home dir.
     */
    fun obsWebSocketConfigPath(): String = when {
        isMac -> "$home/Library/Application Support/obs-studio/plugin_config/obs-websocket/config.json"
        isWindows -> {
            // If APPDATA is unset, this falls back to the usual Roaming folder under the home
            // directory.
            val appData = System.getenv("APPDATA") ?: "$home/AppData/Roaming"
            "$appData\\obs-studio\\plugin_config\\obs-websocket\\config.json"
        }
        else -> "$home/.config/obs-studio/plugin_config/obs-websocket/config.json"
    }

    /** Launch OBS detached from this process. */
    fun launchObs(): Boolean = when {
        isMac -> runDetached(listOf("open", "-a", "OBS"))
        isWindows -> {
            val exe = windowsObsExe()
            if (exe != null) {
                runDetached(listOf(exe), File(exe).parentFile)
            } else false
        }
        else -> runDetached(listOf("obs"))
    }

    /** Ask OBS to quit. */
    fun requestQuitObs(): Boolean = when {
        isMac -> runDetached(listOf("osascript", "-e", "tell application \"OBS\" to quit"))
        // Without /F, taskkill asks OBS to close rather than terminating it.
        isWindows -> runDetached(listOf("taskkill", "/IM", "obs64.exe"))
        else -> runDetached(listOf("pkill", "obs"))
    }

    private fun pgrepObs(): Boolean = runCatching {
        // -x requires an exact process name, so helper processes whose names merely contain OBS
        // are not counted.
        ProcessBuilder("pgrep", "-x", "OBS").start().waitFor() == 0
    }.getOrDefault(false)

    private fun tasklistObs(): Boolean = runCatching {
        val p = ProcessBuilder("tasklist", "/FI", "IMAGENAME eq obs64.exe").start()
        // Output is read fully before waitFor, so a filled pipe cannot block the child forever.
        val out = BufferedReader(InputStreamReader(p.inputStream)).readText()
        p.waitFor()
        // When nothing matches, tasklist prints a notice without the image name, so this reads
        // false.
        out.contains("obs64.exe", ignoreCase = true)
    }.getOrDefault(false)

    /** Best-effort `obs64.exe` path. Canonical Program Files → registry probe. */
    private fun windowsObsExe(): String? {
        val canonical = listOf(
            "C:\\Program Files\\obs-studio\\bin\\64bit\\obs64.exe",
            "C:\\Program Files (x86)\\obs-studio\\bin\\64bit\\obs64.exe",
        )
        // The fixed Program Files paths win. The registry is read only when neither exists.
        canonical.firstOrNull { File(it).exists() }?.let { return it }
        val installDir = readObsInstallDirFromRegistry() ?: return null
        val exe = File(installDir, "bin\\64bit\\obs64.exe")
        return if (exe.exists()) exe.absolutePath else null
    }

    private fun readObsInstallDirFromRegistry(): String? {
        val keys = listOf(
            "HKLM\\SOFTWARE\\OBS Studio",
            "HKLM\\SOFTWARE\\WOW6432Node\\OBS Studio",
            "HKCU\\SOFTWARE\\OBS Studio",
        )
        for (key in keys) {
            val value = runCatching {
                // /ve queries the key's default value, which holds the install folder.
                val p = ProcessBuilder("reg", "query", key, "/ve")
                    .redirectErrorStream(true)
                    .start()
                val out = BufferedReader(InputStreamReader(p.inputStream)).readText()
                p.waitFor()
                // Output sample:
                //   HKEY_LOCAL_MACHINE\SOFTWARE\OBS Studio
                //      (Default)    REG_SZ    C:\Program Files\obs-studio
                val match = Regex("""REG_SZ\s+(.+)""").find(out)
                // The group takes the rest of the matched line. trim removes the trailing spaces
                // that reg pads with.
                match?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }
            }.getOrNull()
            // A registry entry pointing to a folder that no longer exists is skipped, and the next
            // key is tried.
            if (!value.isNullOrEmpty() && File(value).exists()) return value
        }
        return null
    }

    private fun runDetached(command: List<String>, workingDir: File? = null): Boolean = runCatching {
        // Output goes nowhere, so a chatty process such as OBS never blocks on a full pipe.
        val pb = ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
        if (workingDir != null) pb.directory(workingDir)
        // True means the process was spawned, not that the command succeeded.
        pb.start() // not waited for
        true
    }.getOrDefault(false)

    /**
     * Seed a fresh `RenlaDex` profile from an existing user profile and pin global.ini to it.
     * Windows only.
     */
    fun sanitizeRenlaDexProfileOnDisk() {
        if (!isWindows) return
        runCatching {
            // 1. Find an existing profile to seed from.
            val appData = System.getenv("APPDATA")
                ?: System.getProperty("user.home")?.let { "$it\\AppData\\Roaming" }
                ?: return@runCatching
            val profilesDir = File("$appData\\obs-studio\\basic\\profiles")
            val renlaDexDir = File(profilesDir, "RenlaDex")
            val renlaDexIni = File(renlaDexDir, "basic.ini")

            // RenlaDex is excluded so the profile is never seeded from its own previous copy.
            val seed = pickSeedProfile(profilesDir, exclude = "RenlaDex")
            if (seed == null) {
                // No existing profile to seed from — leave the disk untouched.
                println("[sanitizeRenlaDexProfile] no seed profile available — leaving disk state as-is")
                return@runCatching
            }
            val seedIni = File(seed, "basic.ini")
            if (!seedIni.exists()) {
                println("[sanitizeRenlaDexProfile] seed ${seed.name} has no basic.ini")
                return@runCatching
            }

            // 2. Re-seed on every call: copy the seed's basic.ini with its Name= rewritten.
            renlaDexDir.mkdirs()
            // (?m) makes ^ and $ match per line, so every line starting with "Name=" is rewritten,
            // not only the first.
            val newContent = seedIni.readText().replace(
                Regex("""(?m)^Name=.*$"""),
                "Name=RenlaDex",
            )
            renlaDexIni.writeText(newContent)
            println("[sanitizeRenlaDexProfile] seeded from ${seed.name} → RenlaDex")

            // 3. Pin `Profile=` / `ProfileDir=` in obs-studio\global.ini to RenlaDex.
            val globalIni = File("$appData\\obs-studio\\global.ini")
            if (globalIni.exists()) {
                val before = globalIni.readText()
                val afterProfile = before.replace(Regex("""(?m)^Profile=.*$"""), "Profile=RenlaDex")
                val afterDir = afterProfile.replace(Regex("""(?m)^ProfileDir=.*$"""), "ProfileDir=RenlaDex")
                // The file is written only when a line changed. If global.ini has no Profile= or
                // ProfileDir= line, nothing is added.
                if (afterDir != before) {
                    globalIni.writeText(afterDir)
                    println("[sanitizeRenlaDexProfile] pinned global.ini Profile=RenlaDex")
                }
            }
        }.onFailure {
            println("[sanitizeRenlaDexProfile] threw: ${it.message}")
        }
    }

    /** First non-`Untitled` profile with a basic.ini; fallback to first profile with one. */
    private fun pickSeedProfile(profilesDir: File, exclude: String): File? {
        if (!profilesDir.isDirectory) return null
        // listFiles returns null on an I/O error, which is treated the same as having no
        // candidates.
        val candidates = profilesDir.listFiles { f -> f.isDirectory && f.name != exclude }
            ?.filter { File(it, "basic.ini").exists() }
            ?.takeIf { it.isNotEmpty() }
            ?: return null
        // Prefer non-default names; only fall back to `Untitled` if nothing else exists.
        return candidates.firstOrNull { it.name != "Untitled" } ?: candidates.first()
    }

    // ── RenlaDex plugin install (vendored per-platform) ──────────────────────────────────────
    //
    // Install path (Windows): `{obsRoot}\obs-plugins\64bit\<dll>` + `{obsRoot}\data\obs-plugins\
    // <dir>\...`, copied by an elevated PowerShell script.
    //
    // macOS: `~/Library/Application Support/obs-studio/plugins/<name>.plugin` per-user plugin.
    //
    // Resources are `obs-plugin/<artifact>.zip`, unpacked with their directory structure.
    //
    // Version markers detect "already at this version" so the install is skipped on later calls.

    /** The bundled plugin version from `obs-plugin/version.txt`, or 0 if missing/unreadable. */
    private fun bundledVersion(): Int =
        runCatching {
            javaClass.classLoader.getResourceAsStream("obs-plugin/version.txt")
                ?.use { it.readBytes().decodeToString().trim().toIntOrNull() } ?: 0
        }.getOrDefault(0)

    /** Installed version from a marker file — 0 when absent or unreadable. */
    private fun installedVersion(markerFile: File): Int =
        runCatching { if (markerFile.exists()) markerFile.readText().trim().toIntOrNull() ?: 0 else 0 }.getOrDefault(0)

    /** Returns TRUE when every bundled plugin is in place (installed now or already current). */
    fun installCustomPlugin(): Boolean = if (isMac) installMacPlugin() else if (isWindows) installWindowsPlugin() else false

    /**
     * Install the bundled macOS plugins. Returns true only when both are installed or
     * already current.
     */
    private fun installMacPlugin(): Boolean {
        val vlcOk = installMacBundledPlugin(
            targetPluginName = "renladex-vlc-source.plugin",
            binaryName = "renladex-vlc-source",
            zipAssetPath = "obs-plugin/renladex-vlc-source-mac.zip",
            markerName = ".renladex-vlc-source.version",
        )
        // obs-syphon-server: bundled Syphon output plugin.
        val syphonOk = installMacBundledPlugin(
            targetPluginName = "obs-syphon-server.plugin",
            binaryName = "obs-syphon-server",
            zipAssetPath = "obs-plugin/obs-syphon-server-mac.zip",
            markerName = ".obs-syphon-server.version",
        )
        // Both installs are attempted before combining, so a failed VLC install does not skip
        // Syphon.
        return vlcOk && syphonOk
    }

    /** One RenlaDex macOS plugin bundle → `~/Library/.../obs-studio/plugins/<targetPluginName>/`
     *  (zip unpacked to `plugins/`, `chmod +x` on the binary, quarantine stripped). Each plugin
     *  has its own zip resource + version marker. Returns true on a successful install OR
     *  already-current. */
    private fun installMacBundledPlugin(
        targetPluginName: String,
        binaryName: String,
        zipAssetPath: String,
        markerName: String,
    ): Boolean {
        val pluginsDir = File("${home}/Library/Application Support/obs-studio/plugins")
        val marker = File(pluginsDir, markerName)
        // Every bundled plugin compares against this one shared version number, each through its
        // own marker.
        val bundled = bundledVersion()
        // If the bundled version is unreadable, nothing is installed and no marker "0" is written
        // that could later match.
        if (bundled == 0) return false

        val installed = installedVersion(marker)
        // Both the marker version and the binary must be present to skip. A deleted bundle is
        // reinstalled even when its marker is current.
        if (installed >= bundled && File(pluginsDir, "$targetPluginName/Contents/MacOS/$binaryName").exists()) return true

        pluginsDir.mkdirs()
        val target = File(pluginsDir, targetPluginName)
        // The old bundle is removed first so that files dropped in a newer version do not linger
        // beside the new ones.
        if (target.exists()) target.deleteRecursively()

        val zipStream = javaClass.classLoader.getResourceAsStream(zipAssetPath) ?: return false
        try {
            // The zip is unpacked into plugins/, so its top-level folder must be named
            // targetPluginName for the chmod and the skip check to find the binary.
            unzip(zipStream, pluginsDir)
        } catch (e: Throwable) { return false }

        // Plugin binary inside `Contents/MacOS/` needs `chmod +x`.
        File(target, "Contents/MacOS/$binaryName").setExecutable(true, false)
        // Strip macOS Gatekeeper's quarantine flag from the unpacked bundle.
        runCatching {
            ProcessBuilder("xattr", "-dr", "com.apple.quarantine", target.absolutePath)
                .redirectErrorStream(true)
                .start()
                .waitFor()
        }
        // The marker is written last, so a failed unpack leaves the previous version number and
        // the install is retried.
        marker.writeText("$bundled")
        return true
    }

    /**
     * Install the bundled VLC-source plugin into the Windows OBS install. Stages the bundled
     * bytes to temp first, then spawns one elevated PowerShell to copy. If UAC is declined the
     * DLL is missing afterwards and false is returned.
     */
    private fun installWindowsPlugin(): Boolean {
        val bundled = bundledVersion()
        if (bundled == 0) return false
        val obsRoot = obsInstallRoot() ?: return false
        val targetDll = File("$obsRoot\\obs-plugins\\64bit\\crickpro-vlc-source.dll")
        val targetDataDir = File("$obsRoot\\data\\obs-plugins\\crickpro-vlc-source")
        // Marker stays in `%APPDATA%`, outside the OBS install dir.
        val appData = System.getenv("APPDATA") ?: return false
        // The marker lives under %APPDATA%, so it can be written without elevation.
        val marker = File("$appData\\obs-studio\\plugins\\.renladex-vlc-source.version")

        val installed = installedVersion(marker)
        // If version bumped OR the DLL is gone, redo the install.
        val pluginAlreadyCurrent = installed >= bundled && targetDll.exists()
        if (pluginAlreadyCurrent) return true

        // The staging folder name carries the version, and it is wiped before use so files from an
        // earlier failed run are not copied.
        val tempDir = File(System.getProperty("java.io.tmpdir"), "renladex-deps-staging-$bundled")
        // Clean stale staging from prior runs.
        if (tempDir.exists()) tempDir.deleteRecursively()
        tempDir.mkdirs()
        val zipStream = javaClass.classLoader.getResourceAsStream("obs-plugin/renladex-vlc-source-win.zip") ?: return false
        try {
            unzip(zipStream, tempDir)
        } catch (e: Throwable) { return false }

        // RenlaDex VLC zip is `renladex-vlc-source\{bin,data}\...` — mirror the same shape into
        // OBS's plugin dirs.
        val sourceDll = File(tempDir, "renladex-vlc-source\\bin\\64bit\\crickpro-vlc-source.dll")
        val sourceData = File(tempDir, "renladex-vlc-source\\data")
        // Both inputs are checked before elevation, so the user is never prompted for a copy that
        // cannot succeed.
        if (!sourceDll.exists() || !sourceData.exists()) return false

        val scriptLines = mutableListOf<String>()
        scriptLines.add("try {")
        // -LiteralPath keeps brackets in the path from being read as wildcards. psLiteral doubles
        // single quotes, so C:\it's becomes C:\it''s inside the quoted string.
        scriptLines.add("  Copy-Item -LiteralPath '${psLiteral(sourceDll.absolutePath)}' -Destination '${psLiteral(targetDll.absolutePath)}' -Force -ErrorAction Stop")
        scriptLines.add("  New-Item -ItemType Directory -Path '${psLiteral(targetDataDir.absolutePath)}' -Force -ErrorAction Stop | Out-Null")
        // The path ends in "\*", so the contents of data are copied into targetDataDir rather than
        // a nested data folder.
        scriptLines.add("  Copy-Item -Path '${psLiteral(sourceData.absolutePath)}\\*' -Destination '${psLiteral(targetDataDir.absolutePath)}' -Recurse -Force -ErrorAction Stop")
        scriptLines.add("  exit 0")
        // With -ErrorAction Stop, any failed step jumps here and exits 1, so a partly copied
        // install does not report success.
        scriptLines.add("} catch { exit 1 }")
        val innerScript = File(tempDir, "install-deps.ps1")
        innerScript.writeText(scriptLines.joinToString("\n"), Charsets.UTF_8)

        return try {
            // One elevated PowerShell runs the staged script — UAC prompts once. Start-Process joins
            // its arguments with spaces, so the script path goes in double quotes (escaped as \" for
            // the outer command line) to survive a temp folder with a space in it.
            val pb = ProcessBuilder(
                "powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass",
                "-Command", "Start-Process powershell.exe -Verb RunAs -Wait -ArgumentList '-NoProfile','-ExecutionPolicy','Bypass','-File','\\\"${psLiteral(innerScript.absolutePath)}\\\"'",
            ).redirectErrorStream(true)
            val proc = pb.start()
            // The outer PowerShell only waits for Start-Process, so its exit code says nothing
            // about the copy. If UAC is declined or the copy fails, the installed DLL is not the
            // bundled one, no marker is written, and the next call tries again.
            proc.waitFor() // exit code doesn't matter — we verify by comparing the files below.
            val ok = pluginAlreadyCurrent || (targetDll.exists() && targetDll.readBytes().contentEquals(sourceDll.readBytes()))
            if (ok && !pluginAlreadyCurrent) {
                marker.parentFile?.mkdirs()
                marker.writeText("$bundled")
            }
            ok
        } catch (e: Throwable) { false }
    }

    /** Escapes a value for use inside a single-quoted PowerShell string. */
    private fun psLiteral(value: String): String = value.replace("'", "''")

    /** The Windows OBS install root (three levels above `bin\64bit\obs64.exe`). */
    private fun obsInstallRoot(): String? =
        windowsObsExe()?.let { File(it).parentFile?.parentFile?.parentFile?.absolutePath }

    /**
     * Stage the bundled per-platform `ffmpeg` binary out to a per-user folder, mark executable,
     * and return the absolute path — or null if the resource is missing or staging fails.
     * An already-staged non-empty binary is reused.
     */
    fun prepareFfmpeg(): String? {
        val resourceName = when {
            isMac -> "native/ffmpeg/ffmpeg-mac"
            isWindows -> "native/ffmpeg/ffmpeg-win.exe"
            else -> "native/ffmpeg/ffmpeg-linux"
        }
        val outName = if (isWindows) "ffmpeg.exe" else "ffmpeg"
        // Staged where only this user writes: macOS and Windows temp folders are per user, Linux's
        // /tmp is shared, so there it goes under the home folder's cache.
        val stagingRoot = if (isMac || isWindows) System.getProperty("java.io.tmpdir") else "$home/.cache"
        val outDir = File(stagingRoot, "renladex-studio-bin").apply { mkdirs() }
        val staged = File(outDir, outName)
        // Only a non-empty file is reused. A zero-length file is overwritten by a fresh copy.
        if (staged.exists() && staged.length() > 0L) return staged.absolutePath
        val stream = javaClass.classLoader.getResourceAsStream(resourceName) ?: return null
        return try {
            FileOutputStream(staged).use { out -> stream.use { it.copyTo(out) } }
            // On Windows the executable bit has no effect, and the path is returned either way.
            staged.setExecutable(true, false)
            staged.absolutePath
        } catch (e: Throwable) { null }
    }

    /**
     * Minimal `ZipInputStream` extraction. Rejects zip-slip paths (entries escaping destDir).
     * Uses `outFile.mkdirs()` for dir entries.
     */
    private fun unzip(stream: InputStream, destDir: File) {
        ZipInputStream(stream).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                // The canonical form resolves ".." segments and links, so an entry named "../evil"
                // is compared by where it really lands, not by its spelling.
                val outFile = File(destDir, entry.name).canonicalFile
                val destPath = destDir.canonicalFile.absolutePath
                val outPath = outFile.absolutePath
                // Appending the separator stops a sibling folder from passing the prefix test.
                // With destPath "/tmp/out", an entry that resolves to "/tmp/out2/x" is rejected,
                // while "/tmp/out/x" and "/tmp/out" itself are accepted.
                if (outPath != destPath && !outPath.startsWith(destPath + File.separator)) {
                    throw SecurityException("Zip slip: ${entry.name}")
                }
                // `ZipEntry.isDirectory` covers zips that set the explicit dir bit; also
                // treat a trailing `/` OR `\` as a directory.
                val looksLikeDir = entry.isDirectory || entry.name.endsWith('/') || entry.name.endsWith('\\')
                if (looksLikeDir) {
                    outFile.mkdirs()
                } else {
                    outFile.parentFile?.mkdirs()
                    FileOutputStream(outFile).use { fos -> zip.copyTo(fos) }
                }
                entry = zip.nextEntry
            }
        }
    }
}
