/*
 * Checks the small UI state holders: app mode, active panel, PreviewSession and ReplaySettings.
 * The first test goes through the instances a container holds. The others build PreviewSession and
 * ReplaySettings directly, call setters and read the StateFlow values. Together they pin which
 * setter values are taken and which are dropped, and which preview state survives a source change.
 */
package com.renladex.studio.jobs

import com.renladex.studio.app.AppMode
import com.renladex.studio.overlay.PreviewSession
import com.renladex.studio.overlay.PreviewSession.Source
import com.renladex.studio.overlay.ReplaySettings
import com.renladex.studio.scoring.BallEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Job 22: the UI state holders. */
class UiStateJobTest {
    /**
     * One ball with zero times, used as the picked ball in every preview check.
     */
    private val ball = BallEvent(1, 11, "3.2", streamUptimeMs = 0, actualStartMs = 0, utcMs = 0)

    @Test fun `the container's state holders follow the screens`() {
        // A container for the first test only, closed in finally.
        val c = localContainer()
        try {
            c.appMode.set(AppMode.HighlightGenerator)
            assertEquals(AppMode.HighlightGenerator, c.appMode.mode.value)
            c.appMode.home()
            assertEquals(AppMode.Home, c.appMode.mode.value)
            val before = System.currentTimeMillis()
            // set stamps startedAtMs with the current time, so it is at least the time read just
            // before.
            c.activePanel.set("score", "Scorecard")
            c.activePanel.setStopDuration(15)
            assertEquals("Scorecard", c.activePanel.active.value?.label)
            assertTrue(c.activePanel.active.value!!.startedAtMs >= before)
            // clear drops both the active panel and its stop duration.
            c.activePanel.clear()
            assertEquals(null to null, c.activePanel.active.value to c.activePanel.stopDurationSec.value)
            // Picking a ball also switches the source to PickBall.
            c.preview.selectBall(ball)
            assertEquals(Source.PickBall to ball, c.preview.source.value to c.preview.selectedBall.value)
            c.replaySettings.setRate(0.5)
            c.replaySettings.setPreRoll(3)
            assertEquals(0.5 to 3, c.replaySettings.playbackRate.value to c.replaySettings.preRollSec.value)
        } finally { c.close() }
    }

    @Test fun `a picked ball stays with reel sources, and a source change resets readiness but not on-air`() {
        val p = PreviewSession()
        p.setSource(Source.FoursReel)
        // Under a reel source a picked ball is kept and the source stays FoursReel.
        p.selectBall(ball)
        p.markPreviewReady(); p.markOnAir()
        assertEquals(Source.FoursReel to ball, p.source.value to p.selectedBall.value)
        // Moving to PickBall keeps the ball but clears previewReady.
        p.setSource(Source.PickBall)
        assertEquals(ball, p.selectedBall.value)
        assertFalse(p.previewReady.value)
        // Moving to another reel drops the ball, while onAir stays true through both changes.
        p.setSource(Source.SixesReel)
        assertNull(p.selectedBall.value)
        assertTrue(p.onAir.value)
    }

    @Test fun `replay settings take only their options, the duration any value up to ten minutes`() {
        val r = ReplaySettings()
        // None of these values is an option: the rate stays 0.95, stop-at stays 0 and pre-roll
        // reads 7.
        r.setRate(0.749); r.setStopAt(7); r.setPreRoll(9)
        assertEquals(Triple(0.95, 0, 7), Triple(r.playbackRate.value, r.stopAtSec.value, r.preRollSec.value))
        // Listed options are taken as given.
        r.setRate(0.75); r.setStopAt(45); r.setPreRoll(20)
        assertEquals(Triple(0.75, 45, 20), Triple(r.playbackRate.value, r.stopAtSec.value, r.preRollSec.value))
        // The default rate is one of the options, so it can be chosen again.
        r.setRate(0.95)
        assertEquals(0.95, r.playbackRate.value)
        // 7 is taken; 0 and 601 are refused, so the duration stays 7.
        r.setDuration(7); r.setDuration(0); r.setDuration(601)
        assertEquals(7, r.durationSec.value)
    }
}
