/*
 * Reads and writes rows of the match_innings_notes table through a SQL driver, returning Query
 * objects for reads and running writes at once. Each select reads the thirteen columns by position
 * and passes them to a caller-supplied mapper, with overloads that build Match_innings_notes rows
 * instead. After running, each write notifies listeners of the match_innings_notes table, and the
 * select queries register their listeners under that same table name. Observers of any select
 * therefore re-run after an upsert, delete or sync flag change. Delete and sync find a note by
 * inning plus local_id.
 */
package com.renladex.studio.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class MatchInningsNoteQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column positions 0 to 12 follow the SELECT list order. The asserted reads throw
   * NullPointerException if the database holds NULL in those columns, while ball_number, score_at,
   * wicket_at and saved_runs pass through as null. Rows come back oldest first by created_at.
   */
  public fun <T : Any> selectByMatch(id_match: Long, mapper: (
    id_match: Long,
    id_inning: Long,
    id_event: Long,
    local_id: String,
    ball_number: String?,
    id_type: Long,
    score_at: Long?,
    wicket_at: Long?,
    note: String,
    saved_runs: Long?,
    synced: Long,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = SelectByMatchQuery(id_match) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getString(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!
    )
  }

  /**
   * Fixed mapper that packs each row into Match_innings_notes in column order.
   */
  public fun selectByMatch(id_match: Long): Query<Match_innings_notes> = selectByMatch(id_match) {
      // The trailing underscore keeps this lambda parameter from shadowing the function's own
      // id_match argument.
      id_match_, id_inning, id_event, local_id, ball_number, id_type, score_at, wicket_at, note, saved_runs, synced, created_at, updated_at ->
    Match_innings_notes(
      id_match_,
      id_inning,
      id_event,
      local_id,
      ball_number,
      id_type,
      score_at,
      wicket_at,
      note,
      saved_runs,
      synced,
      created_at,
      updated_at
    )
  }

  /**
   * Same column mapping as selectByMatch, but filtered on id_inning and also ordered by ascending
   * created_at.
   */
  public fun <T : Any> selectByInning(id_inning: Long, mapper: (
    id_match: Long,
    id_inning: Long,
    id_event: Long,
    local_id: String,
    ball_number: String?,
    id_type: Long,
    score_at: Long?,
    wicket_at: Long?,
    note: String,
    saved_runs: Long?,
    synced: Long,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = SelectByInningQuery(id_inning) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getString(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!
    )
  }

  public fun selectByInning(id_inning: Long): Query<Match_innings_notes> = selectByInning(id_inning)
      {
      // id_inning_ avoids shadowing the outer id_inning parameter.
      id_match, id_inning_, id_event, local_id, ball_number, id_type, score_at, wicket_at, note, saved_runs, synced, created_at, updated_at ->
    Match_innings_notes(
      id_match,
      id_inning_,
      id_event,
      local_id,
      ball_number,
      id_type,
      score_at,
      wicket_at,
      note,
      saved_runs,
      synced,
      created_at,
      updated_at
    )
  }

  /**
   * Returns rows whose synced flag is exactly 0. With no parameters, it uses the generic Query
   * factory rather than a dedicated inner class. It has no ORDER BY, so the SQL does not fix row
   * order. A row leaves this result once markSynced sets its flag to 1.
   */
  public fun <T : Any> unsynced(mapper: (
    id_match: Long,
    id_inning: Long,
    id_event: Long,
    local_id: String,
    ball_number: String?,
    id_type: Long,
    score_at: Long?,
    wicket_at: Long?,
    note: String,
    saved_runs: Long?,
    synced: Long,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = Query(-1325742718, arrayOf("match_innings_notes"), driver, "MatchInningsNote.sq",
      "unsynced", "SELECT match_innings_notes.id_match, match_innings_notes.id_inning, match_innings_notes.id_event, match_innings_notes.local_id, match_innings_notes.ball_number, match_innings_notes.id_type, match_innings_notes.score_at, match_innings_notes.wicket_at, match_innings_notes.note, match_innings_notes.saved_runs, match_innings_notes.synced, match_innings_notes.created_at, match_innings_notes.updated_at FROM match_innings_notes WHERE synced = 0") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getString(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!
    )
  }

  public fun unsynced(): Query<Match_innings_notes> = unsynced { id_match, id_inning, id_event,
      local_id, ball_number, id_type, score_at, wicket_at, note, saved_runs, synced, created_at,
      updated_at ->
    Match_innings_notes(
      id_match,
      id_inning,
      id_event,
      local_id,
      ball_number,
      id_type,
      score_at,
      wicket_at,
      note,
      saved_runs,
      synced,
      created_at,
      updated_at
    )
  }

  /**
   * Writes the thirteen values by position, so the argument order must match the table's column
   * order. With OR REPLACE, a row that clashes with an existing row on a uniqueness constraint
   * replaces that row rather than failing.
   */
  public fun upsert(
    id_match: Long,
    id_inning: Long,
    id_event: Long,
    local_id: String,
    ball_number: String?,
    id_type: Long,
    score_at: Long?,
    wicket_at: Long?,
    note: String,
    saved_runs: Long?,
    synced: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    driver.execute(-853181922, """
        |INSERT OR REPLACE INTO match_innings_notes
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 13) {
          // Bind indexes start at 0 and map one to one onto the placeholders.
          bindLong(0, id_match)
          bindLong(1, id_inning)
          bindLong(2, id_event)
          bindString(3, local_id)
          // Nullable arguments such as ball_number bind SQL NULL when null.
          bindString(4, ball_number)
          bindLong(5, id_type)
          bindLong(6, score_at)
          bindLong(7, wicket_at)
          bindString(8, note)
          bindLong(9, saved_runs)
          bindLong(10, synced)
          bindLong(11, created_at)
          bindLong(12, updated_at)
        }
    // Uses the same identifier as the execute call and emits the table name, so listeners
    // registered by the select queries re-run.
    notifyQueries(-853181922) { emit ->
      emit("match_innings_notes")
    }
  }

  /**
   * Removes the note that matches both inning and local_id. If nothing matches, no row is deleted,
   * but listeners are still notified.
   */
  public fun deleteByLocalId(id_inning: Long, local_id: String) {
    driver.execute(1061358613, "DELETE FROM match_innings_notes WHERE id_inning = ? AND local_id = ?", 2) {
      bindLong(0, id_inning)
      bindString(1, local_id)
    }
    notifyQueries(1061358613) { emit ->
      emit("match_innings_notes")
    }
  }

  /**
   * Sets synced to 1 for the matching note, which removes it from unsynced results. Notification
   * happens whether or not a row matched.
   */
  public fun markSynced(id_inning: Long, local_id: String) {
    driver.execute(-1169612010, "UPDATE match_innings_notes SET synced = 1 WHERE id_inning = ? AND local_id = ?", 2) {
      bindLong(0, id_inning)
      bindString(1, local_id)
    }
    notifyQueries(-1169612010) { emit ->
      emit("match_innings_notes")
    }
  }

  /**
   * Declared inner so it can reach the outer driver. The bound id is kept so that each execute
   * rebinds it.
   */
  private inner class SelectByMatchQuery<out T : Any>(
    public val id_match: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners are keyed by table name, which matches the name the write methods emit.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("match_innings_notes", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("match_innings_notes", listener = listener)
    }

    /**
     * Query supplies this mapper when results are collected, and the single placeholder is bound
     * again on each run.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(223711043, "SELECT match_innings_notes.id_match, match_innings_notes.id_inning, match_innings_notes.id_event, match_innings_notes.local_id, match_innings_notes.ball_number, match_innings_notes.id_type, match_innings_notes.score_at, match_innings_notes.wicket_at, match_innings_notes.note, match_innings_notes.saved_runs, match_innings_notes.synced, match_innings_notes.created_at, match_innings_notes.updated_at FROM match_innings_notes WHERE id_match = ? ORDER BY created_at ASC", mapper, 1) {
      bindLong(0, id_match)
    }

    override fun toString(): String = "MatchInningsNote.sq:selectByMatch"
  }

  /**
   * Mirrors SelectByMatchQuery but filters on id_inning.
   */
  private inner class SelectByInningQuery<out T : Any>(
    public val id_inning: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("match_innings_notes", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("match_innings_notes", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1757575781, "SELECT match_innings_notes.id_match, match_innings_notes.id_inning, match_innings_notes.id_event, match_innings_notes.local_id, match_innings_notes.ball_number, match_innings_notes.id_type, match_innings_notes.score_at, match_innings_notes.wicket_at, match_innings_notes.note, match_innings_notes.saved_runs, match_innings_notes.synced, match_innings_notes.created_at, match_innings_notes.updated_at FROM match_innings_notes WHERE id_inning = ? ORDER BY created_at ASC", mapper, 1) {
      bindLong(0, id_inning)
    }

    override fun toString(): String = "MatchInningsNote.sq:selectByInning"
  }
}
