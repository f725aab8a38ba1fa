package com.renladex.studio.obsws

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Wraps the OBS Replay Buffer protocol calls.
 *
 *   start()   — subscribes to OBS events (no-op if already subscribed)
 *   flush()   — StartReplayBuffer if the buffer is not active, then
 *               SaveReplayBuffer + wait for ReplayBufferSaved event,
 *               return the saved file path
 *   stop()    — cancels the event subscription and any pending save
 *
 * On flush failure (timeout, OBS error) returns null.
 */
class ReplayBufferController(
    private val obs: ObsWsClient,
    private val scope: CoroutineScope,
) {

    private val _lastSavedPath = MutableStateFlow<String?>(null)
    val lastSavedPath: StateFlow<String?> = _lastSavedPath.asStateFlow()

    private val _isActive = MutableStateFlow(false)
    val isActive: StateFlow<Boolean> = _isActive.asStateFlow()

    private val _isFlushing = MutableStateFlow(false)
    val isFlushing: StateFlow<Boolean> = _isFlushing.asStateFlow()

    private var eventJob: Job? = null

    fun start() {
        // Calling again while subscribed does nothing. stop() clears the job so start() can
        // subscribe again.
        if (eventJob != null) return
        eventJob = scope.launch {
            obs.events.collect { evt -> handleEvent(evt) }
        }
    }

    fun stop() {
        eventJob?.cancel()
        eventJob = null
        pendingSave?.cancel()
        pendingSave = null
    }

    /**
     * Issues SaveReplayBuffer. Returns the file path on success, null
     * on any failure path.
     */
    suspend fun flush(timeoutMs: Long = 8_000): String? {
        if (!_isActive.value) {
            // Make sure the buffer is actually running before save.
            val started = runCatching { obs.request("StartReplayBuffer") }
            if (started.isFailure) return null
            // A fixed wait. _isActive is not set here, only by a later ReplayBufferStateChanged
            // event.
            delay(800)
        }

        val deferred = CompletableDeferred<String>()
        // Registered before SaveReplayBuffer is sent, so a ReplayBufferSaved event that arrives
        // before the request returns still completes this save.
        pendingSave = deferred

        _isFlushing.value = true
        val sent = runCatching { obs.request("SaveReplayBuffer") }
        if (sent.isFailure) {
            _isFlushing.value = false
            pendingSave = null
            return null
        }

        // On timeout, or when stop() cancels the pending save, this gives null. The pending save is
        // cleared either way, so a late event is ignored.
        val path = runCatching { withTimeoutOrNull(timeoutMs) { deferred.await() } }.getOrNull()
        _isFlushing.value = false
        pendingSave = null
        if (path != null) _lastSavedPath.value = path
        return path
    }

    private var pendingSave: CompletableDeferred<String>? = null

    private fun handleEvent(evt: JsonObject) {
        val eventType = evt["eventType"]?.jsonPrimitive?.contentOrNull ?: return
        val data = evt["eventData"]?.jsonObject ?: JsonObject(emptyMap())

        when (eventType) {
            "ReplayBufferStateChanged" -> {
                val state = data["outputState"]?.jsonPrimitive?.contentOrNull
                // Every state other than started, including a missing one, counts as inactive.
                _isActive.value = state == "OBS_WEBSOCKET_OUTPUT_STARTED"
            }
            "ReplayBufferSaved" -> {
                val saved = data["savedReplayPath"]?.jsonPrimitive?.contentOrNull.orEmpty()
                // Only the first saved event per flush is used; events with no pending save are
                // dropped. A missing path completes with an empty string, not null.
                pendingSave?.takeIf { !it.isCompleted }?.complete(saved)
            }
        }
    }
}
