/*
 * Drives HighlightClipEditor through its loaders and edits, then checks the clip list it
 * publishes. Every test builds clips from one HighlightMatchData whose ball times are seconds
 * after START. Each test loads them from match data or from stream timestamps, then reads clips,
 * lastDrift and calibrated. The traced numbers show three things: each clip starts 5 s before its
 * ball and runs 10 s by default. Calibration moves every clip by the same amount. Durations stay
 * between 5 s and 50 s. In this data the boundaries and the wicket become clips, while the single
 * and nextBall do not.
 */
package com.renladex.studio.jobs

import com.renladex.studio.api.BattingEntry
import com.renladex.studio.api.BowlingEntry
import com.renladex.studio.api.HighlightBall
import com.renladex.studio.api.HighlightInning
import com.renladex.studio.api.HighlightMatchData
import com.renladex.studio.api.RenlaDexApi
import com.renladex.studio.api.TeamInfo
import com.renladex.studio.highlight.HighlightClipEditor
import com.renladex.studio.highlight.HighlightClipEditor.ClipDriftEvent
import kotlinx.datetime.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Job 18. */
class HighlightClipEditorJobTest {
    /**
     * Base epoch seconds for ball times. Loaders get START * 1000 as the broadcast start in
     * milliseconds, so a ball's sec is its offset into the broadcast.
     */
    private val START = 1_740_000_000L

    /**
     * The over number is the part of the ball string before the dot ("1.1" gives 1). The ball time
     * is START + sec, written as an ISO instant string.
     */
    private fun ball(id: Long, ball: String, runs: Int, wicket: Boolean, boundary: Boolean, bat: Long, bowl: Long, sec: Long) =
        HighlightBall(id, ball.substringBefore(".").toInt(), ball, runs, 0, null, wicket, null, boundary, bat, bowl,
            Instant.fromEpochSeconds(START + sec).toString())

    /**
     * Each player is a batting entry and a bowling entry with zero figures, so one id can bat in
     * one inning and bowl in the other.
     */
    private fun player(id: Long, name: String) = BattingEntry(id, name, 0, 0, 0, 0, false) to BowlingEntry(id, name, "0", 0, 0)

    /**
     * Rao 101 and Khan 102 bat in inning 1 and Lee 201 bowls it; in inning 2 Lee bats and Rao
     * bowls.
     */
    private val rao = player(101, "Rao"); private val khan = player(102, "Khan"); private val lee = player(201, "Lee")
    /**
     * Two runs with no boundary or wicket, so loading leaves this ball out; the tests add it by
     * hand with addClip.
     */
    private val nextBall = ball(5, "0.2", 2, false, false, 201, 101, 512)

    // Inning 1: a single, a four, a wicket; inning 2: a six, then [nextBall] (not a highlight).
    private val data = HighlightMatchData(
        1, TeamInfo(1, "Alpha", "ALP"), TeamInfo(2, "Beta", "BET"), 20, "T20",
        listOf(
            HighlightInning(11, 1, 1, 2, 5, 1, "1.1", listOf(
                ball(1, "0.1", 1, false, false, 101, 201, 0), ball(2, "0.2", 4, false, true, 101, 201, 128),
                ball(3, "1.1", 0, true, false, 102, 201, 256)), listOf(rao.first, khan.first), listOf(lee.second)),
            HighlightInning(12, 2, 2, 1, 8, 0, "0.2", listOf(ball(4, "0.1", 6, false, true, 201, 101, 384), nextBall),
                listOf(lee.first), listOf(rao.second)),
        ),
        null, null, null, null, null, null, null, null,
    )

    /**
     * The boundary flag is derived as runs >= 4, so a 4 or a 6 counts as a boundary and a 2 does
     * not.
     */
    private fun ts(ballId: Long?, inningId: Long, ball: String, ms: Long, runs: Int, wicket: Boolean = false) =
        RenlaDexApi.StreamTimestamp(ballId, inningId, ball, ms, 0, null, runs, wicket, runs >= 4, null, null)

