/*
 * Wraps the SQL for recording sessions and their pause interruptions over a SqlDriver. Reads
 * return Query objects that run their SELECT only when executed and map cursor columns by position
 * through a caller mapper, with overloads that build Recording_sessions or Recording_interruptions
 * rows. Each write binds its arguments by position, then calls notifyQueries with the one table it
 * changed, so listeners of queries on that table are notified. Session writes and interruption
 * writes notify different tables, so neither refreshes the other's queries.
 */
package com.renladex.studio.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class RecordingSessionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Finds the newest open session: rows with a null ended_at, sorted by started_at descending and
   * cut to one. With no open session the result is empty. Columns 0 to 3 are asserted non-null,
   * while ended_at stays nullable.
   */
  public fun <T : Any> activeSession(mapper: (
    id: Long,
    match_id: String,
    file_path: String,
    started_at: Long,
    ended_at: Long?,
  ) -> T): Query<T> = Query(915519875, arrayOf("recording_sessions"), driver, "RecordingSession.sq",
      "activeSession",
      "SELECT recording_sessions.id, recording_sessions.match_id, recording_sessions.file_path, recording_sessions.started_at, recording_sessions.ended_at FROM recording_sessions WHERE ended_at IS NULL ORDER BY started_at DESC LIMIT 1") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)
    )
  }

  public fun activeSession(): Query<Recording_sessions> = activeSession { id, match_id, file_path,
      started_at, ended_at ->
    Recording_sessions(
      id,
      match_id,
      file_path,
      started_at,
      ended_at
    )
  }

  /**
   * Lists every session of one match, oldest start first. The mapper sees the same column order as
   * activeSession.
   */
  public fun <T : Any> forMatch(match_id: String, mapper: (
    id: Long,
    match_id: String,
    file_path: String,
    started_at: Long,
    ended_at: Long?,
  ) -> T): Query<T> = ForMatchQuery(match_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)
    )
  }

  /**
   * The lambda parameter is match_id_ because match_id already names the function argument.
   */
  public fun forMatch(match_id: String): Query<Recording_sessions> = forMatch(match_id) { id,
      match_id_, file_path, started_at, ended_at ->
    Recording_sessions(
      id,
      match_id_,
      file_path,
      started_at,
      ended_at
    )
  }

  public fun <T : Any> interruptionsFor(session_id: Long, mapper: (
    id: Long,
    session_id: Long,
    paused_at: Long,
    resumed_at: Long?,
  ) -> T): Query<T> = InterruptionsForQuery(session_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)
    )
  }

  public fun interruptionsFor(session_id: Long): Query<Recording_interruptions> =
      interruptionsFor(session_id) { id, session_id_, paused_at, resumed_at ->
    Recording_interruptions(
      id,
      session_id_,
      paused_at,
      resumed_at
    )
  }

  /**
   * ended_at is written as NULL, so the new row is open and activeSession can return it if its
   * start is the latest. The id is not bound here.
   */
  public fun insertSession(
    match_id: String,
    file_path: String,
    started_at: Long,
  ) {
    driver.execute(1583445616,
        """
        |INSERT INTO recording_sessions(match_id, file_path, started_at, ended_at)
        |VALUES (?, ?, ?, NULL)
        """.trimMargin(), 3) {
          bindString(0, match_id)
          bindString(1, file_path)
          bindLong(2, started_at)
        }
    notifyQueries(1583445616) { emit ->
      emit("recording_sessions")
    }
  }

  /**
   * A null ended_at binds SQL NULL, which makes the row open again and visible to activeSession.
   */
  public fun markEnded(ended_at: Long?, id: Long) {
    driver.execute(-947429824, """UPDATE recording_sessions SET ended_at = ? WHERE id = ?""", 2) {
          bindLong(0, ended_at)
          bindLong(1, id)
        }
    notifyQueries(-947429824) { emit ->
      emit("recording_sessions")
    }
  }

  /**
   * Sets the file of a session row. An unknown id updates nothing.
   */
  public fun updateFilePath(file_path: String, id: Long) {
    driver.execute(308238877, """UPDATE recording_sessions SET file_path = ? WHERE id = ?""", 2) {
          bindString(0, file_path)
          bindLong(1, id)
        }
    notifyQueries(308238877) { emit ->
      emit("recording_sessions")
    }
  }

  /**
   * Only recording_interruptions is notified, so session queries are not re-run after this insert.
   */
  public fun addInterruption(session_id: Long, paused_at: Long) {
    driver.execute(131175961,
        """INSERT INTO recording_interruptions(session_id, paused_at) VALUES (?, ?)""", 2) {
          bindLong(0, session_id)
          bindLong(1, paused_at)
        }
    notifyQueries(131175961) { emit ->
      emit("recording_interruptions")
    }
  }

  /**
   * id is the interruption row id, not the session id. A null resumed_at binds SQL NULL.
   */
  public fun resumeInterruption(resumed_at: Long?, id: Long) {
    driver.execute(-22509921, """UPDATE recording_interruptions SET resumed_at = ? WHERE id = ?""",
        2) {
          bindLong(0, resumed_at)
          bindLong(1, id)
        }
    notifyQueries(-22509921) { emit ->
      emit("recording_interruptions")
    }
  }

  /**
   * Keeps match_id so each execute binds it again. Listeners are attached to the
   * recording_sessions table, so every session insert or update notifies this query, whatever
   * match it changed.
   */
  private inner class ForMatchQuery<out T : Any>(
    public val match_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("recording_sessions", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("recording_sessions", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-247690807,
        """SELECT recording_sessions.id, recording_sessions.match_id, recording_sessions.file_path, recording_sessions.started_at, recording_sessions.ended_at FROM recording_sessions WHERE match_id = ? ORDER BY started_at""",
        mapper, 1) {
      bindString(0, match_id)
    }

    override fun toString(): String = "RecordingSession.sq:forMatch"
  }

  /**
   * Same pattern as ForMatchQuery, keyed on session_id and listening on recording_interruptions.
   */
  private inner class InterruptionsForQuery<out T : Any>(
    public val session_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("recording_interruptions", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("recording_interruptions", listener = listener)
    }

    /**
     * Results are sorted by paused_at, so interruptions come back in the order the pauses began.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(431035880,
        """SELECT recording_interruptions.id, recording_interruptions.session_id, recording_interruptions.paused_at, recording_interruptions.resumed_at FROM recording_interruptions WHERE session_id = ? ORDER BY paused_at""",
        mapper, 1) {
      bindLong(0, session_id)
    }

    override fun toString(): String = "RecordingSession.sq:interruptionsFor"
  }
}
