/*
 * On each collect, subscribes to upstream through a ConnectedStatusCollector, so the caller
 * receives only Connected statuses.
 */
package com.renladex.studio.obsws

internal class ConnectedStatusFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<ObsWsClient.Status>,
) : kotlinx.coroutines.flow.Flow<ObsWsClient.Status> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<ObsWsClient.Status>) {
        upstream.collect(ConnectedStatusCollector(collector))
    }
}