    /**
     * Clips as (ballId, startSec) pairs, in list order.
     */
    private fun HighlightClipEditor.starts() = clips.value.map { it.ballId to it.startSec }

    @Test fun `clips are loaded, calibrated, shifted, filtered, edited and given saved times`() {
        val e = HighlightClipEditor()
        e.loadFromMatchData(data, START * 1000)
        // Each start is 5 s before its ball: 128 − 5 = 123, 256 − 5 = 251, 384 − 5 = 379. Ball 1,
        // a single, has no clip.
        assertEquals(listOf(2L to 123f, 3L to 251f, 4L to 379f), e.starts())
        assertEquals(listOf("Rao", "Khan", "Lee"), e.clips.value.map { it.batter })
        // Calibrating puts ball 1.1 at 300 s, so its clip starts at 295, which is 44 s later than
        // 251. Every clip moves by those 44 s: 123 + 44 = 167 and 379 + 44 = 423.
        e.calibrate(300f, "1.1")
        assertEquals(listOf(2L to 167f, 3L to 295f, 4L to 423f), e.starts())
        e.shiftClip(1, 4f)
        // The shift is only suggested for the following clips; lastDrift names the shifted index
        // and the amount.
        assertEquals(ClipDriftEvent.Suggest(1, 4f), e.lastDrift.value)
        e.applyDriftToFollowing(1, 4f)
        // Clip 0 stays at 167 and clips 1 and 2 are each 4 s later. Taking the suggestion clears
        // lastDrift.
        assertEquals(listOf(2L to 167f, 3L to 299f, 4L to 427f), e.starts())
        assertEquals(ClipDriftEvent.None, e.lastDrift.value)
        // Only ball 4, the six, is in inning 2.
        e.applyFilter("inning:2")
        assertEquals(listOf(4L), e.clips.value.map { it.ballId })
        // player:102 keeps only ball 3, the wicket Khan faced.
        e.applyFilter("player:102")
        assertEquals(listOf(3L), e.clips.value.map { it.ballId })
        // "match" brings back every clip, so the two addClip calls below work on the full list.
        e.applyFilter("match")
        e.addClip(nextBall, 2, "Lee", "Rao", 12)
        e.addClip(nextBall, 2, "Lee", "Rao", 12)
        // The second add of the same ball leaves one clip for it. Its start is 551 = 512 − 5 + 44:
        // the new clip gets the calibration shift but not the 4 s drift.
        assertEquals(listOf(2L to 167f, 3L to 299f, 4L to 427f, 5L to 551f), e.starts())
        e.moveClip(3, -5)
        e.removeClip(0)
        // After the move and the removal of index 0, ball 5 is first and ball 2 is gone. Orders
        // are renumbered 0 to 2 with no gap.
        assertEquals(listOf(5L to 0, 3L to 1, 4L to 2), e.clips.value.map { it.ballId to it.order })
        e.applySavedTimestamps(listOf(RenlaDexApi.SavedHighlightClip(3, 50f, 80f)))
        // Ball 3 takes the saved start 50 and ends at 100, 50 s later, which is the same cap the
        // duration test shows. The other clips keep their 10 s span.
        assertEquals(listOf(551f to 561f, 50f to 100f, 427f to 437f), e.clips.value.map { it.startSec to it.endSec })
    }

