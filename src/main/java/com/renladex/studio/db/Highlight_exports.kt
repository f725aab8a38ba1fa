/*
 * Holds one exported highlight as immutable values with data class equality and copy; youtube_url
 * is the only field that may be null.
 */
package com.renladex.studio.db

data class Highlight_exports(
    val id: Long,
    val match_id: Long,
    val video_id: String,
    val match_name: String,
    val title: String,
    val local_ids: String,
    val clip_count: Long,
    val duration_sec: Long,
    val file_size: Long,
    val file_path: String,
    val destination: String,
    val youtube_url: String?,
    val created_at: Long
)
