/*
 * Holds one pause in a session, with an optional resume time.
 */
package com.renladex.studio.db

public data class Recording_interruptions(
  public val id: Long,
  public val session_id: Long,
  public val paused_at: Long,
  public val resumed_at: Long?,
)
