package com.renladex.studio.highlight

import com.renladex.studio.api.RenlaDexApi
import com.renladex.studio.api.HighlightBall
import com.renladex.studio.api.HighlightMatchData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Instant

/**
 * Pure, in-memory model for the manual highlight editor.
 *
 * Produces [EditableClip]s from a RenlaDex-AI [HighlightMatchData] snapshot, computes a starting
 * clip offset from the broadcast start time + the first highlight ball's [HighlightBall.createdAt],
 * and supports:
 *  - [toggleClipInclusion] toggle inclusion in the final export/upload
 *  - [adjustClipStart]    move one clip's video-time start
 *  - [setAllClipsDuration] global duration for every clip
 *  - [setClipDuration]    per-clip duration
 *  - [applyDriftToFollowing] spread a drift correction to all subsequent clip offsets
 *  - [confirmClipAdjustment] raise a drift suggestion for a large adjustment (no propagation)
 *  - [applyFilter]        narrow view to "match" | "inning:N" | "player:ID"
 *
 * No platform dependencies — two-way binding-friendly via [StateFlow]s.
 */
class HighlightClipEditor {

    /**
     * One clip per highlight ball. [id] is the stable handle every operation takes, and [order] is
     * the play position that moves, removals and adds renumber to 0..n-1. Times are seconds into
     * the video.
     */
    data class EditableClip(
        val id: Int,
        val ballId: Long,
        val order: Int,
        val inning: Int,
        val batterId: Long,
        val bowlerId: Long,
        val ball: String,
        val runs: Int,
        val wicket: Boolean,
        val batter: String,
        val bowler: String,
        val ballEpochSec: Double,
        val originalStartSec: Float,
        val startSec: Float,
        val endSec: Float,
        val included: Boolean = true,
        val verified: Boolean = false,
    ) {
        /**
         * A span whose end is before its start reads as 0 rather than a negative duration.
         */
        val durationSec: Float get() = (endSec - startSec).coerceAtLeast(0f)
    }

    /**
     * Held in [lastDrift] until a caller applies or dismisses it, or another adjustment replaces
     * it.
     */
    sealed class ClipDriftEvent {
        data object None : ClipDriftEvent()
        /** A clip moved far enough from its original start → propose applying the offset to following clips. */
        data class Suggest(val fromOrder: Int, val offsetSec: Float) : ClipDriftEvent()
    }

    // ── State ───────────────────────────────────────────────────────────────
    private val _clips = MutableStateFlow<List<EditableClip>>(emptyList())
    val clips: StateFlow<List<EditableClip>> = _clips.asStateFlow()

    private val _selectedIndex = MutableStateFlow(0)
    val selectedIndex: StateFlow<Int> = _selectedIndex.asStateFlow()

    private val _globalOffsetSec = MutableStateFlow(0f)
    val globalOffsetSec: StateFlow<Float> = _globalOffsetSec.asStateFlow()

    private val _lastDrift = MutableStateFlow<ClipDriftEvent>(ClipDriftEvent.None)
    val lastDrift: StateFlow<ClipDriftEvent> = _lastDrift.asStateFlow()

    private val _filterScope = MutableStateFlow("match")
    val filterScope: StateFlow<String> = _filterScope.asStateFlow()

    // Internal raw clips (applied filter on top of these).
    private var allClips: List<EditableClip> = emptyList()
    private var allBalls: List<HighlightBall> = emptyList()
    private var firstBallEpochSec: Double = 0.0
    private var broadcastStartTimeSec: Double = 0.0

    // ── Entry: seed from match data + stream timestamps ────────────────────

    fun loadFromMatchData(
        matchData: HighlightMatchData,
        broadcastStartEpochMs: Long,
    ) {
        broadcastStartTimeSec = broadcastStartEpochMs / 1000.0
        // Clearing calibration before ingest makes it place clips from the broadcast start time
        // instead of an earlier reference ball.
        _calibrated.value = false
        referenceVideoSec = 0f
        ingest(matchData, streamTimestamps = null)
    }

