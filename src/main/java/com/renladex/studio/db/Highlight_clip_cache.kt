/*
 * Holds one cached highlight clip: its match, video id, start, end and duration in seconds, file
 * path and size.
 */
package com.renladex.studio.db

public data class Highlight_clip_cache(
  public val id: Long,
  public val match_id: Long,
  public val video_id: String,
  public val start_sec: Double,
  public val end_sec: Double,
  public val duration_sec: Double,
  public val file_path: String,
  public val file_size: Long,
  public val created_at: Long,
)
