/*
 * Reads and writes rows of the stream_ball_timestamps table, one match at a time, through an
 * SqlDriver. The two select methods return Query objects that run their SQL each time they are
 * executed and turn each cursor row into 17 values by column position. They also register
 * listeners on the table name. Each write method (upsert, markSynced, deleteForMatch) runs one
 * statement and then notifies that same table name, so any subscribed query re-runs after any
 * write. The column order in the SELECT lists, the cursor indexes and the VALUES bindings must all
 * stay aligned.
 */
package com.renladex.studio.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class StreamBallTimestampQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Rows are read by column index 0 to 16 and passed to mapper in that order. Only indexes 3 and 4
   * (ball_id, session_id) may be null; every other column is unwrapped with !!, so a NULL in any
   * of them throws when the row is mapped, not when the query is built.
   */
  public fun <T : Any> selectAll(match_id: Long, mapper: (
    match_id: Long,
    inning_id: Long,
    ball_number: String,
    ball_id: Long?,
    session_id: Long?,
    stream_uptime_ms: Long,
    utc_ms: Long,
    runs: Long,
    extra_runs: Long,
    wicket: Long,
    boundary: Long,
    batsman_name: String,
    bowler_name: String,
    event_type: String,
    synced: Long,
    local_id: String,
    actual_start_ms: Long,
  ) -> T): Query<T> = SelectAllQuery(match_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      cursor.getLong(14)!!,
      cursor.getString(15)!!,
      cursor.getLong(16)!!
    )
  }

  /**
   * Maps each row straight into Stream_ball_timestamps with the same field order. Results are
   * sorted by inning_id and then by utc_ms within each inning.
   */
  public fun selectAll(match_id: Long): Query<Stream_ball_timestamps> = selectAll(match_id) {
      match_id, inning_id, ball_number, ball_id, session_id, stream_uptime_ms, utc_ms, runs,
      extra_runs, wicket, boundary, batsman_name, bowler_name, event_type, synced, local_id,
      actual_start_ms ->
    Stream_ball_timestamps(
      match_id,
      inning_id,
      ball_number,
      ball_id,
      session_id,
      stream_uptime_ms,
      utc_ms,
      runs,
      extra_runs,
      wicket,
      boundary,
      batsman_name,
      bowler_name,
      event_type,
      synced,
      local_id,
      actual_start_ms
    )
  }

  /**
   * Uses the same positional mapping as selectAll but keeps only rows with synced = 0. Its SQL has
   * no ORDER BY, so row order is whatever the database returns.
   */
  public fun <T : Any> selectUnsynced(match_id: Long, mapper: (
    match_id: Long,
    inning_id: Long,
    ball_number: String,
    ball_id: Long?,
    session_id: Long?,
    stream_uptime_ms: Long,
    utc_ms: Long,
    runs: Long,
    extra_runs: Long,
    wicket: Long,
    boundary: Long,
    batsman_name: String,
    bowler_name: String,
    event_type: String,
    synced: Long,
    local_id: String,
    actual_start_ms: Long,
  ) -> T): Query<T> = SelectUnsyncedQuery(match_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      cursor.getLong(14)!!,
      cursor.getString(15)!!,
      cursor.getLong(16)!!
    )
  }

  /**
   * Same field-for-field mapping into Stream_ball_timestamps as the selectAll overload.
   */
  public fun selectUnsynced(match_id: Long): Query<Stream_ball_timestamps> = selectUnsynced(match_id)
      {
      match_id, inning_id, ball_number, ball_id, session_id, stream_uptime_ms, utc_ms, runs,
      extra_runs, wicket, boundary, batsman_name, bowler_name, event_type, synced, local_id,
      actual_start_ms ->
    Stream_ball_timestamps(
      match_id,
      inning_id,
      ball_number,
      ball_id,
      session_id,
      stream_uptime_ms,
      utc_ms,
      runs,
      extra_runs,
      wicket,
      boundary,
      batsman_name,
      bowler_name,
      event_type,
      synced,
      local_id,
      actual_start_ms
    )
  }

  public fun upsert(
    match_id: Long,
    inning_id: Long,
    ball_number: String,
    ball_id: Long?,
    session_id: Long?,
    stream_uptime_ms: Long,
    utc_ms: Long,
    runs: Long,
    extra_runs: Long,
    wicket: Long,
    boundary: Long,
    batsman_name: String,
    bowler_name: String,
    event_type: String,
    synced: Long,
    local_id: String,
    actual_start_ms: Long,
  ) {
    // The INSERT has no column list, so values bind by the table's column position and this
    // parameter order must match the table definition. A row that conflicts with a uniqueness
    // constraint replaces the existing row instead of failing.
    driver.execute(-547736742, """
        |INSERT OR REPLACE INTO stream_ball_timestamps
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 17) {
          // Bind indexes are zero-based, 0 to 16, one for each of the 17 placeholders.
          bindLong(0, match_id)
          bindLong(1, inning_id)
          bindString(2, ball_number)
          // ball_id and session_id are nullable and are bound as SQL NULL when absent.
          bindLong(3, ball_id)
          bindLong(4, session_id)
          bindLong(5, stream_uptime_ms)
          bindLong(6, utc_ms)
          bindLong(7, runs)
          bindLong(8, extra_runs)
          bindLong(9, wicket)
          bindLong(10, boundary)
          bindString(11, batsman_name)
          bindString(12, bowler_name)
          bindString(13, event_type)
          bindLong(14, synced)
          bindString(15, local_id)
          bindLong(16, actual_start_ms)
        }
    // Notifying after the statement runs makes both select queries re-run. It uses the same
    // identifier as the execute call above.
    notifyQueries(-547736742) { emit ->
      emit("stream_ball_timestamps")
    }
  }

  /**
   * Sets synced to 1 on every row of the match, whatever each row's current value. For example,
   * three rows with synced 0, 1, 0 all end up as 1. Rows of other matches are untouched.
   */
  public fun markSynced(match_id: Long) {
    driver.execute(-993599918, """UPDATE stream_ball_timestamps SET synced = 1 WHERE match_id = ?""",
        1) {
          bindLong(0, match_id)
        }
    notifyQueries(-993599918) { emit ->
      emit("stream_ball_timestamps")
    }
  }

  /**
   * Removes every row for the match. A match with no rows deletes nothing and raises no error.
   */
  public fun deleteForMatch(match_id: Long) {
    driver.execute(-1992769422, """DELETE FROM stream_ball_timestamps WHERE match_id = ?""", 1) {
          bindLong(0, match_id)
        }
    notifyQueries(-1992769422) { emit ->
      emit("stream_ball_timestamps")
    }
  }

  /**
   * Stores match_id so that each execute binds it afresh. Listeners are keyed only on the table
   * name, so a write for any match notifies this query.
   */
  private inner class SelectAllQuery<out T : Any>(
    public val match_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("stream_ball_timestamps", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("stream_ball_timestamps", listener = listener)
    }

    /**
     * Runs the SELECT on every call. The single placeholder is the match filter, and mapper
     * receives the cursor positioned over the result rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1352004358,
        """
        |SELECT stream_ball_timestamps.match_id, stream_ball_timestamps.inning_id, stream_ball_timestamps.ball_number, stream_ball_timestamps.ball_id, stream_ball_timestamps.session_id, stream_ball_timestamps.stream_uptime_ms, stream_ball_timestamps.utc_ms, stream_ball_timestamps.runs, stream_ball_timestamps.extra_runs, stream_ball_timestamps.wicket, stream_ball_timestamps.boundary, stream_ball_timestamps.batsman_name, stream_ball_timestamps.bowler_name, stream_ball_timestamps.event_type, stream_ball_timestamps.synced, stream_ball_timestamps.local_id, stream_ball_timestamps.actual_start_ms FROM stream_ball_timestamps WHERE match_id = ? ORDER BY inning_id, utc_ms
        """.trimMargin(), mapper, 1) {
      bindLong(0, match_id)
    }

    override fun toString(): String = "StreamBallTimestamp.sq:selectAll"
  }

  /**
   * Differs from SelectAllQuery only in its SQL: an extra synced = 0 filter and no ordering. It
   * shares the same table-wide listener key.
   */
  private inner class SelectUnsyncedQuery<out T : Any>(
    public val match_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("stream_ball_timestamps", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("stream_ball_timestamps", listener = listener)
    }

    /**
     * Example: if match 7 has rows with synced 0, 1 and 0, executing this for match 7 yields the
     * two rows with synced 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(566984858,
        """
        |SELECT stream_ball_timestamps.match_id, stream_ball_timestamps.inning_id, stream_ball_timestamps.ball_number, stream_ball_timestamps.ball_id, stream_ball_timestamps.session_id, stream_ball_timestamps.stream_uptime_ms, stream_ball_timestamps.utc_ms, stream_ball_timestamps.runs, stream_ball_timestamps.extra_runs, stream_ball_timestamps.wicket, stream_ball_timestamps.boundary, stream_ball_timestamps.batsman_name, stream_ball_timestamps.bowler_name, stream_ball_timestamps.event_type, stream_ball_timestamps.synced, stream_ball_timestamps.local_id, stream_ball_timestamps.actual_start_ms FROM stream_ball_timestamps WHERE match_id = ? AND synced = 0
        """.trimMargin(), mapper, 1) {
      bindLong(0, match_id)
    }

    override fun toString(): String = "StreamBallTimestamp.sq:selectUnsynced"
  }
}
