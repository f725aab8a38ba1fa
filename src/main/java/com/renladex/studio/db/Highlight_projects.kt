/*
 * Holds one highlight project as immutable values, and every one of its fields is non-null.
 */
package com.renladex.studio.db

data class Highlight_projects(
    val id: Long,
    val match_id: Long,
    val match_name: String,
    val source_type: String,
    val source_path: String,
    val series_name: String,
    val created_at: Long,
    val last_edited_at: Long
)
