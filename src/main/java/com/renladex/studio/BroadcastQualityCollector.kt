package com.renladex.studio

import com.renladex.studio.obsws.BroadcastQuality
import com.renladex.studio.obsws.ObsWsClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class BroadcastQualityCollector(private val container: AppContainer, private val scope: CoroutineScope) :
    FlowCollector<BroadcastQuality> {

    override suspend fun emit(value: BroadcastQuality) {
        // Fires whenever the quality setting changes. Only
        // auto-apply when OBS is already connected — otherwise the
        // profile is applied once the WebSocket connects.
        val obsConnected = container.obs.status.value == ObsWsClient.Status.Connected
        println("[AppContainer] quality observer fired: $value  obsConnected=$obsConnected")
        if (obsConnected) {
            // A failed configure is caught and only printed, so the collector keeps receiving
            // later values.
            val diff = runCatching { container.profileConfigurator.configureForRenlaDex(value) }
            println("[AppContainer] configureForRenlaDex result: $diff")
        }
    }
}