    /**
     * Seed the editor with [RenlaDexApi.StreamTimestamp]s so each clip's video-time start is
     * placed at the moment the ball was bowled/struck in the live stream.
     */
    fun loadFromStreamTimestamps(
        matchData: HighlightMatchData,
        timestamps: List<RenlaDexApi.StreamTimestamp>,
    ) {
        broadcastStartTimeSec = 0.0
        // With calibration set, a clip added later without a stream timestamp is placed from
        // [referenceVideoSec] and the global offset, because the broadcast start is zeroed here.
        _calibrated.value = true    // timestamps are already in video time — no calibration needed
        val flatBalls = matchData.innings.flatMap { it.balls }
        // Clips here come from the timestamps, but [allBalls] is still needed so [calibrate] can
        // find a reference ball.
        allBalls = flatBalls.filter { it.boundary || it.wicket || it.runs >= 4 }
        firstBallEpochSec = flatBalls.minOfOrNull { it.createdAt.toEpochSec() } ?: 0.0
        // O(1) metadata lookup by (inningId, ballOver) for inning/player ids + timestamps.
        data class BallMeta(
            val inningNumber: Int,
            val batter: String,
            val bowler: String,
            val batsmanId: Long,
            val bowlerId: Long,
            val ballEpochSec: Double,
        )
        // Keyed by inning id and over string, so a later ball with the same over string in the
        // same inning overwrites the earlier one.
        val metaByKey: Map<Pair<Long, String>, BallMeta> = buildMap {
            matchData.innings.forEach { inn ->
                val byBat = inn.battingInning.associateBy { it.playerId }
                val byBow = inn.bowlingInning.associateBy { it.playerId }
                inn.balls.forEach { ball ->
                    put(
                        inn.id to ball.ball,
                        BallMeta(
                            inningNumber = inn.inningNumber,
                            batter = byBat[ball.batsmanId]?.playerName ?: "",
                            bowler = byBow[ball.bowlerId]?.playerName ?: "",
                            batsmanId = ball.batsmanId,
                            bowlerId = ball.bowlerId,
                            ballEpochSec = ball.createdAt.toEpochSec(),
                        ),
                    )
                }
            }
        }
        // Also keep the primitive camera-uptime map for ball-context lookup.
        uptimeMsByKey = timestamps.associate {
            (it.inningId to it.ballNumber) to it.videoTimeMs
        }
        // Only produce clips for boundary/wicket/4+ balls.
        val highlightTimestamps = timestamps
            .filter { it.isBoundary || it.isWicket || it.strikerRuns >= 4 }
            .sortedWith(compareBy({ it.inningId }, { ts ->
                // Play order is over, then ball, within each inning. For "12.3" that is 12 then 3,
                // and a value with no "." sorts as ball 0 of that over.
                ts.ballNumber.substringBefore(".").toIntOrNull() ?: 0
            }, { ts ->
                ts.ballNumber.substringAfter(".", "0").toIntOrNull() ?: 0
            }))
        allClips = highlightTimestamps.mapIndexed { i, ts ->
            val meta = metaByKey[ts.inningId to ts.ballNumber]
            // For example, an uptime of 95000 ms gives 95s, so the clip runs from 90s to 100s.
            val startSec = (ts.videoTimeMs / 1000f).coerceAtLeast(0f)
            val clipStart = (startSec - PREROLL_SEC).coerceAtLeast(0f)
            val epoch = meta?.ballEpochSec ?: 0.0
            EditableClip(
                id = i,
                ballId = ts.ballId ?: ts.ballNumber.hashCode().toLong(),
                order = i,
                inning = meta?.inningNumber ?: 1,
                batterId = meta?.batsmanId ?: 0L,
                bowlerId = meta?.bowlerId ?: 0L,
                ball = ts.ballNumber,
                runs = ts.strikerRuns,
                wicket = ts.isWicket,
                batter = meta?.batter ?: ts.strikerName ?: "",
                bowler = meta?.bowler ?: ts.bowlerName ?: "",
                ballEpochSec = epoch,
                originalStartSec = clipStart,
                startSec = clipStart,
                endSec = clipStart + DEFAULT_DURATION_SEC,
            )
        }
        // Re-applying the current scope keeps the visible list consistent with the new clips.
        applyFilterInternal(_filterScope.value)
    }

