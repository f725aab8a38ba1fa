/*
 * Holds one row of recent_highlight_matches, with fields in the column order used by the default
 * recent query.
 */
package com.renladex.studio.db

public data class Recent_highlight_matches(
  public val matchId: Long,
  public val match_name: String,
  public val series_name: String,
  public val video_id: String,
  public val video_source: String,
  public val clip_count: Long,
  public val has_saved_highlights: Long,
  public val last_accessed: Long,
)
