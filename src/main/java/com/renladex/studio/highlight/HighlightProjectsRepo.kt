/*
 * Keeps a StateFlow snapshot of highlight project rows in step with the database. Each write goes
 * to the database first and then reloads the whole list, so collectors see the new state after
 * every call. Construction loads the list once, so the snapshot is filled before first use.
 */
package com.renladex.studio.highlight

import com.renladex.studio.db.RenlaDexDb
import com.renladex.studio.db.Highlight_projects
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock

class HighlightProjectsRepo(private val db: RenlaDexDb) {

    data class Project(
        val id: Long,
        val matchId: Long,
        val matchName: String,
        val sourceType: String,
        val sourcePath: String,
        val seriesName: String,
        val createdAt: Long,
        val lastEditedAt: Long,
    )

    /**
     * Only refresh assigns this backing flow, and outside code reads it through projects.
     */
    private val _projects = MutableStateFlow<List<Project>>(emptyList())
    val projects: StateFlow<List<Project>> = _projects.asStateFlow()

    init { refresh() }

    fun refresh() {
        _projects.value = db.highlightProjectQueries.all().executeAsList().map { it.toProject() }
    }

    fun upsert(
        matchId: Long,
        matchName: String,
        sourceType: String,
        sourcePath: String,
        seriesName: String = "",
    ): Project {
        val now = Clock.System.now().toEpochMilliseconds()
        // A project is matched by its match id, source type and source path together, so the first
        // row of this match with the same source counts as existing.
        val existing = db.highlightProjectQueries.forMatch(matchId).executeAsList()
            .firstOrNull { it.source_type == sourceType && it.source_path == sourcePath }
        // An existing project keeps its original creation time.
        val createdAt = existing?.created_at ?: now
        db.highlightProjectQueries.upsert(
            matchId, matchName, sourceType, sourcePath, seriesName, createdAt, now
        )
        refresh()
        // Reads the saved row back from the reloaded list, and first throws NoSuchElementException
        // if no row matches.
        return _projects.value.first { it.matchId == matchId && it.sourceType == sourceType && it.sourcePath == sourcePath }
    }

    fun touch(matchId: Long, sourceType: String, sourcePath: String) {
        val now = Clock.System.now().toEpochMilliseconds()
        db.highlightProjectQueries.touch(now, matchId, sourceType, sourcePath)
        refresh()
    }

    fun delete(id: Long) {
        db.highlightProjectQueries.deleteById(id)
        refresh()
    }

    private fun Highlight_projects.toProject() = Project(
        id = id,
        matchId = match_id,
        matchName = match_name,
        sourceType = source_type,
        sourcePath = source_path,
        seriesName = series_name,
        createdAt = created_at,
        lastEditedAt = last_edited_at,
    )
}