    // Stream uptime (ms) by (inningId, ball over) from the last stream-timestamp load; used by addClip.
    private var uptimeMsByKey: Map<Pair<Long, String>, Long> = emptyMap()

    /**
     * Only [loadFromMatchData] calls this, with no stream timestamps, so clips are placed by
     * calibration or by broadcast start.
     */
    private fun ingest(matchData: HighlightMatchData, streamTimestamps: List<RenlaDexApi.StreamTimestamp>? = null) {
        val flatBalls = matchData.innings.flatMap { it.balls }
        allBalls = flatBalls.filter { it.boundary || it.wicket || it.runs >= 4 }
        firstBallEpochSec = flatBalls.minOfOrNull { it.createdAt.toEpochSec() } ?: 0.0

        data class BallMeta(
            val inning: Int,
            val batter: String,
            val bowler: String,
        )
        val metaByBallId: Map<Long, BallMeta> = buildMap {
            matchData.innings.forEach { inn ->
                val byBatsmanId = inn.battingInning.associateBy { it.playerId }
                val byBowlerId = inn.bowlingInning.associateBy { it.playerId }
                inn.balls.forEach { ball ->
                    put(
                        ball.id,
                        BallMeta(
                            inning = inn.inningNumber,
                            batter = byBatsmanId[ball.batsmanId]?.playerName ?: "",
                            bowler = byBowlerId[ball.bowlerId]?.playerName ?: "",
                        ),
                    )
                }
            }
        }

        // Prefer exact stream timestamps if provided; else fall back to calibration-from-broadcast.
        val tsByBallId: Map<Long, Long> = streamTimestamps?.mapNotNull { ts ->
            ts.ballId?.let { it to ts.videoTimeMs }
        }?.toMap() ?: emptyMap()

        allClips = allBalls.mapIndexed { i, ball ->
            val meta = metaByBallId[ball.id] ?: BallMeta(1, "", "")
            val ballEpochSec = ball.createdAt.toEpochSec()
            val videoStart: Float = when {
                tsByBallId.containsKey(ball.id) -> (tsByBallId[ball.id]!! / 1000f).coerceAtLeast(0f)
                else -> placedVideoSec(ballEpochSec)
            }
            val clipStart = (videoStart - PREROLL_SEC).coerceAtLeast(0f)
            EditableClip(
                id = i,
                ballId = ball.id,
                order = i,
                inning = meta.inning,
                batterId = ball.batsmanId,
                bowlerId = ball.bowlerId,
                ball = ball.ball,
                runs = ball.runs,
                wicket = ball.wicket,
                batter = meta.batter,
                bowler = meta.bowler,
                ballEpochSec = ballEpochSec,
                originalStartSec = clipStart,
                startSec = clipStart,
                endSec = clipStart + DEFAULT_DURATION_SEC,
            )
        }
        applyFilterInternal(_filterScope.value)
    }

    /** Move a clip [direction] positions up or down in the play order. */
    fun moveClip(clipId: Int, direction: Int) {
        if (direction == 0) return
        val sorted = allClips.sortedBy { it.order }
        val idx = sorted.indexOfFirst { it.id == clipId }
        if (idx < 0) return
        // The target is clamped, so a large step stops at the first or last slot. From index 1, a
        // direction of -5 lands on 0.
        val target = (idx + direction).coerceIn(0, sorted.size - 1)
        if (target == idx) return
        val mutable = sorted.toMutableList()
        val moved = mutable.removeAt(idx)
        mutable.add(target, moved)
        // Renumbering keeps [order] contiguous after the reinsert.
        allClips = mutable.mapIndexed { i, c -> c.copy(order = i) }
        applyFilterInternal(_filterScope.value)
    }

    // ── Calibration: derive video-time ↔ wall-clock pairing from a reference ball ─────
    private var referenceVideoSec: Float = 0f
    private val _calibrated = MutableStateFlow(false)
    val calibrated: StateFlow<Boolean> = _calibrated.asStateFlow()

