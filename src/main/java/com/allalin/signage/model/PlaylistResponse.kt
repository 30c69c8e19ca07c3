/*
 * Holds a playlist payload parsed by Gson; every field is nullable, and only playlistHash reads a
 * different JSON key, playlist_hash.
 */
package com.allalin.signage.model

import com.google.gson.annotations.SerializedName

data class PlaylistResponse(
    val slides: List<PlaylistData>?,
    val rotation_angle: String?,
    val playlistId: String?,
    @SerializedName("playlist_hash")
    val playlistHash: String?,
    val orientation: Int?,
    val name: String?,
    val playlistVersion: Int?,
    val contentType: String?,
    val timestamp_micros: Long?
)
