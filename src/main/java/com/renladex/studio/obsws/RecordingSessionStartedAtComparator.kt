/*
 * Sorts recording sessions newest first: passing b before a to compareValues reverses the natural
 * started_at order.
 */
package com.renladex.studio.obsws

import com.renladex.studio.db.Recording_sessions

/** Newest `started_at` first. */
class RecordingSessionStartedAtComparator : Comparator<Recording_sessions> {
    override fun compare(a: Recording_sessions, b: Recording_sessions) =
        compareValues(b.started_at, a.started_at)
}
