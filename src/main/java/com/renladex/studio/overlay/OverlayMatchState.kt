package com.renladex.studio.overlay

import com.renladex.studio.api.RenlaDexApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * The overlay state of the current match as the API reports it
 * (`GET /overlay-control/state/{matchId}` → `{ data: {…} }`). Null while no match is loaded or the
 * fetch failed.
 */
class OverlayMatchState(
    private val api: RenlaDexApi,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow<JsonObject?>(null)
    val state: StateFlow<JsonObject?> = _state.asStateFlow()

    private var job: Job? = null

    /** Replaces the state with [matchId]'s; an earlier refresh still running is cancelled. */
    fun refresh(matchId: Long) {
        // Cancelling keeps an older, slower response from overwriting the newer match's state.
        job?.cancel()
        job = scope.launch {
            // A failed request, or a body without an object `data`, sets the state to null rather
            // than keeping the old value.
            val resp = api.request("GET", "/overlay-control/state/$matchId", null) as? JsonObject
            _state.value = resp?.get("data") as? JsonObject
        }
    }

    /** Empties the state; a refresh still running is cancelled so it can't refill it. */
    fun clear() {
        job?.cancel()
        _state.value = null
    }
}
