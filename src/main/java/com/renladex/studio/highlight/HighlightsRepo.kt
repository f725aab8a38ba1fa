/*
 * Keeps an in-memory list of one match's highlight exports in step with the database. Each write
 * runs a query, then calls loadForMatch, which re-reads that match's rows and replaces the whole
 * StateFlow value, so observers of highlights only ever see the last match loaded. delete and
 * setYoutubeUrl take the match id from that list, so the row's match must already be loaded.
 */
package com.renladex.studio.highlight

import com.renladex.studio.db.RenlaDexDb
import com.renladex.studio.db.Highlight_exports
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock

class HighlightsRepo(private val db: RenlaDexDb) {

    data class Highlight(
        val id: Long,
        val matchId: Long,
        val matchName: String,
        val title: String,
        val ballLocalIds: List<String>,
        val clipCount: Int,
        val durationSec: Int,
        val fileSizeBytes: Long,
        val filePath: String,
        val createdAt: Long,
        val youtubeUrl: String?,
    )

    private val _highlights = MutableStateFlow<List<Highlight>>(emptyList())
    val highlights: StateFlow<List<Highlight>> = _highlights.asStateFlow()

    fun loadForMatch(matchId: Long) {
        _highlights.value = db.highlightExportQueries.forMatch(matchId).executeAsList()
            .map { it.toHighlight() }
    }

    fun insert(
        matchId: Long, matchName: String, title: String,
        localIds: List<String>, clipCount: Int, durationSec: Int,
        fileSizeBytes: Long, filePath: String,
    ): Highlight {
        val now = Clock.System.now().toEpochMilliseconds()
        // New rows start as local exports with an empty video_id and no YouTube URL, which
        // setYoutubeUrl can fill in later; the creation time is in epoch milliseconds.
        db.highlightExportQueries.insert(
            match_id     = matchId,
            video_id     = "",
            match_name   = matchName,
            title        = title,
            local_ids    = localIds.joinToString(","),
            clip_count   = clipCount.toLong(),
            duration_sec = durationSec.toLong(),
            file_size    = fileSizeBytes,
            file_path    = filePath,
            destination  = "local",
            youtube_url  = null,
            created_at   = now,
        )
        loadForMatch(matchId)
        // Returns the first row of the reloaded list, so which highlight comes back depends on the
        // order in which forMatch returns rows.
        return _highlights.value.first()
    }

    fun delete(id: Long) {
        // The match id has to be read before the row is deleted, because it is needed for the
        // reload afterwards; an id that is not in the loaded list returns early and deletes
        // nothing.
        val matchId = _highlights.value.firstOrNull { it.id == id }?.matchId ?: return
        db.highlightExportQueries.deleteById(id)
        loadForMatch(matchId)
    }

    fun setYoutubeUrl(id: Long, url: String) {
        // As with delete, an id outside the currently loaded match leaves the database unchanged.
        val matchId = _highlights.value.firstOrNull { it.id == id }?.matchId ?: return
        db.highlightExportQueries.updateYoutubeUrl(url, id)
        loadForMatch(matchId)
    }

    // Ball local ids are stored as one comma-separated column.
    private fun Highlight_exports.toHighlight() = Highlight(
        id           = id,
        matchId      = match_id,
        matchName    = match_name,
        title        = title,
        ballLocalIds = if (local_ids.isBlank()) emptyList() else local_ids.split(","),
        clipCount    = clip_count.toInt(),
        durationSec  = duration_sec.toInt(),
        fileSizeBytes = file_size,
        filePath     = file_path,
        createdAt    = created_at,
        youtubeUrl   = youtube_url,
    )
}
