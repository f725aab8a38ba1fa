package com.renladex.studio.obsws

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ReplayBroadcastController(private val obs: ObsWsClient) {

    @Volatile private var whooshPath: String? = null

    // ── WHOOSH audio source ────────────────────────────────────────────────────

    private suspend fun ensureWhooshSource(sceneName: String) {
        // With no path set, nothing is created or updated.
        val path = whooshPath ?: return
        val inputs = obs.request("GetInputList")["responseData"]?.jsonObject?.get("inputs")?.jsonArray
            ?.map { it.jsonObject["inputName"]?.jsonPrimitive?.contentOrNull ?: "" }
            ?: emptyList()
        val settings = buildJsonObject {
            put("local_file", path)
            put("is_local_file", true)
            put("looping", false)
            put("restart_on_activate", false)
            put("close_when_inactive", false)
        }
        // Reusing the existing input avoids a duplicate-name create; overlay true merges these
        // settings into the current ones instead of replacing them all. The input is only placed
        // in sceneName when it is first created.
        if (inputs.contains(WHOOSH_SOURCE)) {
            obs.request("SetInputSettings", buildJsonObject {
                put("inputName", WHOOSH_SOURCE)
                put("inputSettings", settings)
                put("overlay", true)
            })
        } else {
            obs.request("CreateInput", buildJsonObject {
                put("sceneName", sceneName)
                put("inputName", WHOOSH_SOURCE)
                put("inputKind", "ffmpeg_source")
                put("inputSettings", settings)
                put("sceneItemEnabled", true)
            })
        }
        // Failures here are ignored, so the input stays set up even if monitoring or unmuting is
        // rejected.
        runCatching {
            // Tell OBS to route this source to Monitor AND Stream output
            obs.request("SetInputAudioMonitorType", buildJsonObject {
                put("inputName", WHOOSH_SOURCE)
                put("monitorType", "OBS_MONITORING_TYPE_MONITOR_AND_OUTPUT")
            })
        }
        // Ensure the source is not muted at OBS level
        runCatching {
            obs.request("SetInputMute", buildJsonObject {
                put("inputName", WHOOSH_SOURCE)
                put("inputMuted", false)
            })
        }
    }

    private suspend fun muteOtherInputs(mute: Boolean) {
        val res        = obs.request("GetInputList")
        // A reply without data or inputs leaves every input unchanged.
        val responseData = res["responseData"]?.jsonObject ?: return
        val inputs     = responseData["inputs"]?.jsonArray ?: return
        for (input in inputs) {
            val obj  = input.jsonObject
            val name = obj["inputName"]?.jsonPrimitive?.contentOrNull ?: continue
            if (name == REPLAY_SOURCE_NAME) continue
            val kind = obj["inputKind"]?.jsonPrimitive?.contentOrNull ?: ""
            // Kinds are matched by substring, so any kind containing "audio", "input" or
            // "av_capture" is muted or unmuted.
            if ("audio" in kind || "input" in kind || "av_capture" in kind) {
                // Each input's failure is swallowed so the remaining inputs are still processed.
                runCatching {
                    obs.request("SetInputMute", buildJsonObject {
                        put("inputName", name)
                        put("inputMuted", mute)
                    })
                }
            }
        }
    }

    companion object {
        private const val WHOOSH_SOURCE = "RenlaDex WHOOSH"
        private const val REPLAY_SOURCE_NAME = "RenlaDex Replay Source"
    }

}
