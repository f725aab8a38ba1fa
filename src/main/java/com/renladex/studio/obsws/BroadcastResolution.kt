package com.renladex.studio.obsws

/** Broadcast quality tiers (16:9). */
enum class BroadcastResolution(val w: Int, val h: Int, val label: String) {
    HD_720(1280, 720, "720p HD"),
    FHD_1080(1920, 1080, "1080p Full HD"),
    UHD_4K(3840, 2160, "4K UHD");

    /**
     * Width and height must match exactly, so 1920x1088 or portrait 1080x1920 gives null.
     */
    companion object {
        /** Match a width/height to a tier (null if none applies). */
        fun fromDimensions(w: Int, h: Int): BroadcastResolution? =
            entries.firstOrNull { it.w == w && it.h == h }
    }
}
