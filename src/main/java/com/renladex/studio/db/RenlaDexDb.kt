/*
 * Declares the database entry point: a Transacter with one query object per table group, plus a
 * companion that supplies the schema and builds instances from a SqlDriver. DriverFactory runs
 * Schema.create on its driver before returning it, and renlaDexDatabase then wraps that driver
 * through the companion invoke.
 */
package com.renladex.studio.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.renladex.studio.db.shared.newInstance
import com.renladex.studio.db.shared.schema

public interface RenlaDexDb : Transacter {
  public val highlightClipCacheQueries: HighlightClipCacheQueries

  public val highlightExportQueries: HighlightExportQueries

  public val highlightProjectQueries: HighlightProjectQueries

  public val matchInningsNoteQueries: MatchInningsNoteQueries

  public val recentHighlightMatchQueries: RecentHighlightMatchQueries

  public val recordingSessionQueries: RecordingSessionQueries

  public val streamBallTimestampQueries: StreamBallTimestampQueries

  public companion object {
    /**
     * Fetched from RenlaDexDb::class.schema each time it is read, not stored in a field.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = RenlaDexDb::class.schema

    /**
     * The operator invoke lets callers write RenlaDexDb(driver) as if it were a constructor.
     */
    public operator fun invoke(driver: SqlDriver): RenlaDexDb = RenlaDexDb::class.newInstance(driver)
  }
}
