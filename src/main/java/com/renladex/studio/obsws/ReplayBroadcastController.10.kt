package com.renladex.studio.obsws

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ReplayBroadcastController(private val obs: ObsWsClient) {

    /**
     * Fit a source to the stream canvas AND reset its transform
     * to defaults, so previously set position/scale values are not
     * inherited. We set positionX/Y to 0, bounds to the full canvas
     * (falling back to 1920x1080), mode to scale-to-inner-bounds, and
     * alignment to center, so OBS stretches the source to fill the canvas.
     */
    private suspend fun fitItemToCanvas(sceneName: String, itemId: Long) {
        val canvas = obs.request("GetVideoSettings")
        // Falls back when the field is missing or not an integer string, e.g. a value like
        // "1920.0".
        val baseW = canvas["responseData"]?.jsonObject?.get("baseWidth")?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 1920
        val baseH = canvas["responseData"]?.jsonObject?.get("baseHeight")?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 1080
        obs.request("SetSceneItemTransform", buildJsonObject {
            put("sceneName", sceneName)
            put("sceneItemId", itemId)
            put("sceneItemTransform", buildJsonObject {
                put("positionX", 0.0)
                put("positionY", 0.0)
                put("boundsType", "OBS_BOUNDS_SCALE_INNER")
                put("boundsAlignment", 0)
                put("boundsWidth", baseW.toDouble())
                put("boundsHeight", baseH.toDouble())
            })
        })
    }

    /** Show / hide a single scene item. */
    private suspend fun setItemEnabled(sceneName: String, itemId: Long, enabled: Boolean) {
        obs.request("SetSceneItemEnabled", buildJsonObject {
            put("sceneName", sceneName)
            put("sceneItemId", itemId)
            put("sceneItemEnabled", enabled)
        })
    }

    /**
     * Move the replay item to the top of the scene's z-order, then put
     * the overlay back above it. OBS expects sceneItemIndex as the
     * ABSOLUTE position in the list (0 = bottom of stack). List
     * size - 1 means top.
     */
    private suspend fun reorderForReplay(sceneName: String, replayItemId: Long) {
        // Resolve indices.
        val resp = obs.request("GetSceneItemList", buildJsonObject {
            put("sceneName", sceneName)
        })
        // Without a sceneItems array nothing is reordered, not even the replay.
        val items: JsonArray = resp["responseData"]?.jsonObject?.get("sceneItems")?.jsonArray
            ?: return
        val overlayItem = items.firstOrNull {
            // Only the first item with this source name is moved.
            it.jsonObject["sourceName"]?.jsonPrimitive?.contentOrNull == "RenlaDex Overlay"
        }?.jsonObject
        val overlayId = overlayItem?.get("sceneItemId")?.jsonPrimitive?.contentOrNull?.toLongOrNull()
        // Both moves target this index, so order matters. Raising the replay first and then the
        // overlay leaves the overlay on top with the replay just below it. With 4 items, topIndex
        // is 3: the replay goes to 3, then the overlay takes 3 and shifts the replay to 2.
        val topIndex = items.size - 1

        // Raise the replay item to the top of the stack.
        obs.request("SetSceneItemIndex", buildJsonObject {
            put("sceneName", sceneName)
            put("sceneItemId", replayItemId)
            put("sceneItemIndex", topIndex)
        })
        // Re-assert the overlay at the very top so the score graphics
        // stay visible over the replay.
        if (overlayId != null) {
            // This runs only when an item named exactly "RenlaDex Overlay" has an integer id.
            // Otherwise the replay stays at the top.
            obs.request("SetSceneItemIndex", buildJsonObject {
                put("sceneName", sceneName)
                put("sceneItemId", overlayId)
                put("sceneItemIndex", topIndex)
            })
        }
    }

    /**
     * Make sure the WHOOSH media source exists in the scene, then
     * restart it so the file plays again from the start.
     */
    private suspend fun ensureWhooshAndPlay(sceneName: String) {
        // The restart is sent only after ensureWhooshSource returns, so it targets the input that
        // call prepared.
        ensureWhooshSource(sceneName)
        // Restart seeks the media input to 0 and plays it.
        obs.request("TriggerMediaInputAction", buildJsonObject {
            put("inputName", "RenlaDex WHOOSH")
            put("mediaAction", "OBS_WEBSOCKET_MEDIA_INPUT_ACTION_RESTART")
        })
    }

}
