package com.renladex.studio.obsws

import kotlin.math.roundToInt

/** FPS used for the replay feed. */
enum class BroadcastFps(val value: Int, val label: String) {
    FPS_30(30, "30 fps"),
    FPS_60(60, "60 fps");

    companion object {
        /** Match a numerator/denominator frame rate, rounded to a whole number, to a known rate. */
        fun fromFps(numerator: Int, denominator: Int): BroadcastFps? {
            // A zero or negative denominator gives null instead of dividing by zero.
            if (denominator <= 0) return null
            // Rounded, so 30000/1001 (29.97) matches 30 and 60000/1001 (59.94) matches 60.
            val rounded = (numerator.toDouble() / denominator).roundToInt()
            return entries.firstOrNull { it.value == rounded }
        }
    }
}
