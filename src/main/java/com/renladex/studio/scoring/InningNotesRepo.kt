package com.renladex.studio.scoring

import com.renladex.studio.db.RenlaDexDb
import com.renladex.studio.db.MatchInningsNoteQueries
import com.renladex.studio.db.Match_innings_notes
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock

/**
 * SQLDelight-backed notes store. One row per moment, upserted by
 * (inning, local id).
 *
 * Offline-first: every write lands in SQLite immediately. The `synced` column tracks
 * whether the row has been flushed since its last write; it is reset to 0 on every save.
 */
class InningNotesRepo(private val db: RenlaDexDb) {

    /**
     * Inning-marker types the picker can offer.
     */
    enum class NoteType(val id: Int, val label: String) {
        /**
         * These ids are what gets stored in id_type, so changing one changes how existing rows
         * read back.
         */
        BATTING_MILESTONE(5, "Batting milestone"),
        BOWLING_MILESTONE(6, "Bowling milestone"),
        HATTRICK(7, "Hattrick"),
        MAIDEN(8, "Maiden over"),
        WINNING_MOMENT(101, "Winning moment"),
        REACHED_30(102, "Reached 30"),
        REACHED_50(103, "Reached 50"),
        REACHED_100(104, "Reached 100"),
        SIX_OF_THE_MATCH(105, "Six of the match"),
        // generic — also the fallback for unknown ids
        CUSTOM(999, "Custom");

        /**
         * Any id with no matching entry reads back as CUSTOM, e.g. fromId(42) gives CUSTOM, so
         * stored type ids are never rejected.
         */
        companion object { fun fromId(id: Int): NoteType = values().firstOrNull { it.id == id } ?: CUSTOM }
    }

    data class Moment(
        val matchId: Long,
        val inningId: Long,
        val ballEventId: Long,
        val localId: String,
        val ballNumber: String?,
        val typeId: Int,
        val note: String,
        val scoreAt: Long? = null,
        val wicketAt: Long? = null,
        val savedRuns: Long? = null,
        val synced: Boolean = false,
        val createdAt: Long,
        val updatedAt: Long,
    )

    private val q: MatchInningsNoteQueries = db.matchInningsNoteQueries
    private val _moments = MutableStateFlow<List<Moment>>(emptyList())
    val moments: StateFlow<List<Moment>> = _moments.asStateFlow()

    /** Pulls every saved moment for the match into [moments]. */
    fun loadForMatch(matchId: Long) {
        _moments.value = q.selectByMatch(matchId).executeAsList().map { it.toMoment() }
    }

    /**
     * Insert or replace. Marks `synced = 0` so the next flush sends this row.
     * created_at falls back to now when the moment has none.
     */
    fun upsert(moment: Moment) {
        val now = Clock.System.now().toEpochMilliseconds()
        // A createdAt of 0 or less counts as unset and becomes now; updated_at is always now.
        val createdAt = if (moment.createdAt > 0) moment.createdAt else now
        q.upsert(
            id_match = moment.matchId,
            id_inning = moment.inningId,
            id_event = moment.ballEventId,
            local_id = moment.localId,
            ball_number = moment.ballNumber,
            id_type = moment.typeId.toLong(),
            score_at = moment.scoreAt,
            wicket_at = moment.wicketAt,
            note = moment.note,
            saved_runs = moment.savedRuns,
            synced = 0L,
            created_at = createdAt,
            updated_at = now,
        )
        // Reloading the whole match keeps moments matching the table, including synced reset to
        // false.
        loadForMatch(moment.matchId)
    }

    fun delete(inningId: Long, localId: String) {
        q.deleteByLocalId(inningId, localId)
        // The match id isn't passed in; take it from the currently loaded moments.
        val m = _moments.value.firstOrNull()
        // The reload uses the first loaded moment's match; when nothing is loaded, moments is left
        // as it is.
        if (m != null) loadForMatch(m.matchId)
    }

    /** Marks the row as synced. */
    fun markSynced(inningId: Long, localId: String) {
        // This does not reload moments, so their synced flags change only on the next load.
        q.markSynced(inningId, localId)
    }

    /** All rows not yet synced. */
    fun unsynced(): List<Moment> = q.unsynced().executeAsList().map { it.toMoment() }

    /**
     * synced is true only when the column holds exactly 1.
     */
    private fun Match_innings_notes.toMoment() = Moment(
        matchId = id_match,
        inningId = id_inning,
        ballEventId = id_event,
        localId = local_id,
        ballNumber = ball_number,
        typeId = id_type.toInt(),
        note = note,
        scoreAt = score_at,
        wicketAt = wicket_at,
        savedRuns = saved_runs,
        synced = synced == 1L,
        createdAt = created_at,
        updatedAt = updated_at,
    )
}
