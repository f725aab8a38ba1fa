package com.renladex.studio

import com.renladex.studio.obsws.ObsWsClient

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow that filters the source to only emit ObsWsClient.Status.Connected. */
class ConnectedStatusFlow(private val source: Flow<ObsWsClient.Status>) :
    Flow<ObsWsClient.Status> {
    override suspend fun collect(collector: FlowCollector<ObsWsClient.Status>) {
        // Each collect call runs its own collection of source through a new filter, so no state is
        // kept here.
        source.collect(ConnectedFilterCollector(collector))
    }
}
