/*
 * Tracks one match's OBS overlay status as an observable StateFlow that moves through Idle,
 * Working, Present and Error. Each action launches a coroutine on the given scope. Adding first
 * fetches a secret from the API and only then asks the controller to place the overlay on the
 * current scene with the API's base URL. Actions are not serialized, so when they overlap, the
 * last state written wins.
 */
package com.renladex.studio.obsws

import com.renladex.studio.api.RenlaDexApi
import com.renladex.studio.api.Match
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * UI state for a match's OBS overlay. The overlay secret
 * ([api.generateOverlaySecret]) is fetched here and handed to
 * [ObsOverlayController] when the overlay is added.
 */
class OverlayUiState(
    private val api: RenlaDexApi,
    private val overlay: ObsOverlayController,
    private val scope: CoroutineScope
) {
    sealed interface State {
        data object Idle : State
        data class Working(val message: String) : State
        data class Present(val message: String = "Overlay is on your active OBS scene.") : State
        data class Error(val message: String) : State
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /** Asks OBS whether this match's overlay is already on the scene. */
    fun refreshFor(match: Match) {
        scope.launch {
            // This maps presence only to Present or Idle and never reports Working or Error.
            _state.value = if (overlay.isPresent(match.id)) State.Present() else State.Idle
        }
    }

    fun add(match: Match) {
        scope.launch {
            _state.value = State.Working("Generating overlay credentials…")
            val token = api.generateOverlaySecret(match.id)
            // A null or blank secret stops here, so the controller is never called without
            // credentials.
            if (token.isNullOrBlank()) {
                _state.value = State.Error("Couldn't get overlay credentials.")
                return@launch
            }
            _state.value = State.Working("Adding overlay to scene…")
            overlay.addToCurrentScene(match.id, token, api.getOverlayBaseUrl())
                .onSuccess { _state.value = State.Present() }
                .onFailure {
                    // A fixed hint is used when the failure has no message.
                    _state.value = State.Error(
                        it.message ?: "Couldn't add overlay. Is OBS running with a scene selected?"
                    )
                }
        }
    }

    fun remove(match: Match) {
        scope.launch {
            _state.value = State.Working("Removing overlay…")
            overlay.remove(match.id)
                .onSuccess { _state.value = State.Idle }
                .onFailure { _state.value = State.Error(it.message ?: "Couldn't remove overlay.") }
        }
    }

    /**
     * This sets Idle at once without launching, so a coroutine that is still running can overwrite
     * it afterwards.
     */
    fun reset() {
        _state.value = State.Idle
    }
}
