package com.renladex.studio.obsws

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ReplayBroadcastController(
    private val host: String,
    private val port: Int,
    private val password: String?
) {
    companion object {
        private const val INPUT_NAME = "RenlaDex Replay Source"
    }

    private val obs = ObsWsClient(host, port, password)

    suspend fun prewarmWhoosh() {
        val scene = currentProgramScene() ?: return
        try {
            ensureWhooshSource(scene)
        } catch (t: Throwable) {
            println("[on-air] prewarm whoosh failed: ${t.message}")
        }
    }

    /**
     * Driver-aware warmup. Each driver owns its own OBS input kind + settings,
     * so a single warmup path can serve all of them.
     */
    private suspend fun prewarmWithDriver(
        driver: BroadcastDriver,
        scene: String
    ): PrewarmResult {
        val kinds = availableInputKinds()
        println("[prewarm-driver] kind=${driver.inputKind} availableKinds=${kinds.size} present=${kinds.contains(driver.inputKind)}")
        // Check the input kind first, so a missing plugin never leads to removing the existing
        // source.
        if (!kinds.contains(driver.inputKind)) {
            return PrewarmResult.PluginMissing
        }

        // If the existing input is the wrong driver type OR its settings don't match, drop it.
        val inputs = runCatching {
            val r = obs.request("GetInputList")
            r["responseData"]?.jsonObject?.get("inputs")?.jsonArray
        }.getOrNull() ?: return PrewarmResult.Failed("couldn't list inputs")

        // Match on the fixed name alone, since the kind may belong to another driver.
        val existing = inputs.firstOrNull { it.jsonObject["inputName"]?.jsonPrimitive?.contentOrNull == INPUT_NAME }
        if (existing != null) {
            val existingKind = existing.jsonObject["inputKind"]?.jsonPrimitive?.contentOrNull
            val rawSettings = runCatching {
                obs.request("GetInputSettings", buildJsonObject { put("inputName", INPUT_NAME) })
                    .get("responseData")?.jsonObject?.get("inputSettings")?.jsonObject
            }.getOrNull()
            println("[prewarm-driver] existing source kind=$existingKind settings=$rawSettings")
            // Keep the source only when kind, readable settings and the driver's own check all
            // agree. Unreadable settings count as a mismatch, so the source is rebuilt.
            if (existingKind == driver.inputKind && rawSettings != null && driver.matchesExisting(rawSettings)) {
                println("[prewarm-driver] existing source matches \u2014 keep")
                return PrewarmResult.Ok
            }
            println("[prewarm-driver] dropping existing source (kind=$existingKind, needs ${driver.inputKind})")
            // A failed removal is ignored here. If CreateInput below then throws, that surfaces as
            // Failed.
            runCatching { obs.request("RemoveInput", buildJsonObject { put("inputName", INPUT_NAME) }) }
        }

        val inputSettings = driver.obsInputSettings()
        println("[prewarm-driver] CreateInput kind=${driver.inputKind} settings=$inputSettings")
        return try {
            obs.request("CreateInput", buildJsonObject {
                put("sceneName", scene)
                put("inputName", INPUT_NAME)
                put("inputKind", driver.inputKind)
                put("inputSettings", inputSettings)
                // The new source is added hidden, so warming up never shows it on air.
                put("sceneItemEnabled", false)
            })
            PrewarmResult.Ok
        } catch (t: Throwable) {
            PrewarmResult.Failed(t.message ?: "CreateInput threw")
        }
    }

}
