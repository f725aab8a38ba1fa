/*
 * Holds the active panel and an optional stop duration as read-only state flows over private
 * mutable ones, so only this class's methods change them.
 */
package com.renladex.studio.overlay

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock

class ActivePanelState {
    data class Active(
        val id: String,
        val label: String,
        val startedAtMs: Long,
    )

    private val _active = MutableStateFlow<Active?>(null)
    val active: StateFlow<Active?> = _active.asStateFlow()

    /**
     * Stop duration in seconds, or null when none is set. Cleared by [clear].
     */
    private val _stopDurationSec = MutableStateFlow<Int?>(null)
    val stopDurationSec: StateFlow<Int?> = _stopDurationSec.asStateFlow()

    fun set(id: String, label: String) {
        /**
         * Each call replaces any earlier panel and restamps startedAtMs, even when the id is the
         * same.
         */
        _active.value = Active(id, label, Clock.System.now().toEpochMilliseconds())
    }

    fun clear() {
        _active.value = null
        _stopDurationSec.value = null
    }

    /**
     * Null clears the duration without touching the active panel.
     */
    fun setStopDuration(seconds: Int?) { _stopDurationSec.value = seconds }
}
