package com.renladex.studio.obsws

/** Selectable quality for the replay: resolution and fps. */
data class BroadcastQuality(
    val resolution: BroadcastResolution,
    val fps: BroadcastFps,
) {
    companion object {
        val DEFAULT = BroadcastQuality(BroadcastResolution.FHD_1080, BroadcastFps.FPS_30)

        /** Parse persisted enum names; returns null if either part is missing/unknown. */
        fun fromStored(resName: String?, fpsName: String?): BroadcastQuality? {
            // runCatching turns an unknown or renamed enum name into null instead of letting
            // valueOf throw.
            val res = resName?.let { runCatching { BroadcastResolution.valueOf(it) }.getOrNull() }
            val fps = fpsName?.let { runCatching { BroadcastFps.valueOf(it) }.getOrNull() }
            // Both parts must parse. A half-valid pair gives null and is not filled in from
            // DEFAULT.
            return if (res != null && fps != null) BroadcastQuality(res, fps) else null
        }
    }
}
