package com.renladex.studio.obsws

import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ReplayBroadcastController(
    private val obs: ObsWsClient
) {
    // Asks OBS for the input kinds it supports; an empty set when the request fails.
    private suspend fun availableInputKinds(): Set<String> = try {
        val resp = obs.request("GetInputKindList")
        val kinds = resp["responseData"]?.jsonObject?.get("inputKinds")?.jsonArray
        // Null entries are dropped and duplicates collapse; a missing inputKinds list also gives
        // an empty set.
        kinds?.mapNotNull { el -> el.jsonPrimitive.contentOrNull }?.toSet() ?: emptySet()
    } catch (_: Throwable) {
        // Callers cannot tell a failed request from OBS reporting no kinds.
        emptySet()
    }

    companion object

}
