package com.renladex.studio

import java.io.File
import java.net.Socket

/** One Mosquitto broker (`/usr/sbin/mosquitto`) on a free loopback port, shared by the tests; stopped at JVM exit or by [stop]. */
object TestBroker {
    private var process: Process? = null
    private var url: String? = null

    init {
        // The hook kills the broker even when a run ends without calling stop.
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
    }

    /** Starts the broker unless it runs, waits until it accepts, and returns its `tcp://127.0.0.1:PORT` url. */
    @Synchronized
    fun start(): String {
        // A running broker is reused; a dead one is replaced by a new one on a new port.
        url?.let { if (process?.isAlive == true) return it }
        val port = freePort()
        val conf = File.createTempFile("mosquitto", ".conf").apply {
            deleteOnExit()
            // Loopback only, with anonymous access, because the tests connect without credentials.
            writeText("listener $port 127.0.0.1\nallow_anonymous true\n")
        }
        val p = ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.path)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        process = p
        val deadline = System.currentTimeMillis() + 10_000
        // A successful connect is the readiness check, tried every 50 ms for up to 10 s.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            // Fails at once if mosquitto has exited rather than waiting out the deadline.
            check(p.isAlive && System.currentTimeMillis() < deadline) { "mosquitto did not start on port $port" }
            Thread.sleep(50)
        }
        return "tcp://127.0.0.1:$port".also { url = it }
    }

    /** Stops the broker; the next [start] runs a new one on a new port. */
    @Synchronized
    fun stop() {
        process?.apply { destroy(); waitFor() }
        process = null
        url = null
    }
}
