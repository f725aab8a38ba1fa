/*
 * Builds the SQLDelight database object for RenlaDexDb and defines its schema. The two extensions
 * on KClass<RenlaDexDb> hand callers the Schema object and a RenlaDexDbImpl bound to a given
 * driver. RenlaDexDbImpl passes that one driver to TransacterImpl and to each of its seven query
 * objects, so every query group and any transaction opened on it run over the same connection
 * source. Schema.create issues eight CREATE TABLE statements and then four CREATE INDEX
 * statements, all guarded by IF NOT EXISTS. Callers normally run create on a fresh driver before
 * using the query objects.
 */
package com.renladex.studio.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.renladex.studio.db.RenlaDexDb
import com.renladex.studio.db.HighlightClipCacheQueries
import com.renladex.studio.db.HighlightExportQueries
import com.renladex.studio.db.HighlightProjectQueries
import com.renladex.studio.db.MatchInningsNoteQueries
import com.renladex.studio.db.RecentHighlightMatchQueries
import com.renladex.studio.db.RecordingSessionQueries
import com.renladex.studio.db.StreamBallTimestampQueries

import kotlin.reflect.KClass

/**
 * Returns the single Schema object, so the version it reports is always 1.
 */
internal val KClass<RenlaDexDb>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = RenlaDexDbImpl.Schema

/**
 * Each call builds a new RenlaDexDbImpl and new query objects over the given driver.
 */
internal fun KClass<RenlaDexDb>.newInstance(driver: SqlDriver): RenlaDexDb = RenlaDexDbImpl(driver)

/**
 * The query properties are initialized once at construction and reused for the lifetime of this
 * instance.
 */
internal class RenlaDexDbImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), RenlaDexDb {
  public override val highlightClipCacheQueries: HighlightClipCacheQueries =
      HighlightClipCacheQueries(driver)

  public override val highlightExportQueries: HighlightExportQueries = HighlightExportQueries(driver)

  public override val highlightProjectQueries: HighlightProjectQueries =
      HighlightProjectQueries(driver)

  public override val matchInningsNoteQueries: MatchInningsNoteQueries =
      MatchInningsNoteQueries(driver)

  public override val recentHighlightMatchQueries: RecentHighlightMatchQueries =
      RecentHighlightMatchQueries(driver)

  public override val recordingSessionQueries: RecordingSessionQueries =
      RecordingSessionQueries(driver)

  public override val streamBallTimestampQueries: StreamBallTimestampQueries =
      StreamBallTimestampQueries(driver)

  // Being an object, one Schema instance is shared by every database built through these
  // extensions.
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    public override val version: Long
      get() = 1