    @Test fun `uncalibrated clips start the pre-roll before their ball, from the broadcast start, offset too`() {
        val e = HighlightClipEditor()
        val balls = listOf(ball(1, "0.1", 4, false, true, 101, 201, 40), ball(2, "0.2", 4, false, true, 101, 201, 80))
        // The broadcast starts 1 s after START, so balls at 40 s and 80 s sit at 39 s and 79 s
        // into it.
        e.loadFromMatchData(data.copy(innings = listOf(data.innings[0].copy(balls = balls))), (START + 1) * 1000)
        // Balls seconds apart on a real date keep their spacing.
        assertEquals(listOf(1L to 34f, 2L to 74f), e.starts())
        // The global offset adds 2 s to every start without calibration: 34 becomes 36 and 74
        // becomes 76.
        e.setGlobalOffset(2f)
        assertEquals(listOf(1L to 36f, 2L to 76f), e.starts())
        e.addClip(ball(3, "0.3", 6, false, true, 101, 201, 120), 1, "Rao", "Lee")
        // The ball at 120 s gives 119 − 5 + 2 = 116, so an added clip takes the global offset too.
        assertEquals(3L to 116f, e.starts().last())
    }

    @Test fun `stream timestamps place highlight clips in play order, and an added ball uses its timestamp`() {
        val e = HighlightClipEditor()
        // Timestamps are given out of play order, and the six has no ball id.
        e.loadFromStreamTimestamps(data, listOf(
            ts(null, 12, "0.1", 400_000, 6), ts(3, 11, "1.1", 200_000, 0, wicket = true),
            ts(2, 11, "0.2", 95_000, 4), ts(5, 12, "0.2", 410_000, 2),
        ))
        // Loading from timestamps marks the editor calibrated.
        assertTrue(e.calibrated.value)
        // Each start is the timestamp in seconds minus 5: 95 000 ms gives 90, 200 000 gives 195
        // and 400 000 gives 395, sorted by time. The id-less six takes the hash of its ball string
        // as its id, and the 2-run ball gets no clip.
        assertEquals(listOf(2L to 90f, 3L to 195f, "0.1".hashCode().toLong() to 395f), e.starts())
        // Inning and batter come from the match data for the matching ball.
        assertEquals(listOf(1 to "Rao", 1 to "Khan", 2 to "Lee"), e.clips.value.map { it.inning to it.batter })
        e.addClip(nextBall, 2, "Lee", "Rao", 12)
        // 405 = 410 000 ms / 1000 − 5: the added ball is placed by its timestamp, not by its 512 s
        // ball time.
        assertEquals(5L to 405f, e.starts().last())
    }

    @Test fun `small shifts raise no drift, and filters that do not parse keep a view`() {
        val e = HighlightClipEditor()
        e.loadFromMatchData(data, START * 1000)
        // A shift of 2.5 s alone raises no suggestion.
        e.shiftClip(0, 2.5f)
        assertEquals(ClipDriftEvent.None, e.lastDrift.value)
        // The shifts add up: 2.5 − 6 = −3.5, and that total is what gets suggested.
        e.shiftClip(0, -6f)
        assertEquals(ClipDriftEvent.Suggest(0, -3.5f), e.lastDrift.value)
        // Lee bowls balls 2 and 3 and bats ball 4, so a player filter matches the bowler as well
        // as the batter.
        e.applyFilter("player:201")
        assertEquals(3, e.clips.value.size)
        e.applyFilter("inning:1")
        // An inning that does not parse leaves the inning 1 view in place.
        e.applyFilter("inning:x")
        assertEquals(listOf(2L, 3L), e.clips.value.map { it.ballId })
        // An unparsed player id shows all three clips instead.
        e.applyFilter("player:x")
        assertEquals(3, e.clips.value.size)
    }

    @Test fun `clip durations stay between the minimum and the maximum`() {
        val e = HighlightClipEditor()
        e.loadFromMatchData(data, START * 1000)
        // 90 s is cut to 50 s for every clip.
        e.setAllClipsDuration(90f)
        // 1 s is raised to the 5 s minimum.
        e.setClipDuration(0, 1f)
        // Moving clip 1's end to 0 s, before its start, leaves it at the 5 s minimum.
        e.adjustClipEnd(1, 0f)
        assertEquals(listOf(5f, 5f, 50f), e.clips.value.map { it.durationSec })
    }
}
