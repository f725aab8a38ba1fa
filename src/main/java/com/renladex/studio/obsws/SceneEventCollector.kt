/*
 * Triggers enforce when an incoming event object reports a scene being created, renamed, or the
 * scene list changing; all other events have no effect.
 */
package com.renladex.studio.obsws

import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal class SceneEventCollector(
    private val enforcer: WatermarkEnforcer,
) : kotlinx.coroutines.flow.FlowCollector<kotlinx.serialization.json.JsonObject> {
    override suspend fun emit(evt: kotlinx.serialization.json.JsonObject) {
        // A missing or JSON-null eventType ends the call early.
        val type = evt["eventType"]?.jsonPrimitive?.contentOrNull ?: return
        when (type) {
            "SceneCreated", "SceneNameChanged",
            "SceneListChanged" -> enforcer.enforce()
            else -> Unit
        }
    }
}