    // Each statement passes a null identifier, so nothing is cached, and 0 bound parameters.
    // Because of IF NOT EXISTS, running this on an existing database raises no error, but it also
    // leaves an existing table's columns as they are.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // The three-part key lets one ball id hold several cache rows. For example, ball 12 of match
      // 5 cut from video "" and from video "abc" gives two rows.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS highlight_clip_cache (
          |    id              INTEGER NOT NULL,            -- ball id (PK)
          |    match_id        INTEGER NOT NULL,
          |    video_id        TEXT NOT NULL DEFAULT '',
          |    start_sec       REAL NOT NULL DEFAULT 0,
          |    end_sec         REAL NOT NULL DEFAULT 0,
          |    duration_sec    REAL NOT NULL DEFAULT 0,
          |    file_path       TEXT NOT NULL,
          |    file_size       INTEGER NOT NULL DEFAULT 0,
          |    created_at      INTEGER NOT NULL,
          |    PRIMARY KEY (id, match_id, video_id)
          |)
          """.trimMargin(), 0)
      // trimMargin strips everything up to each '|', and the SQL comments left in the text are
      // ignored by the database.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS highlight_exports (
          |    id              INTEGER PRIMARY KEY AUTOINCREMENT,
          |    match_id        INTEGER NOT NULL,
          |    video_id        TEXT NOT NULL DEFAULT '',
          |    match_name      TEXT NOT NULL,
          |    title           TEXT NOT NULL DEFAULT '',
          |    local_ids       TEXT NOT NULL DEFAULT '',  -- csv of ball.local_id, order = clip order
          |    clip_count      INTEGER NOT NULL,
          |    duration_sec    INTEGER NOT NULL,
          |    file_size       INTEGER NOT NULL,
          |    file_path       TEXT NOT NULL,
          |    destination     TEXT NOT NULL,    -- "gallery", "youtube", "share"
          |    youtube_url     TEXT,
          |    created_at      INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // With ON CONFLICT REPLACE, inserting a second project with the same match_id, source_type
      // and source_path deletes the old row first. Because the key is AUTOINCREMENT, the
      // replacement gets a new id rather than an update in place.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS highlight_projects (
          |    id              INTEGER PRIMARY KEY AUTOINCREMENT,
          |    match_id        INTEGER NOT NULL,
          |    match_name      TEXT NOT NULL,
          |    source_type     TEXT NOT NULL,    -- "device" | "import" | "youtube" | "url"
          |    source_path     TEXT NOT NULL,
          |    series_name     TEXT NOT NULL DEFAULT '',
          |    created_at      INTEGER NOT NULL,
          |    last_edited_at  INTEGER NOT NULL,
          |    UNIQUE(match_id, source_type, source_path) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // id_match is not part of the key, so the same local_id may appear once per inning. Lookups
      // by match rely on idx_innings_notes_match, created below.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS match_innings_notes (
          |    id_match     INTEGER NOT NULL,
          |    id_inning    INTEGER NOT NULL,
          |    id_event     INTEGER NOT NULL DEFAULT 0,
          |    local_id     TEXT NOT NULL,
          |    ball_number  TEXT,
          |    id_type      INTEGER NOT NULL,
          |    score_at     INTEGER,
          |    wicket_at    INTEGER,
          |    note         TEXT NOT NULL,
          |    saved_runs   INTEGER,
          |    synced       INTEGER NOT NULL DEFAULT 0,
          |    created_at   INTEGER NOT NULL,
          |    updated_at   INTEGER NOT NULL,
          |    PRIMARY KEY (id_inning, local_id)
          |)
          """.trimMargin(), 0)
      // matchId is the sole key, so a match has at most one recent entry.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS recent_highlight_matches (
          |    matchId               INTEGER PRIMARY KEY,
          |    match_name            TEXT NOT NULL,
          |    series_name           TEXT NOT NULL DEFAULT '',
          |    video_id              TEXT NOT NULL DEFAULT '',
          |    video_source          TEXT NOT NULL DEFAULT 'local',  -- "youtube" | "local"
          |    clip_count            INTEGER NOT NULL DEFAULT 0,
          |    has_saved_highlights  INTEGER NOT NULL DEFAULT 0,
          |    last_accessed         INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // match_id is TEXT here, while the other tables store it as INTEGER.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS recording_sessions (
          |    id          INTEGER PRIMARY KEY AUTOINCREMENT,
          |    match_id    TEXT NOT NULL,
          |    file_path   TEXT NOT NULL,
          |    started_at  INTEGER NOT NULL,
          |    ended_at    INTEGER
          |)
          """.trimMargin(), 0)
      // This table comes after recording_sessions, the table its foreign key points at. The
      // cascade removes interruptions when their session row is deleted.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS recording_interruptions (
          |    id          INTEGER PRIMARY KEY AUTOINCREMENT,
          |    session_id  INTEGER NOT NULL,
          |    paused_at   INTEGER NOT NULL,
          |    resumed_at  INTEGER,
          |    FOREIGN KEY(session_id) REFERENCES recording_sessions(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // The key matches the columns of Stream_ball_timestamps. ball_number is TEXT, so a second
      // insert for the same match, inning and ball text conflicts.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS stream_ball_timestamps (
          |    match_id         INTEGER NOT NULL,
          |    inning_id        INTEGER NOT NULL,
          |    ball_number      TEXT NOT NULL,
          |    ball_id          INTEGER,
          |    session_id       INTEGER,
          |    stream_uptime_ms INTEGER NOT NULL,
          |    utc_ms           INTEGER NOT NULL,
          |    runs             INTEGER NOT NULL DEFAULT 0,
          |    extra_runs       INTEGER NOT NULL DEFAULT 0,
          |    wicket           INTEGER NOT NULL DEFAULT 0,
          |    boundary         INTEGER NOT NULL DEFAULT 0,
          |    batsman_name     TEXT NOT NULL DEFAULT '',
          |    bowler_name      TEXT NOT NULL DEFAULT '',
          |    event_type       TEXT NOT NULL DEFAULT '',
          |    synced           INTEGER NOT NULL DEFAULT 0,
          |    local_id         TEXT NOT NULL DEFAULT '',
          |    actual_start_ms  INTEGER NOT NULL DEFAULT 0,
          |    PRIMARY KEY (match_id, inning_id, ball_number)
          |)
          """.trimMargin(), 0)
      // Every index follows the table it covers, because CREATE INDEX fails if that table does not
      // yet exist.
      driver.execute(null,
          "CREATE INDEX IF NOT EXISTS idx_clip_cache_match\n    ON highlight_clip_cache(match_id, created_at)",
          0)
      // The descending order suits listing projects with the most recently edited first.
      driver.execute(null,
          "CREATE INDEX IF NOT EXISTS highlight_projects_last_edited_idx\nON highlight_projects(last_edited_at DESC)",
          0)
      driver.execute(null,
          "CREATE INDEX IF NOT EXISTS idx_innings_notes_match ON match_innings_notes(id_match)", 0)
      driver.execute(null,
          "CREATE INDEX IF NOT EXISTS idx_interruptions_session ON recording_interruptions(session_id)",
          0)
      return QueryResult.Unit
    }

    // This executes no statements and returns QueryResult.Unit for any version pair, ignoring the
    // callbacks.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