    fun setGlobalOffset(offsetSec: Float) {
        _globalOffsetSec.value = offsetSec
        rebuildAfterCalibrate()
    }

    /**
     * Mark that `videoSec` in the recorded video corresponds to the first (or any specified)
     * ball's wall-clock time. Lets us map every other ball to a video offset.
     */
    fun calibrate(videoSec: Float, ballOver: String? = null) {
        // The reference is looked up only among highlight balls, and the first matching over
        // string is used even if another inning has the same over.
        val reference = if (ballOver != null) allBalls.firstOrNull { it.ball == ballOver }
            else allBalls.minByOrNull { it.createdAt.toEpochSec() }
        if (reference == null) return
        val refEpoch = reference.createdAt.toEpochSec()
        val deltaRefToFirst = (refEpoch - firstBallEpochSec).toFloat()
        // This stores the video time of the first ball. If the reference ball is 120s after the
        // first ball and sits at 300s in the video, this is 180s.
        referenceVideoSec = (videoSec - deltaRefToFirst).coerceAtLeast(0f)
        _calibrated.value = true
        rebuildAfterCalibrate()
    }

    /**
     * Every clip start is recomputed and its baseline reset. Stream-timestamp placements, saved
     * timestamps and manual nudges are replaced, while durations are kept at no less than
     * MIN_DURATION_SEC. Uncalibrated clips are placed from the broadcast start, as at load.
     */
    private fun rebuildAfterCalibrate() {
        allClips = allClips.map { c ->
            val videoStart = placedVideoSec(c.ballEpochSec)
            val clipStart = (videoStart - PREROLL_SEC).coerceAtLeast(0f)
            val clipDur = (c.endSec - c.startSec).coerceAtLeast(MIN_DURATION_SEC)
            c.copy(
                originalStartSec = clipStart,
                startSec = clipStart,
                endSec = clipStart + clipDur,
            )
        }
        applyFilterInternal(_filterScope.value)
    }

    /**
     * Video second of the ball bowled at [ballEpochSec], plus the global offset: from the
     * calibration's reference when calibrated, otherwise from the broadcast start.
     */
    private fun placedVideoSec(ballEpochSec: Double): Float {
        val base = if (_calibrated.value) referenceVideoSec + (ballEpochSec - firstBallEpochSec).toFloat()
            else (ballEpochSec - broadcastStartTimeSec).toFloat()
        return (base + _globalOffsetSec.value).coerceAtLeast(0f)
    }

    // ── Per-clip operations ────────────────────────────────────────────────

    /**
     * Apply saved timestamps fetched from the RenlaDex-AI backend.
     * Maps the API timestamps (ballId → video-time) over the current clip list.
     */
    fun applySavedTimestamps(saved: List<RenlaDexApi.SavedHighlightClip>) {
        if (saved.isEmpty()) return
        val byBallId = saved.associateBy { it.ballId }
        allClips = allClips.map { c ->
            val match = byBallId[c.ballId] ?: return@map c
            // The saved timestamp is taken as the clip start as is, with no preroll subtracted.
            // Clips without a saved entry are left unchanged.
            val clipStart = match.timestamp.coerceAtLeast(0f)
            val clipDur = match.duration.coerceIn(MIN_DURATION_SEC, MAX_DURATION_SEC)
            c.copy(originalStartSec = clipStart, startSec = clipStart, endSec = clipStart + clipDur)
        }
        applyFilterInternal(_filterScope.value)
    }

    fun toggleClipInclusion(clipId: Int) = mutateAll { c ->
        if (c.id == clipId) c.copy(included = !c.included) else c
    }

    /** Remove a ball from the highlight list entirely. */
    fun removeClip(clipId: Int) {
        allClips = allClips
            .filterNot { it.id == clipId }
            .sortedBy { it.order }
            .mapIndexed { i, c -> c.copy(order = i) }
        applyFilterInternal(_filterScope.value)
        // Clamp selected index so it doesn't point past the end.
        _selectedIndex.value = _selectedIndex.value.coerceAtMost((_clips.value.size - 1).coerceAtLeast(0))
    }

