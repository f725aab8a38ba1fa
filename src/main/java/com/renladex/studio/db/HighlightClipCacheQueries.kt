/*
 * Reads and writes rows of the highlight_clip_cache table through a SqlDriver, with three
 * observable reads (forMatch, get, countForMatch) and three writes (upsert, deleteRow,
 * deleteForMatch). Each read returns a Query built from a private inner class that binds its
 * parameters, runs a fixed SELECT and registers listeners under the table name. Every write runs
 * its statement and then calls notifyQueries with that same table name, so listeners registered by
 * any of the read queries are told to re-run. The mapper overloads read cursor columns by
 * position, so the SELECT column order and the mapper argument order must stay aligned.
 */
package com.renladex.studio.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class HighlightClipCacheQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads the nine columns by index in SELECT order; each !! throws if the driver returns null for
   * a column, so a null there fails at read time instead of reaching the mapper.
   */
  public fun <T : Any> forMatch(
    match_id: Long,
    video_id: String,
    mapper: (
      id: Long,
      match_id: Long,
      video_id: String,
      start_sec: Double,
      end_sec: Double,
      duration_sec: Double,
      file_path: String,
      file_size: Long,
      created_at: Long,
    ) -> T,
  ): Query<T> = ForMatchQuery(match_id, video_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getDouble(3)!!,
      cursor.getDouble(4)!!,
      cursor.getDouble(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!
    )
  }

  /**
   * Feeds the generic forMatch a lambda that builds Highlight_clip_cache; the lambda parameters
   * carry trailing underscores so they don't shadow the outer match_id and video_id.
   */
  public fun forMatch(match_id: Long, video_id: String): Query<Highlight_clip_cache> =
      forMatch(match_id, video_id) { id, match_id_, video_id_, start_sec, end_sec, duration_sec,
      file_path, file_size, created_at ->
    Highlight_clip_cache(
      id,
      match_id_,
      video_id_,
      start_sec,
      end_sec,
      duration_sec,
      file_path,
      file_size,
      created_at
    )
  }

  /**
   * Uses the same positional mapping as forMatch, but the SELECT also filters on id, so a row with
   * this id under a different match_id or video_id is not returned.
   */
  public fun <T : Any> get(
    id: Long,
    match_id: Long,
    video_id: String,
    mapper: (
      id: Long,
      match_id: Long,
      video_id: String,
      start_sec: Double,
      end_sec: Double,
      duration_sec: Double,
      file_path: String,
      file_size: Long,
      created_at: Long,
    ) -> T,
  ): Query<T> = GetQuery(id, match_id, video_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getDouble(3)!!,
      cursor.getDouble(4)!!,
      cursor.getDouble(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!
    )
  }

  public fun get(
    id: Long,
    match_id: Long,
    video_id: String,
  ): Query<Highlight_clip_cache> = get(id, match_id, video_id) { id_, match_id_, video_id_,
      start_sec, end_sec, duration_sec, file_path, file_size, created_at ->
    Highlight_clip_cache(
      id_,
      match_id_,
      video_id_,
      start_sec,
      end_sec,
      duration_sec,
      file_path,
      file_size,
      created_at
    )
  }

  /**
   * COUNT(*) always yields exactly one non-null row, so this !! cannot fail; when no rows match,
   * the result is 0.
   */
  public fun countForMatch(match_id: Long, video_id: String): Query<Long> =
      CountForMatchQuery(match_id, video_id) { cursor ->
    cursor.getLong(0)!!
  }

  public fun upsert(
    id: Long,
    match_id: Long,
    video_id: String,
    start_sec: Double,
    end_sec: Double,
    duration_sec: Double,
    file_path: String,
    file_size: Long,
    created_at: Long,
  ) {
    // With INSERT OR REPLACE, a new row that conflicts with a uniqueness constraint makes SQLite
    // delete the old row and insert this one instead of failing.
    driver.execute(-814617003, """
        |INSERT OR REPLACE INTO highlight_clip_cache (
        |    id, match_id, video_id, start_sec, end_sec, duration_sec,
        |    file_path, file_size, created_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          // Bind indices are zero-based and follow the column list; swapping two binds of the same
          // type, such as start_sec and end_sec, would still compile but store the wrong values.
          bindLong(0, id)
          bindLong(1, match_id)
          bindString(2, video_id)
          bindDouble(3, start_sec)
          bindDouble(4, end_sec)
          bindDouble(5, duration_sec)
          bindString(6, file_path)
          bindLong(7, file_size)
          bindLong(8, created_at)
        }
    // Runs after the write so any live forMatch, get or countForMatch Query executes again;
    // without it, observers would keep showing stale rows.
    notifyQueries(-814617003) { emit ->
      emit("highlight_clip_cache")
    }
  }

  /**
   * Both id and match_id must match; a wrong match_id deletes nothing and raises no error.
   */
  public fun deleteRow(id: Long, match_id: Long) {
    driver.execute(-640112311, """
        |DELETE FROM highlight_clip_cache
        |WHERE id = ? AND match_id = ?
        """.trimMargin(), 2) {
          bindLong(0, id)
          bindLong(1, match_id)
        }
    // Listeners are notified even when the DELETE removed no row.
    notifyQueries(-640112311) { emit ->
      emit("highlight_clip_cache")
    }
  }

  /**
   * Removes rows for every video_id under the match, unlike forMatch and countForMatch, which also
   * filter on video_id.
   */
  public fun deleteForMatch(match_id: Long) {
    driver.execute(-1978707859, """DELETE FROM highlight_clip_cache WHERE match_id = ?""", 1) {
          bindLong(0, match_id)
        }
    notifyQueries(-1978707859) { emit ->
      emit("highlight_clip_cache")
    }
  }

  /**
   * Keeps the bound parameters, so each re-execution after a notification reuses them; listeners
   * are keyed only by table name, so a write for any match triggers them.
   */
  private inner class ForMatchQuery<out T : Any>(
    public val match_id: Long,
    public val video_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("highlight_clip_cache", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("highlight_clip_cache", listener = listener)
    }

    /**
     * Returns the newest rows first by created_at; rows with equal created_at come back in no
     * guaranteed order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1820923426, """
    |SELECT highlight_clip_cache.id, highlight_clip_cache.match_id, highlight_clip_cache.video_id, highlight_clip_cache.start_sec, highlight_clip_cache.end_sec, highlight_clip_cache.duration_sec, highlight_clip_cache.file_path, highlight_clip_cache.file_size, highlight_clip_cache.created_at FROM highlight_clip_cache
    |WHERE match_id = ? AND video_id = ?
    |ORDER BY created_at DESC
    """.trimMargin(), mapper, 2) {
      bindLong(0, match_id)
      bindString(1, video_id)
    }

    override fun toString(): String = "HighlightClipCache.sq:forMatch"
  }

  /**
   * Registers under the same table key, so a single-row get also re-runs when unrelated rows
   * change.
   */
  private inner class GetQuery<out T : Any>(
    public val id: Long,
    public val match_id: Long,
    public val video_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("highlight_clip_cache", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("highlight_clip_cache", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(959265776, """
    |SELECT highlight_clip_cache.id, highlight_clip_cache.match_id, highlight_clip_cache.video_id, highlight_clip_cache.start_sec, highlight_clip_cache.end_sec, highlight_clip_cache.duration_sec, highlight_clip_cache.file_path, highlight_clip_cache.file_size, highlight_clip_cache.created_at FROM highlight_clip_cache
    |WHERE id = ? AND match_id = ? AND video_id = ?
    """.trimMargin(), mapper, 3) {
      bindLong(0, id)
      bindLong(1, match_id)
      bindString(2, video_id)
    }

    override fun toString(): String = "HighlightClipCache.sq:get"
  }

  private inner class CountForMatchQuery<out T : Any>(
    public val match_id: Long,
    public val video_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("highlight_clip_cache", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("highlight_clip_cache", listener = listener)
    }

    /**
     * The mapper reads only column 0, the count, so the query result holds one Long.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(490364101, """
    |SELECT COUNT(*) FROM highlight_clip_cache
    |WHERE match_id = ? AND video_id = ?
    """.trimMargin(), mapper, 2) {
      bindLong(0, match_id)
      bindString(1, video_id)
    }

    override fun toString(): String = "HighlightClipCache.sq:countForMatch"
  }
}
