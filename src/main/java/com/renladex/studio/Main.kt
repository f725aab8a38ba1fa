package com.renladex.studio

/** Starts the studio's services, resumes a persisted match, and closes them on exit. */
fun main() {
    val container = AppContainer()
    Runtime.getRuntime().addShutdownHook(Thread { container.close() })
    container.resumeIfMatchSelected()
    // Parks the main thread for good, so the process runs until killed; the shutdown hook does the
    // closing.
    Thread.currentThread().join()
}
