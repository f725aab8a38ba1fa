package com.renladex.studio.obsws

/** Registry for the active broadcast driver. */
object BroadcastPipeline {
    /**
     * Volatile so that a driver registered on one thread is seen by current() on others.
     */
    @Volatile private var driver: BroadcastDriver? = null

    fun register(d: BroadcastDriver) { driver = d }
    fun current(): BroadcastDriver? = driver
}
