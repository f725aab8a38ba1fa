/*
 * Wraps the collector passed to ConnectedStatusFlow, so the source reaches it only with Connected
 * and every other status is dropped.
 */
package com.renladex.studio

import com.renladex.studio.obsws.ObsWsClient

import kotlinx.coroutines.flow.FlowCollector

/** Inner filtering collector — forwards only Connected to downstream. */
class ConnectedFilterCollector(private val downstream: FlowCollector<ObsWsClient.Status>) :
    FlowCollector<ObsWsClient.Status> {
    override suspend fun emit(value: ObsWsClient.Status) {
        // The === check matches only when value is the same instance as Connected; anything else
        // returns without calling downstream.
        if (value === ObsWsClient.Status.Connected) downstream.emit(value)
    }
}
