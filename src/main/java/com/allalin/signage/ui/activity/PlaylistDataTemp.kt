/*
 * Holds one playlist media entry: its URL, thumbnail size, play position and duration.
 */
package com.allalin.signage.ui.activity

data class PlaylistDataTemp(
    val media_id: String,
    val media_type: String,
    val media_url: String,
    val title: String,
    val thumbnail_url: String,
    val thumbnail_width: Int,
    val thumbnail_height: Int,
    val order: Int,
    val duration: Int
)
