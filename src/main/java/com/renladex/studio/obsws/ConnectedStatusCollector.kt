/*
 * Passes a status downstream only when it is the very Connected instance; every other status is
 * silently dropped.
 */
package com.renladex.studio.obsws

internal class ConnectedStatusCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<ObsWsClient.Status>,
) : kotlinx.coroutines.flow.FlowCollector<ObsWsClient.Status> {
    override suspend fun emit(value: ObsWsClient.Status) {
        if (value === ObsWsClient.Status.Connected) downstream.emit(value)
    }
}
