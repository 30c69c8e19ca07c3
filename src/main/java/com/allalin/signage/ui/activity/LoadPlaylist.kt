package com.allalin.signage.ui.activity

import android.content.Context

import com.allalin.signage.database.RoomManager
import com.allalin.signage.model.PlaylistData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the stored playlist off the main thread, then hands it to showPlaylist on the main thread.
 */
internal suspend fun MainActivityStatic.loadPlaylist(applicationContext: Context) {
    val data = RoomManager.getInstance().getAllPlaylistData()
    // A missing result or missing data falls back to an empty list
    val imagesList = (data?.data as List<PlaylistData>? ?: emptyList())
    withContext(Dispatchers.Main) {
        showPlaylist(imagesList, applicationContext)
    }
}
