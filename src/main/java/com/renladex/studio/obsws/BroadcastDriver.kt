package com.renladex.studio.obsws

import kotlinx.serialization.json.JsonObject

/**
 * A broadcast driver that OBS talks to through its input settings while the
 * driver itself owns the publishing pipeline started via [startPublishing].
 */
interface BroadcastDriver {
    /** Kind of OBS input this driver publishes to. */
    val inputKind: String
    /** Display name of the publisher. */
    val publisherName: String

    /** Settings to hand OBS when the input is created. */
    fun obsInputSettings(): JsonObject

    /**
     * True if an existing OBS input's settings are compatible with
     * [obsInputSettings].
     */
    fun matchesExisting(existing: JsonObject): Boolean

    /** Start the pipeline publishing to [inputKind]. Returns true if started. */
    fun startPublishing(filePath: String, seekSec: Double, stopSec: Double?, loop: Boolean): Boolean
    /**
     * Ends the pipeline started by startPublishing. The OBS input is described separately through
     * obsInputSettings.
     */
    fun stopPublishing()

    /** Transport + seek. */
    fun play()
    fun pause()
    fun setRate(rate: Double)
    /**
     * Position in seconds, the same unit as seekSec and stopSec in startPublishing.
     */
    fun seekSec(sec: Double)
}