    /** Add a ball from the full match balls list into the editor at the correct chronological position. */
    fun addClip(ball: HighlightBall, inning: Int, batter: String, bowler: String, inningId: Long = 0) {
        // Don't add duplicates.
        if (allClips.any { it.ballId == ball.id }) return
        val ballEpochSec = ball.createdAt.toEpochSec()
        // Try exact stream timestamp by inningId + overString first, then fall back to calibration.
        val uptimeMs = uptimeMsByKey[inningId to ball.ball]
        val videoStart: Float = when {
            // An uptime of 0 is treated as missing and falls through to calibration.
            uptimeMs != null && uptimeMs > 0L -> (uptimeMs / 1000f).coerceAtLeast(0f)
            else -> placedVideoSec(ballEpochSec)
        }
        val clipStart = (videoStart - PREROLL_SEC).coerceAtLeast(0f)
        // Ids are never renumbered. Removing the highest id lets the next add reuse it.
        val newId = (allClips.maxOfOrNull { it.id } ?: -1) + 1
        val newClip = EditableClip(
            id = newId, ballId = ball.id, order = 0,
            inning = inning,
            batterId = ball.batsmanId, bowlerId = ball.bowlerId,
            ball = ball.ball, runs = ball.runs, wicket = ball.wicket,
            batter = batter, bowler = bowler,
            ballEpochSec = ballEpochSec, originalStartSec = clipStart,
            startSec = clipStart, endSec = clipStart + DEFAULT_DURATION_SEC,
        )
        // Sorting by inning, over and ball places the new clip chronologically, but it also drops
        // any manual order set with [moveClip].
        allClips = (allClips + newClip)
            .sortedWith(compareBy({ it.inning }, { b -> b.ball.substringBefore(".").toIntOrNull() ?: 0 },
                { b -> b.ball.substringAfter(".", "0").toIntOrNull() ?: 0 }))
            .mapIndexed { i, c -> c.copy(order = i) }
        applyFilterInternal(_filterScope.value)
    }

    /** Move a clip's video-time start to [newStartSec], keeping its duration. */
    fun adjustClipStart(clipId: Int, newStartSec: Float) {
        mutateAll { c ->
            if (c.id != clipId) return@mutateAll c
            val s = newStartSec.coerceAtLeast(0f)
            // A zero-length clip grows to MIN_DURATION_SEC when it is moved.
            val dur = (c.endSec - c.startSec).coerceAtLeast(MIN_DURATION_SEC)
            c.copy(startSec = s, endSec = s + dur)
        }
    }

    /** Adjust a clip's end time directly, keeping startSec fixed. */
    fun adjustClipEnd(clipId: Int, newEndSec: Float) {
        mutateAll { c ->
            if (c.id != clipId) return@mutateAll c
            c.copy(endSec = newEndSec.coerceAtLeast(c.startSec + MIN_DURATION_SEC))
        }
    }

    fun setClipDuration(clipId: Int, durationSec: Float) {
        val dur = durationSec.coerceIn(MIN_DURATION_SEC, MAX_DURATION_SEC)
        mutateAll { c -> if (c.id == clipId) c.copy(endSec = c.startSec + dur) else c }
    }

    fun setAllClipsDuration(durationSec: Float) {
        val dur = durationSec.coerceIn(MIN_DURATION_SEC, MAX_DURATION_SEC)
        allClips = allClips.map { c -> c.copy(endSec = c.startSec + dur) }
        applyFilterInternal(_filterScope.value)
    }

    /**
     * Shift one clip's start position by [deltaSec]. Also flags it for possible drift
     * propagation so the caller can offer an "apply to following" prompt.
     */
    fun shiftClip(clipId: Int, deltaSec: Float) {
        mutateAll { c ->
            if (c.id != clipId) return@mutateAll c
            val s = (c.startSec + deltaSec).coerceAtLeast(0f)
            // Unlike [adjustClipStart], the exact current duration is kept, with no minimum.
            c.copy(startSec = s, endSec = s + (c.endSec - c.startSec))
        }
        confirmClipAdjustment(clipId)
    }

