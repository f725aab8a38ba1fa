/*
 * Wraps a SqlDriver with typed reads and writes on the highlight_projects table. Reads return
 * Query objects whose SELECT runs only when the query is executed, mapping each cursor row by
 * column position either into a caller-supplied mapper or into Highlight_projects. Both reads sort
 * rows newest last_edited_at first. Each write runs a single statement and then notifies listeners
 * registered on highlight_projects, so live queries over that table can re-run. Transactions come
 * from TransacterImpl over the same driver.
 */
package com.renladex.studio.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class HighlightProjectQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indices 0 to 7 follow the SELECT's column order, and each !! asserts the column is
   * non-NULL, so a NULL in any column throws when that row is mapped.
   */
  public fun <T : Any> all(mapper: (
    id: Long,
    match_id: Long,
    match_name: String,
    source_type: String,
    source_path: String,
    series_name: String,
    created_at: Long,
    last_edited_at: Long,
  ) -> T): Query<T> = Query(-248286764, arrayOf("highlight_projects"), driver, "HighlightProject.sq",
      "all", "SELECT highlight_projects.id, highlight_projects.match_id, highlight_projects.match_name, highlight_projects.source_type, highlight_projects.source_path, highlight_projects.series_name, highlight_projects.created_at, highlight_projects.last_edited_at FROM highlight_projects ORDER BY last_edited_at DESC")
      { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun all(): Query<Highlight_projects> = all { id, match_id, match_name, source_type,
      source_path, series_name, created_at, last_edited_at ->
    Highlight_projects(
      id,
      match_id,
      match_name,
      source_type,
      source_path,
      series_name,
      created_at,
      last_edited_at
    )
  }

  /**
   * Uses its own Query subclass so that match_id is bound on each execution; the row mapping is
   * the same as in all.
   */
  public fun <T : Any> forMatch(match_id: Long, mapper: (
    id: Long,
    match_id: Long,
    match_name: String,
    source_type: String,
    source_path: String,
    series_name: String,
    created_at: Long,
    last_edited_at: Long,
  ) -> T): Query<T> = ForMatchQuery(match_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * The lambda parameter is named match_id_ so it does not shadow this function's match_id
   * argument.
   */
  public fun forMatch(match_id: Long): Query<Highlight_projects> = forMatch(match_id) { id,
      match_id_, match_name, source_type, source_path, series_name, created_at, last_edited_at ->
    Highlight_projects(
      id,
      match_id_,
      match_name,
      source_type,
      source_path,
      series_name,
      created_at,
      last_edited_at
    )
  }

  public fun upsert(
    match_id: Long,
    match_name: String,
    source_type: String,
    source_path: String,
    series_name: String,
    created_at: Long,
    last_edited_at: Long,
  ) {
    // INSERT OR REPLACE removes any row that conflicts on a unique or primary key before
    // inserting, so whether a call replaces or adds a row depends on the table's constraints; id
    // is not supplied here.
    driver.execute(-200716260, """
        |INSERT OR REPLACE INTO highlight_projects (
        |    match_id, match_name, source_type, source_path, series_name, created_at, last_edited_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          // Bind indices are zero-based and must follow the order of the ? placeholders.
          bindLong(0, match_id)
          bindString(1, match_name)
          bindString(2, source_type)
          bindString(3, source_path)
          bindString(4, series_name)
          bindLong(5, created_at)
          bindLong(6, last_edited_at)
        }
    // Runs after the write so re-run queries see the new row.
    notifyQueries(-200716260) { emit -> emit("highlight_projects") }
  }

  public fun touch(
    last_edited_at: Long,
    match_id: Long,
    source_type: String,
    source_path: String,
  ) {
    // Only last_edited_at changes, and only on rows matching all three keys; if none match,
    // nothing is updated but listeners are still notified.
    driver.execute(1932236466, """UPDATE highlight_projects SET last_edited_at = ? WHERE match_id = ? AND source_type = ? AND source_path = ?""", 4) {
          bindLong(0, last_edited_at)
          bindLong(1, match_id)
          bindString(2, source_type)
          bindString(3, source_path)
        }
    notifyQueries(1932236466) { emit -> emit("highlight_projects") }
  }

  public fun deleteById(id: Long) {
    // An id with no row deletes nothing and raises no error.
    driver.execute(-1003978614, """DELETE FROM highlight_projects WHERE id = ?""", 1) {
          bindLong(0, id)
        }
    notifyQueries(-1003978614) { emit -> emit("highlight_projects") }
  }

  private inner class ForMatchQuery<out T : Any>(
    public val match_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening on the whole table means any of the writes above marks this query for re-running,
     * whatever match they touched.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("highlight_projects", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("highlight_projects", listener = listener)
    }

    /**
     * Each execution binds the stored match_id into the single placeholder.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-925949399, """SELECT highlight_projects.id, highlight_projects.match_id, highlight_projects.match_name, highlight_projects.source_type, highlight_projects.source_path, highlight_projects.series_name, highlight_projects.created_at, highlight_projects.last_edited_at FROM highlight_projects WHERE match_id = ? ORDER BY last_edited_at DESC""", mapper, 1) {
      bindLong(0, match_id)
    }

    override fun toString(): String = "HighlightProject.sq:forMatch"
  }
}
