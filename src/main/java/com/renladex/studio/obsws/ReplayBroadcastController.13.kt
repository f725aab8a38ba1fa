package com.renladex.studio.obsws

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ReplayBroadcastController(
    private val obs: ObsWsClient,
) {
    companion object {
        // Internal defaults
        internal const val DEFAULT_SCENE     = "Scene"
    }

    /**
     * **Returns the OBS program-scene name**, or `null` if it can't be read.
     */
    suspend fun currentProgramScene(): String? {
        // OBS-crash guard: asking obs-websocket for the current program scene while OBS has
        // ZERO scenes crashes it. If OBS has no scenes, create a default one and make it
        // current first. No-op when scenes already exist.
        runCatching { obs.request("GetSceneList") }.getOrNull()?.let { sl ->
            val scenes = sl["responseData"]?.jsonObject?.get("scenes")?.jsonArray
            // A missing or unreadable scenes array is left alone. Only a list that is present and
            // empty triggers creation.
            if (scenes != null && scenes.isEmpty()) {
                println("[prewarm] OBS has zero scenes — creating '$DEFAULT_SCENE' as default to avoid obs-websocket crash")
                runCatching { obs.request("CreateScene", buildJsonObject { put("sceneName", DEFAULT_SCENE) }) }
                // Runs even if CreateScene failed, and neither failure stops the read below.
                runCatching { obs.request("SetCurrentProgramScene", buildJsonObject { put("sceneName", DEFAULT_SCENE) }) }
            }
        }
        // Any request failure yields null instead of throwing.
        val resp = runCatching { obs.request("GetCurrentProgramScene") }.getOrNull()
            ?: return null
        // Reads currentProgramSceneName and falls back to sceneName. Returns null when neither is
        // present as a primitive.
        return resp["responseData"]?.jsonObject
            ?.get("currentProgramSceneName")?.jsonPrimitive?.contentOrNull
            ?: resp["responseData"]?.jsonObject?.get("sceneName")?.jsonPrimitive?.contentOrNull
    }

    private suspend fun setProgramScene(name: String) {
        // Unlike the calls above, failures here propagate to the caller.
        obs.request("SetCurrentProgramScene", buildJsonObject { put("sceneName", name) })
    }
}
