/*
 * Holds the replay duration, playback rate, stop-at time and pre-roll as private mutable state
 * flows, each published read-only. Each setter checks its input and updates the flow only when the
 * value passes; rejected values are silently dropped, so collectors never see them.
 */
package com.renladex.studio.overlay

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Shared replay settings exposed as read-only state flows.
 */
class ReplaySettings {

    companion object {
        /**
         * setDuration checks only the range 1..600, not this list, so a value such as 12 is still
         * accepted.
         */
        val DURATION_OPTIONS = listOf(5, 8, 10, 13, 17, 25, 35, 50, 60)
        val PREROLL_OPTIONS = listOf(1, 2, 3, 4, 5, 6, 7, 8, 10, 12, 15, 20)
        val RATE_OPTIONS = listOf(0.20, 0.30, 0.50, 0.75, 0.90, 0.95, 1.0, 2.0)
        val STOP_AT_OPTIONS = listOf(0, 5, 10, 15, 25, 45, 60)
    }

    private val _durationSec = MutableStateFlow(10)
    val durationSec: StateFlow<Int> = _durationSec.asStateFlow()

    private val _playbackRate = MutableStateFlow(0.95)
    val playbackRate: StateFlow<Double> = _playbackRate.asStateFlow()

    private val _stopAtSec = MutableStateFlow(0)
    val stopAtSec: StateFlow<Int> = _stopAtSec.asStateFlow()

    // Pre-roll seconds
    private val _preRollSec = MutableStateFlow(7)
    val preRollSec: StateFlow<Int> = _preRollSec.asStateFlow()

    fun setDuration(seconds: Int) {
        if (seconds in 1..600) _durationSec.value = seconds
    }

    fun setRate(rate: Double) {
        // Membership uses exact Double equality, so 0.95 matches but 0.9500001 is ignored.
        if (rate in RATE_OPTIONS) _playbackRate.value = rate
    }

    fun setStopAt(seconds: Int) {
        if (seconds in STOP_AT_OPTIONS) _stopAtSec.value = seconds
    }

    fun setPreRoll(seconds: Int) {
        if (seconds in PREROLL_OPTIONS) _preRollSec.value = seconds
    }
}
