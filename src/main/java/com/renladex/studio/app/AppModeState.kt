package com.renladex.studio.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppModeState {
    private val _mode = MutableStateFlow(AppMode.Home)
    val mode: StateFlow<AppMode> = _mode.asStateFlow()
    /**
     * StateFlow skips equal values, so setting the current mode emits nothing new.
     */
    fun set(mode: AppMode) { _mode.value = mode }
    fun home() { _mode.value = AppMode.Home }
}
