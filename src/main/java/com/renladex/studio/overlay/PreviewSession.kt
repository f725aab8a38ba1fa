/*
 * Holds the overlay preview's observable state: which source feeds it, the picked ball, and the
 * preview-ready and on-air flags. Changing the source or picking a ball resets preview-ready, so
 * markPreviewReady has to be called again after either. On-air is changed only by markOnAir and
 * clearOnAir.
 */
package com.renladex.studio.overlay

import com.renladex.studio.scoring.BallEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Preview source, selected ball and on-air / preview-ready flags for
 * the overlay preview.
 */
class PreviewSession {
    enum class Source(val title: String) {
        LastBall("Last Ball"),
        PickBall("Specific Ball"),
        FoursReel("Fours"),
        SixesReel("Sixes"),
        WicketsReel("Wickets"),
        InningReel("Inning"),
    }

    private val _source = MutableStateFlow(Source.LastBall)
    val source: StateFlow<Source> = _source.asStateFlow()

    private val _selectedBall = MutableStateFlow<BallEvent?>(null)
    val selectedBall: StateFlow<BallEvent?> = _selectedBall.asStateFlow()

    private val _onAir = MutableStateFlow(false)
    val onAir: StateFlow<Boolean> = _onAir.asStateFlow()

    private val _previewReady = MutableStateFlow(false)
    val previewReady: StateFlow<Boolean> = _previewReady.asStateFlow()

    fun setSource(s: Source) {
        _source.value = s
        _previewReady.value = false
        // Any source other than PickBall drops the picked ball, reel sources included, even though
        // selectBall keeps a reel source when a ball is picked.
        if (s != Source.PickBall) _selectedBall.value = null
    }

    fun selectBall(ball: BallEvent) {
        // Sources that work with a picked ball are kept; any other
        // source switches to PickBall.
        if (_source.value !in setOf(Source.PickBall, Source.FoursReel, Source.SixesReel, Source.WicketsReel, Source.InningReel)) {
            _source.value = Source.PickBall
        }
        _selectedBall.value = ball
        // A newly picked ball invalidates any earlier preview, just as a source change does.
        _previewReady.value = false
    }

    fun markPreviewReady() { _previewReady.value = true }
    fun markOnAir() { _onAir.value = true }
    fun clearOnAir() { _onAir.value = false }
}
