/*
 * Puts one shared browser-source overlay into whichever OBS scene is on program, or deletes it, by
 * sending obs-websocket requests through the injected client. Adding follows a fixed order:
 * resolve the program scene, remove stray inputs carrying the overlay prefix, then create the
 * input or update it and link it into the scene. The small private helpers each issue one request
 * and scan its responseData. Public calls wrap their work in runCatching, so failures come back as
 * results rather than being thrown.
 */
package com.renladex.studio.obsws

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Adds (or removes) the RenlaDex overlay as a **Browser Source in the current program scene**.
 *
 * Only source names that start with "RenlaDex Overlay" belong to us; other OBS inputs are left untouched.
 */
class ObsOverlayController(private val ws: ObsWsClient) {

    /**
     * Used both as the exact input name and as the prefix that marks inputs for cleanup.
     */
    private val sourceName = "RenlaDex Overlay"

    /**
     * The match id is ignored, so every match maps to this one shared input name.
     */
    fun sourceNameFor(@Suppress("UNUSED_PARAMETER") matchId: Long): String = sourceName

    private fun overlayUrl(matchId: Long, secretKey: String, overlayBaseUrl: String): String {
        // For example, base "b", match 7 and key "k" give "b/7/k".
        return "$overlayBaseUrl/$matchId/$secretKey"
    }

    suspend fun addToCurrentScene(
        matchId: Long,
        secretKey: String,
        overlayBaseUrl: String,
    ): Result<Unit> = runCatching {
        val name = sourceNameFor(matchId)
        val url = overlayUrl(matchId, secretKey, overlayBaseUrl)
        // The error is caught by runCatching, so a missing scene yields a failed Result before
        // anything is removed or created.
        val sceneName = currentProgramSceneName() ?: error("No active OBS scene")
        // Cleanup runs before the existence check, so only the kept name can be found afterwards.
        cleanupLegacyOverlaySources(keepName = name)

        val present = inputExists(name)
        // The same settings serve both the create and the update path, keeping a reused input in
        // step with the new URL.
        val settings = buildJsonObject {
            put("url", url)
            put("width", 1920)
            put("height", 1080)
            put("fps", 30)
            put("shutdown", false)
            put("restart_when_active", false)
            put("reroute_audio", false)
            put("is_local_file", false)
        }
        if (!present) {
            ws.request("CreateInput", buildJsonObject {
                put("sceneName", sceneName)
                put("inputName", name)
                put("inputKind", "browser_source")
                put("inputSettings", settings)
                put("sceneItemEnabled", true)
            })
        } else {
            ws.request("SetInputSettings", buildJsonObject {
                put("inputName", name)
                put("inputSettings", settings)
                // In obs-websocket, overlay true merges these keys into the input's existing
                // settings instead of replacing them all.
                put("overlay", true)
            })
            // An input can exist while missing from this scene, so a scene item is added only when
            // no item here references it.
            val alreadyInScene = sceneHasSource(sceneName, name)
            if (!alreadyInScene) {
                ws.request("CreateSceneItem", buildJsonObject {
                    put("sceneName", sceneName)
                    put("sourceName", name)
                    put("sceneItemEnabled", true)
                })
            }
        }
    }

    suspend fun remove(matchId: Long): Result<Unit> = runCatching {
        val name = sourceNameFor(matchId)
        // RemoveInput deletes the input itself, which takes it out of every scene, not just the
        // current one.
        if (inputExists(name)) {
            ws.request("RemoveInput", buildJsonObject { put("inputName", name) })
        }
    }

    /** True when the RenlaDex Browser Source exists in OBS regardless of current scene. */
    suspend fun isPresent(@Suppress("UNUSED_PARAMETER") matchId: Long): Boolean = runCatching {
        // Zero is passed because the name does not depend on the id; any failure reads as absent.
        inputExists(sourceNameFor(0))
    }.getOrDefault(false)

    private suspend fun currentProgramSceneName(): String? {
        val resp = ws.request("GetCurrentProgramScene")
        val data = resp["responseData"]?.jsonObject ?: return null
        // Falls back to a plain sceneName field when currentProgramSceneName is missing.
        return data["currentProgramSceneName"]?.jsonPrimitive?.contentOrNull
            ?: data["sceneName"]?.jsonPrimitive?.contentOrNull
    }

    private suspend fun inputExists(inputName: String): Boolean {
        val resp = ws.request("GetInputList")
        val data = resp["responseData"]?.jsonObject ?: return false
        val arr = data["inputs"]?.jsonArray ?: return false
        return arr.any {
            it.jsonObject["inputName"]?.jsonPrimitive?.contentOrNull == inputName
        }
    }

    private suspend fun sceneHasSource(sceneName: String, sourceName: String): Boolean {
        val resp = ws.request("GetSceneItemList", buildJsonObject {
            put("sceneName", sceneName)
        })
        val data = resp["responseData"]?.jsonObject ?: return false
        val items = data["sceneItems"]?.jsonArray ?: return false
        return items.any {
            it.jsonObject["sourceName"]?.jsonPrimitive?.contentOrNull == sourceName
        }
    }

    /** Removes every RenlaDex overlay input other than [keepName]; failed removals are ignored. */
    private suspend fun cleanupLegacyOverlaySources(keepName: String) {
        // For example, with inputs "RenlaDex Overlay 2" and "RenlaDex Overlay" and the keep name
        // "RenlaDex Overlay", only the first is removed.
        val resp = ws.request("GetInputList")
        val data = resp["responseData"]?.jsonObject ?: return
        val arr = data["inputs"]?.jsonArray ?: return
        val legacyNames = arr
            .mapNotNull { it.jsonObject["inputName"]?.jsonPrimitive?.contentOrNull }
            .filter { it.startsWith(sourceName) && it != keepName }
        legacyNames.forEach { legacy ->
            runCatching { ws.request("RemoveInput", buildJsonObject { put("inputName", legacy) }) }
        }
    }
}
