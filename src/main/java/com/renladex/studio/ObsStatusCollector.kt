package com.renladex.studio

import com.renladex.studio.obsws.ObsWsClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * On Connected, configures OBS for the studio. On Disconnected, reconnects to OBS with the saved
 * password when the connection drops; nothing is attempted without a saved, non-blank password.
 */
internal class ObsStatusCollector(private val container: AppContainer, private val scope: CoroutineScope) :
    FlowCollector<ObsWsClient.Status> {

    /**
     * Each step sits in its own runCatching, so one failing call never stops the steps after it.
     */
    override suspend fun emit(value: ObsWsClient.Status) {
        if (value == ObsWsClient.Status.Disconnected) return reconnect()
        if (value != ObsWsClient.Status.Connected) return
        // Name recordings after the currently selected match, if any.
        val selected = container._selectedMatch.value
        if (selected != null) {
            // Skipped when no match is selected.
            runCatching { container.profileConfigurator.setRecordingFilenameFor(selected.id) }
        }
        // RenlaDex Match is the only scene collection we support, so
        // run configureForRenlaDex on every connect AND every
        // quality change.
        runCatching {
            container.profileConfigurator.configureForRenlaDex(container._broadcastQuality.value)
        }
        // Pre-warm the replay pipeline so the first replay doesn't
        // pay the cold start.
        runCatching { container.replayBroadcast.runPrewarm() }
        // Pre-warm the whoosh sound as well.
        runCatching { container.replayBroadcast.prewarmWhoosh() }

        // On non-macOS hosts, open a fullscreen Program-mix projector
        // via OBS WebSocket.
        val osName = System.getProperty("os.name", "").lowercase()
        // os.name defaults to empty, so a host with no name counts as non-macOS and gets the
        // projector.
        val isMac = osName.contains("mac")
        // macOS hosts stop here, after prewarming.
        if (isMac) return
        runCatching {
            container.obs.request("OpenVideoMixProjector",
                buildJsonObject {
                    put("videoMixType", "OBS_WEBSOCKET_VIDEO_MIX_TYPE_PROGRAM")
                    put("monitorIndex", -1)
                })
        }
    }

    /**
     * Only a Disconnected status starts a reconnect; every other status returns at once.
     */
    private suspend fun reconnect() {
        val savedPwd = container.obsAutoSetup.savedPassword()
        if (savedPwd.isNullOrBlank()) return  // no saved creds → nothing to auto-do
        // Give any in-flight reconnect a 1.5s window before we try ourselves.
        delay(1500)
        // Status may have changed during the delay, so re-check to avoid a second connect.
        if (container.obs.status.value != ObsWsClient.Status.Disconnected) return
        // A failed connect is swallowed, so the collector stays alive for the next status.
        runCatching { container.obs.connect(password = savedPwd) }
    }
}
