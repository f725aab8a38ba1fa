package com.renladex.studio.obsws

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ReplayBroadcastController(
    private val obs: ObsWsClient,
) {

    /**
     * Pre-flight: idempotently ensure a `syphon-input` source named
     * "RenlaDex Replay Source" exists, pointed at Studio's syphon server.
     *
     * Detection checks inputKind==`syphon-input`, server.name==
     * `RenlaDex Replay` AND server.appname==`RenlaDex Studio`;
     * anything else forces a delete + create.
     */
    suspend fun prewarm(): PrewarmResult {
        val scene = currentProgramScene() ?: return PrewarmResult.Failed("no active scene")
        // When a driver is active it handles prewarm alone, and the syphon plugin and input checks
        // below are skipped.
        BroadcastPipeline.current()?.let { return prewarmWithDriver(it, scene) }
        val kinds = availableInputKinds()
        // Without the syphon-input kind, CreateInput cannot succeed, so report the plugin as
        // missing before changing anything.
        if (!kinds.contains("syphon-input")) return PrewarmResult.PluginMissing
        val inputs = runCatching {
            obs.request("GetInputList")["responseData"]?.jsonObject
                ?.get("inputs")?.jsonArray
        }.getOrNull() ?: return PrewarmResult.Failed("couldn't list inputs")
        // Matches by name only, so a same-named input of any other kind is found here and then
        // replaced.
        val existing = inputs.firstOrNull { el ->
            val o = el.jsonObject
            val name = o["inputName"]?.jsonPrimitive?.contentOrNull
            name == REPLAY_INPUT_NAME
        }?.jsonObject
        if (existing != null) {
            val kind = existing["inputKind"]?.jsonPrimitive?.contentOrNull
            // Pull the actual settings to verify the server pointer.
            val settings = runCatching {
                obs.request("GetInputSettings", buildJsonObject {
                    put("inputName", REPLAY_INPUT_NAME)
                })["responseData"]?.jsonObject?.get("inputSettings")?.jsonObject
            }.getOrNull()
            // If GetInputSettings fails, settings is null, the server check fails, and the input
            // is recreated.
            val serverAppname = settings?.get("server")?.jsonObject
                ?.get("appname")?.jsonPrimitive?.contentOrNull
            val serverName = settings?.get("server")?.jsonObject
                ?.get("name")?.jsonPrimitive?.contentOrNull
            val isOurServer =
                serverName == "RenlaDex Replay" && serverAppname == "RenlaDex Studio"
            // Existing input is current — keep it.
            if (kind == "syphon-input" && isOurServer) return PrewarmResult.Ok
            // Stale shape — wipe + recreate.
            runCatching {
                // A failed removal is ignored, so the CreateInput result below decides the
                // outcome.
                obs.request("RemoveInput", buildJsonObject {
                    put("inputName", REPLAY_INPUT_NAME)
                })
            }
        }
        val createResp = runCatching {
            obs.request("CreateInput", buildJsonObject {
                put("sceneName", scene)
                put("inputName", REPLAY_INPUT_NAME)
                put("inputKind", "syphon-input")
                put("inputSettings", buildJsonObject {
                    put("server", buildJsonObject {
                        put("name", "RenlaDex Replay")
                        put("appname", "RenlaDex Studio")
                    })
                    put("crop", false)
                    put("allow_transparency", false)
                })
                // Created hidden in the scene, so it does not show on program output until it is
                // enabled.
                put("sceneItemEnabled", false)
            })
        }
        return createResp.fold(
            onSuccess = { PrewarmResult.Ok },
            onFailure = { t -> PrewarmResult.Failed(t.message ?: "CreateInput threw") },
        )
    }

    sealed interface PrewarmResult {
        data object Ok : PrewarmResult
        data object PluginMissing : PrewarmResult
        data class Failed(val message: String) : PrewarmResult
    }

    companion object {
        private const val REPLAY_INPUT_NAME = "RenlaDex Replay Source"
    }
}
