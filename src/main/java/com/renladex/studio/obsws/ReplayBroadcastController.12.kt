package com.renladex.studio.obsws

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// This file is an excerpt of ReplayBroadcastController. It holds the code that
// returns to the previous scene once replay playback stops, and the code that
// makes sure the replay scene, its media source and its settings exist in OBS.
// Members used here but declared in other parts of the class:
//   private suspend fun setProgramScene(name: String)
class ReplayBroadcastController(
    private val obs: ObsWsClient,
) {
    suspend fun stopAndReturn(previousScene: String?) {
        val scene = previousScene
        // With a null or blank previous scene, the program scene is left as it is.
        if (scene.isNullOrBlank()) {
            return
        }
        // A failure to switch back is swallowed, so stopping never throws from this step.
        runCatching {
            setProgramScene(scene)
        }
    }

    private suspend fun ensureReplayScene(
        clipPath: String,
        seekMs: Long,
        speedPercent: Int,
    ) {
        val root = obs.request("GetSceneList")
        val scenes = root["responseData"]?.jsonObject
            ?.get("scenes")?.jsonArray
            ?.map { it.jsonObject["sceneName"]?.jsonPrimitive?.contentOrNull ?: "" }
            ?: emptyList()
        val exists = REPLAY_SCENE_NAME in scenes
        // The scene is created first because CreateInput below adds the source to this scene.
        if (!exists) {
            obs.request(
                "CreateScene",
                buildJsonObject { put("sceneName", REPLAY_SCENE_NAME) }
            )
        }

        // A failed lookup or an unexpected response is treated as "no items"
        val items = runCatching {
            obs.request(
                "GetSceneItemList",
                buildJsonObject { put("sceneName", REPLAY_SCENE_NAME) }
            )["responseData"]?.jsonObject
                ?.get("sceneItems")?.jsonArray
        }.getOrNull()
        // When the item lookup failed, this is false, so a new input is created even if one
        // already exists.
        val hasSource = items?.any {
            it.jsonObject["sourceName"]?.jsonPrimitive?.contentOrNull == REPLAY_SOURCE_NAME
        } ?: false

        // One settings object serves both updating an existing source and creating a new one.
        val mediaSettings = buildJsonObject {
            put("local_file", clipPath)
            put("is_local_file", true)
            put("looping", false)
            put("restart_on_activate", true)
            put("close_when_inactive", true)
            put("seek_to", seekMs)
            put("speed_percent", speedPercent)
            put("clear_on_media_end", true)
        }

        // overlay true merges these keys into the input's current settings and keeps any keys not
        // listed here.
        if (hasSource) {
            obs.request(
                "SetInputSettings",
                buildJsonObject {
                    put("inputName", REPLAY_SOURCE_NAME)
                    put("inputSettings", mediaSettings)
                    put("overlay", true)
                }
            )
        } else {
            obs.request(
                "CreateInput",
                buildJsonObject {
                    put("sceneName", REPLAY_SCENE_NAME)
                    put("inputName", REPLAY_SOURCE_NAME)
                    put("inputKind", "ffmpeg_source")
                    put("inputSettings", mediaSettings)
                    put("sceneItemEnabled", true)
                }
            )
        }
    }

    companion object {
        private const val REPLAY_SCENE_NAME = "RenlaDex Replay"
        private const val REPLAY_SOURCE_NAME = "RenlaDex Replay Source"

    }
}
