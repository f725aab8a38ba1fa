package com.renladex.studio

import com.renladex.studio.obsws.ObsWsClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

// Reconnect to OBS with the saved password when the connection drops.
// Nothing is attempted without a saved, non-blank password.
internal class ObsStatusCollector(
    private val appContainer: AppContainer,
    private val scope: CoroutineScope,
) : FlowCollector<ObsWsClient.Status> {
    /**
     * Only a Disconnected status starts a reconnect; every other status returns at once.
     */
    override suspend fun emit(status: ObsWsClient.Status) {
        if (status != ObsWsClient.Status.Disconnected) return
        val savedPwd = appContainer.obsAutoSetup.savedPassword()
        if (savedPwd.isNullOrBlank()) return  // no saved creds → nothing to auto-do
        // Give any in-flight reconnect a 1.5s window before we try ourselves.
        delay(1500)
        // Status may have changed during the delay, so re-check to avoid a second connect.
        if (appContainer.obs.status.value != ObsWsClient.Status.Disconnected) return
        // A failed connect is swallowed, so the collector stays alive for the next status.
        runCatching { appContainer.obs.connect(password = savedPwd) }
    }
}