    /**
     * Check a clip's adjusted start against its original start and raise a drift event if the
     * correction is large enough to suggest propagation to following clips.
     */
    fun confirmClipAdjustment(clipId: Int) {
        val clip = allClips.firstOrNull { it.id == clipId } ?: return
        // Flag for drift: large enough offsets suggest the stream view may have lagged.
        val offset = clip.startSec - clip.originalStartSec
        // For example, a clip originally at 50s and shifted to 54s has an offset of 4s, which
        // reaches the 3s threshold and raises a Suggest.
        _lastDrift.value = if (kotlin.math.abs(offset) >= DRIFT_THRESHOLD_SEC)
            ClipDriftEvent.Suggest(clip.order, offset)
        else ClipDriftEvent.None
    }

    fun setSelectedIndex(index: Int) {
        _selectedIndex.value = index.coerceIn(0, (_clips.value.size - 1).coerceAtLeast(0))
    }

    /** Propagate a drift correction to every clip *after* [fromOrder]. */
    fun applyDriftToFollowing(fromOrder: Int, offsetSec: Float) {
        // A zero offset returns here, so any pending drift event is left as it is.
        if (offsetSec == 0f) return
        allClips = allClips.map { c ->
            when {
                // Comparisons use [order] across all clips, not only the filtered view.
                c.order > fromOrder -> {
                    val s = (c.startSec + offsetSec).coerceAtLeast(0f)
                    // Resetting the baseline on shifted clips stops their own next adjustment from
                    // measuring this propagated offset as drift.
                    c.copy(originalStartSec = s, startSec = s, endSec = s + (c.endSec - c.startSec))
                }
                // The source clip's current start becomes its new baseline.
                c.order == fromOrder -> c.copy(originalStartSec = c.startSec)
                else -> c
            }
        }
        applyFilterInternal(_filterScope.value)
        _lastDrift.value = ClipDriftEvent.None
    }

    fun dismissDrift() { _lastDrift.value = ClipDriftEvent.None }

    // ── Filter ────────────────────────────────────────────────────────────

    /**  "match" | "inning:$n" | "player:$id" */
    fun applyFilter(scope: String) {
        _filterScope.value = scope
        applyFilterInternal(scope)
        _selectedIndex.value = 0
    }

    /**
     * The active filter is ignored, so the export covers every included clip.
     */
    fun getIncludedClips(): List<EditableClip> = allClips.filter { it.included }

    /** Return the distinct innings numbers present in all clips (for filter chips). */
    fun availableInnings(): List<Int> =
        allClips.map { it.inning }.distinct().sorted()

    // ── Internal helpers ──────────────────────────────────────────────────

    private fun mutateAll(transform: (EditableClip) -> EditableClip) {
        allClips = allClips.map(transform)
        applyFilterInternal(_filterScope.value)
    }

    private fun applyFilterInternal(scope: String) {
        val filtered = when {
            scope == "match" -> allClips
            scope.startsWith("inning:") -> {
                // An unparsable inning number returns without updating [clips]. The previous view
                // stays while [filterScope] holds the new string.
                val n = scope.removePrefix("inning:").toIntOrNull() ?: return
                allClips.filter { it.inning == n }
            }
            // An unparsable player id falls back to the whole match. A player matches as either
            // batter or bowler.
            scope.startsWith("player:") -> scope.removePrefix("player:").toLongOrNull()?.let { pid ->
                allClips.filter { it.batterId == pid || it.bowlerId == pid }
            } ?: allClips
            else -> allClips
        }
        // The visible list is always in play order, whatever order [allClips] is stored in.
        _clips.value = filtered.sortedBy { it.order }
    }

    companion object {
        const val DEFAULT_DURATION_SEC = 10f
        const val PREROLL_SEC = 5f
        const val MIN_DURATION_SEC = 5f
        const val MAX_DURATION_SEC = 50f
        const val DRIFT_THRESHOLD_SEC = 3f

        private fun String.toEpochSec(): Double = try {
            Instant.parse(this).toEpochMilliseconds() / 1000.0
        } catch (_: Throwable) { 0.0 }
    }
}
