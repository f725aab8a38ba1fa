package com.renladex.studio

import com.renladex.studio.api.Match

// Tear down everything tied to the previously-selected match: overlay + MQTT +
// selected match. Called from `clearMatch()`.
internal class ClearMatchTask(
    private val current: Match?,
    private val appContainer: AppContainer,
) {
    suspend fun run() {
        // The overlay is removed only when a match was selected; MQTT and the selection are
        // cleared either way.
        if (current != null) appContainer.overlay.remove(current.id)
        appContainer.mqttSession.disconnect()
        appContainer.api.clearSelectedMatch()
    }
}
