/*
 * Lets an OBS JSON event flow be collected straight into a RecordingTimeline, handing each event
 * to handleEvent in order.
 */
package com.renladex.studio.obsws

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

/** Forwards each OBS event to the [RecordingTimeline]. */
internal class RecordingTimelineCollector(
    private val timeline: RecordingTimeline
) : FlowCollector<JsonObject> {
    override suspend fun emit(evt: JsonObject) {
        timeline.handleEvent(evt)
    }
}
