/*
 * Runs enforce for every emitted Boolean; true and false are treated alike.
 */
package com.renladex.studio.obsws

internal class EnforceOnBooleanCollector(
    private val enforcer: WatermarkEnforcer,
) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) { enforcer.enforce() }
}
