package com.renladex.studio.obsws

/** FPS used for the replay feed. */
enum class BroadcastFps(val value: Int, val label: String) {
    FPS_30(30, "30 fps"),
    FPS_60(60, "60 fps");

    companion object {
        /** Match a numerator/denominator frame rate, truncated to a whole number, to a known rate. */
        fun fromFps(numerator: Int, denominator: Int): BroadcastFps? {
            // A zero or negative denominator gives null instead of dividing by zero.
            if (denominator <= 0) return null
            // This truncates rather than rounds, so 30000/1001 (29.97) becomes 29 and matches no
            // entry.
            val rounded = (numerator.toDouble() / denominator).toInt()
            return entries.firstOrNull { it.value == rounded }
        }
    }
}
