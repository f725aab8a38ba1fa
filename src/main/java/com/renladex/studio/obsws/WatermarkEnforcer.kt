package com.renladex.studio.obsws

import com.renladex.studio.branding.WatermarkSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Connects to OBS WebSocket and reconciles every scene in the running OBS
 * instance against the [WatermarkSettings.shouldRender] state:
 *
 *   * `shouldRender == true` → every scene must have the watermark filter
 *     (matched by `filterKind == "renladex_watermark"` or by filter name).
 *     Any scene missing it gets one added.
 *   * `shouldRender == false` → no scene may have the watermark filter.
 *     Any scene that does gets it removed.
 *
 * Triggers:
 *   - On WS connect (initial sweep).
 *   - On any change to [WatermarkSettings.shouldRender].
 *   - On scene-change events from OBS.
 *   - Periodic poll every [POLL_INTERVAL_MS] while connected.
 *
 * Failures of individual OBS requests are swallowed.
 */
class WatermarkEnforcer(
    private val obs: ObsWsClient,
    private val settings: WatermarkSettings,
    private val scope: CoroutineScope,
) {

    private var started = false
    private var pollJob: Job? = null
    private val collectorJobs = mutableListOf<Job>()

    fun start() {
        // Guards against launching a second set of collectors.
        if (started) return
        started = true

        // Sweep on connect and reconcile on every shouldRender emission.
        collectorJobs += scope.launch {
            obs.status.collect { status ->
                if (status == ObsWsClient.Status.Connected) enforce()
            }
        }
        collectorJobs += scope.launch { settings.shouldRender.collect { enforce() } }

        // OBS pushes scene-change events; treat each one as a chance to repair.
        collectorJobs += scope.launch {
            obs.events.collect { event ->
                val type = event["eventType"]?.toString()?.trim('"')
                if (type == "CurrentProgramSceneChanged" || type == "SceneListChanged") {
                    enforce()
                }
            }
        }

        // Periodic poll while connected.
        pollJob = scope.launch {
            while (isActive) {
                // Delay comes first, so the first poll runs 30 s after start. The connect sweep
                // comes from the status collector.
                delay(POLL_INTERVAL_MS)
                // The loop keeps running while disconnected, so polling resumes on its own after a
                // reconnect.
                if (obs.status.value == ObsWsClient.Status.Connected) enforce()
            }
        }
    }

    fun stop() {
        collectorJobs.forEach { it.cancel() }
        collectorJobs.clear()
        pollJob?.cancel()
        pollJob = null
        started = false
    }

    /** Walk every scene and reconcile filter presence against shouldRender. */
    suspend fun enforce() {
        if (obs.status.value != ObsWsClient.Status.Connected) return
        // A null result means the scene list could not be read, so the whole sweep is skipped. An
        // empty list does nothing.
        val scenes = sceneNames() ?: return
        // Read once per sweep so every scene is reconciled against the same value.
        val want = settings.shouldRender.value
        for (scene in scenes) {
            val name = watermarkFilterName(scene)
            when {
                want && name == null -> addFilter(scene)
                !want && name != null -> removeFilter(scene, name)
            }
        }
    }

    // ---- OBS RPC helpers -------------------------------------------------

    private suspend fun sceneNames(): List<String>? = runCatching {
        val resp = obs.request("GetSceneList")
        resp["responseData"]?.jsonObject?.get("scenes")?.let { it as? JsonArray }
            ?.mapNotNull { item ->
                (item as? JsonObject)?.get("sceneName")
                    ?.jsonPrimitive?.contentOrNull
            }
    }.getOrNull()

    /**
     * Name of the scene's watermark filter, or null when it has none or the list can't be read. It
     * may be a watermark-kind filter under another name, so removal targets the name found here.
     */
    private suspend fun watermarkFilterName(scene: String): String? = runCatching {
        val params = buildJsonObject { put("sourceName", scene) }
        val resp = obs.request("GetSourceFilterList", params)
        val filters = resp["responseData"]?.jsonObject?.get("filters")?.let { it as? JsonArray }
        filters?.firstNotNullOfOrNull { el ->
            val o = el as? JsonObject ?: return@firstNotNullOfOrNull null
            val name = o["filterName"]?.jsonPrimitive?.contentOrNull
            // A filter counts as the watermark if either its kind or its name matches.
            val isWatermark = o["filterKind"]?.jsonPrimitive?.contentOrNull == WatermarkEnforcer.FILTER_KIND ||
                name == WatermarkEnforcer.FILTER_NAME
            if (isWatermark) name ?: WatermarkEnforcer.FILTER_NAME else null
        }
    }.getOrNull()

    private suspend fun addFilter(scene: String) {
        // Failures are dropped here; the next trigger retries.
        runCatching {
            val params = buildJsonObject {
                put("sourceName", scene)
                put("filterName", WatermarkEnforcer.FILTER_NAME)
                put("filterKind", WatermarkEnforcer.FILTER_KIND)
                // Created with empty settings.
                put("filterSettings", buildJsonObject { })
            }
            obs.request("CreateSourceFilter", params)
        }
    }

    private suspend fun removeFilter(scene: String, filterName: String) {
        runCatching {
            val params = buildJsonObject {
                put("sourceName", scene)
                put("filterName", filterName)
            }
            obs.request("RemoveSourceFilter", params)
        }
    }

    companion object {
        const val FILTER_NAME = "RenlaDex Watermark"
        const val FILTER_KIND = "renladex_watermark"
        const val POLL_INTERVAL_MS = 30_000L
    }
}
