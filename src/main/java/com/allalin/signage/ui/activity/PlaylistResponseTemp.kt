/*
 * Holds a playlist's identity, hash, rotation and timestamp; media_files is nullable, so callers
 * must handle a missing list.
 */
package com.allalin.signage.ui.activity

data class PlaylistResponseTemp(
    val playlist_id: String,
    val playlist_hash: String,
    val rotation_angle: String,
    val timestamp_micros: Long,
    val title: String,
    val description: String,
    val media_files: List<PlaylistDataTemp>?
)
