/*
 * Holds one recording session row, where a null ended_at means open.
 */
package com.renladex.studio.db

public data class Recording_sessions(
  public val id: Long,
  public val match_id: String,
  public val file_path: String,
  public val started_at: Long,
  public val ended_at: Long?,
)
