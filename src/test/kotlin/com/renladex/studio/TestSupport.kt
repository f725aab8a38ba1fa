package com.renladex.studio

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

/**
 * The port is released on return, so it is only likely to be free.
 */
fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** Points `user.home` at a fresh folder, so the database and OBS config of a test stay its own. */
fun useTempHome(): File =
    Files.createTempDirectory("renladex-home").toFile().also { System.setProperty("user.home", it.absolutePath) }

/** Polls [condition] for up to [ms] milliseconds. */
fun waitFor(ms: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + ms
    // The condition always runs at least once, even with ms = 0.
    while (!condition()) {
        // Throws IllegalStateException once the deadline passes, which fails the test.
        check(System.currentTimeMillis() < deadline) { "condition not met within $ms ms" }
        Thread.sleep(50)
    }
}
