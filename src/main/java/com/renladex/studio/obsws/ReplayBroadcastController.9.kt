package com.renladex.studio.obsws

import kotlinx.serialization.json.JsonArray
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
        private const val REPLAY_SOURCE = "RenlaDex Replay Source"
    }

    /**
     * Makes sure the replay input exists with the current driver's kind and settings and sits in
     * `sceneName`, and returns its scene item id. A missing id in the `CreateSceneItem` reply
     * gives 0.
     */
    private suspend fun ensureReplayItemOnLiveScene(
        sceneName: String,
        clipPath: String,
        seekMs: Long,
        speedPercent: Int,
    ): Long {
        val driver = BroadcastPipeline.current()
        // This fallback must match the kind created below without a driver, or every call would
        // see a mismatch and remove the input.
        val expectedKind = driver?.inputKind ?: "syphon-input"

        // Look up the existing `REPLAY_SOURCE` input and its kind (if any). An
        // input of a different kind than the current driver needs carries
        // settings for that other kind, so it is removed and created afresh.
        val inputList = obs.request("GetInputList")["responseData"]
            ?.jsonObject?.get("inputs")?.jsonArray
            ?: JsonArray(emptyList())
        val inputs = inputList.map {
            // Inputs without a name map to an empty string, so they never match `REPLAY_SOURCE`.
            it.jsonObject["inputName"]?.jsonPrimitive?.contentOrNull ?: ""
        }
        val existingKind = inputList
            .firstOrNull { it.jsonObject["inputName"]?.jsonPrimitive?.contentOrNull == REPLAY_SOURCE }
            ?.jsonObject?.get("inputKind")?.jsonPrimitive?.contentOrNull

        if (REPLAY_SOURCE in inputs && existingKind != expectedKind) {
            try {
                obs.request("RemoveInput", buildJsonObject {
                    put("inputName", REPLAY_SOURCE)
                })
            } catch (_: Throwable) {
                // Best-effort.
            }
        }

        // On a kind mismatch the stored input counts as gone, so the
        // CREATE path is taken below.
        val wiped = existingKind != expectedKind

        // Kind and settings come from the current driver; without one, a
        // `syphon-input` with default server settings is used.
        val (kindToCreate, settings) = if (driver != null) {
            driver.inputKind to driver.obsInputSettings()
        } else {
            "syphon-input" to buildJsonObject {
                put("server", buildJsonObject {
                    put("name", "RenlaDex Replay")
                    put("appname", "RenlaDex Studio")
                })
                put("crop", false)
                put("allow_transparency", false)
            }
        }

        // Create the input when it is missing; otherwise update its settings.
        val effectiveInputs = if (wiped) inputs - REPLAY_SOURCE else inputs
        if (REPLAY_SOURCE !in effectiveInputs) {
            obs.request("CreateInput", buildJsonObject {
                put("sceneName", sceneName)
                put("inputName", REPLAY_SOURCE)
                put("inputKind", kindToCreate)
                put("inputSettings", settings)
                // The item starts disabled, so the new source does not show on the live scene
                // until something enables it.
                put("sceneItemEnabled", false)
            })
        } else {
            obs.request("SetInputSettings", buildJsonObject {
                put("inputName", REPLAY_SOURCE)
                put("inputSettings", settings)
                // With `overlay` true, these settings are applied on top of the input's existing
                // settings rather than replacing them.
                put("overlay", true)
            })
        }

        // A failed `GetSceneItemId` lookup falls through to `CreateSceneItem`.
        val existingItemId = try {
            obs.request("GetSceneItemId", buildJsonObject {
                put("sceneName", sceneName)
                put("sourceName", REPLAY_SOURCE)
            })["responseData"]?.jsonObject?.get("sceneItemId")
                ?.jsonPrimitive?.contentOrNull?.toLongOrNull()
        } catch (_: Throwable) {
            null
        }
        // Reusing the existing item avoids adding a second copy of the source to the scene.
        if (existingItemId != null) return existingItemId

        val createResp = obs.request("CreateSceneItem", buildJsonObject {
            put("sceneName", sceneName)
            put("sourceName", REPLAY_SOURCE)
            put("sceneItemEnabled", false)
        })
        return createResp["responseData"]?.jsonObject?.get("sceneItemId")
            ?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L
    }

}
