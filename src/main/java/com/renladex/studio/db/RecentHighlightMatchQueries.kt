/*
 * Reads and writes the recent_highlight_matches table through a SqlDriver. The recent query
 * returns at most 20 rows, ordered by last_accessed with the highest first. Rows come back either
 * through a caller-supplied mapper or as Recent_highlight_matches objects. After each change,
 * upsert and deleteRow notify listeners registered on that table name, which includes queries
 * built by recent.
 */
package com.renladex.studio.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class RecentHighlightMatchQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun <T : Any> recent(mapper: (
    matchId: Long,
    match_name: String,
    series_name: String,
    video_id: String,
    video_source: String,
    clip_count: Long,
    has_saved_highlights: Long,
    last_accessed: Long,
  ) -> T): Query<T> = Query(792181871, arrayOf("recent_highlight_matches"), driver, "RecentHighlightMatch.sq",
      "recent",
      "SELECT recent_highlight_matches.matchId, recent_highlight_matches.match_name, recent_highlight_matches.series_name, recent_highlight_matches.video_id, recent_highlight_matches.video_source, recent_highlight_matches.clip_count, recent_highlight_matches.has_saved_highlights, recent_highlight_matches.last_accessed FROM recent_highlight_matches ORDER BY last_accessed DESC LIMIT 20") {
      // Each column is read by its position in the SELECT list and forced non-null with !!, so a
      // NULL in any selected column throws.
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * Passes the eight columns straight to the data class constructor in the same order.
   */
  public fun recent(): Query<Recent_highlight_matches> = recent { matchId, match_name, series_name,
      video_id, video_source, clip_count, has_saved_highlights, last_accessed ->
    Recent_highlight_matches(
      matchId,
      match_name,
      series_name,
      video_id,
      video_source,
      clip_count,
      has_saved_highlights,
      last_accessed
    )
  }

  public fun upsert(
    matchId: Long?,
    match_name: String,
    series_name: String,
    video_id: String,
    video_source: String,
    clip_count: Long,
    has_saved_highlights: Long,
    last_accessed: Long,
  ) {
    // With positional VALUES, the eight bound arguments must follow the table's column order;
    // under SQLite's OR REPLACE, a row that clashes on a unique key is replaced.
    driver.execute(888704835, """
        |INSERT OR REPLACE INTO recent_highlight_matches
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindLong(0, matchId)
          bindString(1, match_name)
          bindString(2, series_name)
          bindString(3, video_id)
          bindString(4, video_source)
          bindLong(5, clip_count)
          bindLong(6, has_saved_highlights)
          bindLong(7, last_accessed)
        }
    notifyQueries(888704835) { emit ->
      emit("recent_highlight_matches")
    }
  }

  public fun deleteRow(matchId: Long) {
    // Deleting a matchId that is absent changes no rows, but listeners are still notified below.
    driver.execute(-2017838693, """DELETE FROM recent_highlight_matches WHERE matchId = ?""", 1) {
          bindLong(0, matchId)
        }
    notifyQueries(-2017838693) { emit ->
      emit("recent_highlight_matches")
    }
  }
}
