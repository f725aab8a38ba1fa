package com.renladex.studio.auth

import com.renladex.studio.api.RenlaDexApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Tracks whether the current user has an active RenlaDex Studio
 *  subscription and which plan they're on. Updated by [refresh]
 *  via `fetchSubscriptionStatus`. */
class SubscriptionState(
    private val api: RenlaDexApi,
    private val scope: CoroutineScope,
) {
    sealed interface State {
        data object Unknown : State
        data object Checking : State
        data class Active(val planLabel: String?, val expiresAt: String?) : State
        data object Inactive : State
        data class Error(val message: String) : State
    }

    private val _state = MutableStateFlow<State>(State.Unknown)
    val state: StateFlow<State> = _state.asStateFlow()

    fun refresh() {
        scope.launch {
            // Checking is published before the call and stays visible until the result replaces
            // it.
            _state.value = State.Checking
            // Any exception from the call becomes a null status here, so a failure is reported as
            // Error instead of escaping the launched coroutine.
            val r = runCatching { api.fetchSubscriptionStatus() }
            val status = r.getOrNull()
            _state.value = when {
                status == null -> State.Error("Couldn't reach subscription service")
                status.isSubscribed -> State.Active(status.planLabel, status.expiresAt)
                else -> State.Inactive
            }
        }
    }

    fun reset() {
        _state.value = State.Unknown
    }

    /** Returns true if the user has an active subscription whose
     *  plan label names the Television plan ("television", "tv",
     *  or a label starting with "tv "). */
    fun isTelevisionPlan(): Boolean {
        val s = _state.value
        if (s !is State.Active) return false
        // A null label is treated as empty, which matches none of the checks, so the result is
        // false.
        val label = (s.planLabel ?: "").lowercase()
        return label.contains("television") || label == "tv" || label.startsWith("tv ")
    }
}
