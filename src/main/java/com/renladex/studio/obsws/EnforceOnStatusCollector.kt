/*
 * Runs enforce for every emitted status, whatever it is; the value is never inspected.
 */
package com.renladex.studio.obsws

internal class EnforceOnStatusCollector(
    private val enforcer: WatermarkEnforcer,
) : kotlinx.coroutines.flow.FlowCollector<ObsWsClient.Status> {
    override suspend fun emit(value: ObsWsClient.Status) { enforcer.enforce() }
}
