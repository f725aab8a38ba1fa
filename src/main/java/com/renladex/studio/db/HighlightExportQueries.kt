/*
 * Reads, adds, deletes and updates rows of the highlight_exports table through an SqlDriver. Each
 * read returns a Query that maps cursor columns, in SELECT order, either through a caller's mapper
 * or into a Highlight_exports row, with the newest created_at first. Each write runs one statement
 * and then notifies listeners on "highlight_exports", so live Query objects from all and forMatch
 * run again after inserts, deletes and YouTube URL updates.
 */
package com.renladex.studio.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * TransacterImpl supplies notifyQueries and transaction support over the same driver that runs
 * these statements.
 */
public class HighlightExportQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0 to 12 follow the SELECT column list, so reordering either side breaks the
   * mapping. Every column except youtube_url is read with !!, so a NULL in any other column throws
   * when the row is mapped.
   */
  public fun <T : Any> all(mapper: (
    id: Long,
    match_id: Long,
    video_id: String,
    match_name: String,
    title: String,
    local_ids: String,
    clip_count: Long,
    duration_sec: Long,
    file_size: Long,
    file_path: String,
    destination: String,
    youtube_url: String?,
    created_at: Long,
  ) -> T): Query<T> = Query(809792485, arrayOf("highlight_exports"), driver, "HighlightExport.sq",
      "all", """
  |SELECT highlight_exports.id, highlight_exports.match_id, highlight_exports.video_id, highlight_exports.match_name, highlight_exports.title, highlight_exports.local_ids, highlight_exports.clip_count, highlight_exports.duration_sec, highlight_exports.file_size, highlight_exports.file_path, highlight_exports.destination, highlight_exports.youtube_url, highlight_exports.created_at FROM highlight_exports ORDER BY created_at DESC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getLong(12)!!
    )
  }

  /**
   * Passes each row's values, in column order, to the Highlight_exports constructor.
   */
  public fun all(): Query<Highlight_exports> = all { id, match_id, video_id, match_name, title,
      local_ids, clip_count, duration_sec, file_size, file_path, destination, youtube_url,
      created_at ->
    Highlight_exports(
      id,
      match_id,
      video_id,
      match_name,
      title,
      local_ids,
      clip_count,
      duration_sec,
      file_size,
      file_path,
      destination,
      youtube_url,
      created_at
    )
  }

  /**
   * Uses the same column mapping as all, but ForMatchQuery binds match_id when the query runs, so
   * only that match's rows come back.
   */
  public fun <T : Any> forMatch(match_id: Long, mapper: (
    id: Long,
    match_id: Long,
    video_id: String,
    match_name: String,
    title: String,
    local_ids: String,
    clip_count: Long,
    duration_sec: Long,
    file_size: Long,
    file_path: String,
    destination: String,
    youtube_url: String?,
    created_at: Long,
  ) -> T): Query<T> = ForMatchQuery(match_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getLong(12)!!
    )
  }

  /**
   * The lambda names the column match_id_ so it does not shadow the method's match_id parameter.
   * The row gets the value read from the column.
   */
  public fun forMatch(match_id: Long): Query<Highlight_exports> = forMatch(match_id) { id,
      match_id_, video_id, match_name, title, local_ids, clip_count, duration_sec, file_size,
      file_path, destination, youtube_url, created_at ->
    Highlight_exports(
      id,
      match_id_,
      video_id,
      match_name,
      title,
      local_ids,
      clip_count,
      duration_sec,
      file_size,
      file_path,
      destination,
      youtube_url,
      created_at
    )
  }

  /**
   * No id is passed because the INSERT column list leaves it out, so the table supplies it.
   */
  public fun insert(
    match_id: Long,
    video_id: String,
    match_name: String,
    title: String,
    local_ids: String,
    clip_count: Long,
    duration_sec: Long,
    file_size: Long,
    file_path: String,
    destination: String,
    youtube_url: String?,
    created_at: Long,
  ) {
    driver.execute(-72191499, """
        |INSERT INTO highlight_exports (
        |    match_id, video_id, match_name, title, local_ids, clip_count, duration_sec,
        |    file_size, file_path, destination, youtube_url, created_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 12) {
          // Bind positions start at zero and follow the placeholder order of the INSERT column
          // list, so match_id goes to 0 and created_at to 11.
          bindLong(0, match_id)
          bindString(1, video_id)
          bindString(2, match_name)
          bindString(3, title)
          bindString(4, local_ids)
          bindLong(5, clip_count)
          bindLong(6, duration_sec)
          bindLong(7, file_size)
          bindString(8, file_path)
          bindString(9, destination)
          // A null youtube_url is bound as SQL NULL. It is the only nullable value in this insert.
          bindString(10, youtube_url)
          bindLong(11, created_at)
        }
    // Notifying "highlight_exports" makes any listening all or forMatch query refresh.
    notifyQueries(-72191499) { emit -> emit("highlight_exports") }
  }

  public fun deleteById(id: Long) {
    // Deleting an id that does not exist changes no rows, yet the listeners are still notified
    // below.
    driver.execute(1212496217, "DELETE FROM highlight_exports WHERE id = ?", 1) {
          bindLong(0, id)
        }
    notifyQueries(1212496217) { emit -> emit("highlight_exports") }
  }

  public fun updateYoutubeUrl(youtube_url: String?, id: Long) {
    // Setting the URL also forces destination to 'youtube', even when youtube_url is null.
    driver.execute(337866033, """UPDATE highlight_exports SET youtube_url = ?, destination = 'youtube' WHERE id = ?""", 2) {
          bindString(0, youtube_url)
          bindLong(1, id)
        }
    notifyQueries(337866033) { emit -> emit("highlight_exports") }
  }

  /**
   * Holds match_id so that every run binds the same match, including runs after a change
   * notification.
   */
  private inner class ForMatchQuery<out T : Any>(
    public val match_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on the whole table, so a change to any match's export runs this query again, not
     * only changes for match_id.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("highlight_exports", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("highlight_exports", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-753810760,
        """
        |SELECT highlight_exports.id, highlight_exports.match_id, highlight_exports.video_id, highlight_exports.match_name, highlight_exports.title, highlight_exports.local_ids, highlight_exports.clip_count, highlight_exports.duration_sec, highlight_exports.file_size, highlight_exports.file_path, highlight_exports.destination, highlight_exports.youtube_url, highlight_exports.created_at FROM highlight_exports WHERE match_id = ? ORDER BY created_at DESC
        """.trimMargin(), mapper, 1) {
      // Fills the one placeholder in WHERE match_id = ?.
      bindLong(0, match_id)
    }

    override fun toString(): String = "HighlightExport.sq:forMatch"
  }
}
