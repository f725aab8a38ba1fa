/*
 * Holds the current app mode, starting at Home, and an obsConnected flag starting false, each
 * exposed as a read-only StateFlow that only the setters below change.
 */
package com.renladex.studio.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppModeState {
    private val _mode = MutableStateFlow(AppMode.Home)
    val mode: StateFlow<AppMode> = _mode.asStateFlow()
    private val _obsConnected = MutableStateFlow(false)
    val obsConnected: StateFlow<Boolean> = _obsConnected.asStateFlow()
    fun set(mode: AppMode) { _mode.value = mode }
    fun home() { _mode.value = AppMode.Home }
    fun setObsConnected(connected: Boolean) { _obsConnected.value = connected }
}
