/*
 * Meant to run in a coroutine: view changes go to the UI thread without waiting, while the
 * database and file deletion run on the caller's dispatcher. The save step runs on the main
 * dispatcher only after flags mark the download incomplete and the new playlist not ready.
 */
package com.allalin.signage.ui.activity

import android.content.Context
import android.os.Environment
import android.util.Log
import android.view.View

import com.allalin.signage.database.RoomManager
import com.allalin.signage.managers.AppPreference
import com.allalin.signage.model.PlaylistResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hides the playlist view, clears old downloads when deletion is enabled,
 * then saves the new playlist and starts the update service.
 */
internal suspend fun MainActivityStatic.clearOldDownloads(context: Context, playlistResponse: PlaylistResponse) {
    // Off the UI thread this is queued, not awaited, so deletion may begin before the view is
    // hidden.
    runOnUiThread {
        recyclerview.adapter = null
        recyclerview.layoutManager = null
        recyclerview.visibility = View.GONE
    }
    if (enableForDeleteFile) {
        val roomManager = RoomManager.getInstance()
        roomManager.deletePlaylistTable()
        val noMediaDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        if (noMediaDir != null && noMediaDir.exists() && noMediaDir.isDirectory) {
            val files = noMediaDir.listFiles()
            files?.forEach { file ->
                Log.d("FILESS", file.toString())
                // Subdirectories stay in place; only plain files are removed.
                if (file.isFile) file.delete()
            }
        }
    }

    AppPreference(context).setLastDownloadCompleted(false)
    isDownloadPending = true
    Log.d(TAG, "NEW PLAYLIST NOT READY...")
    AppPreference(context).setNewPlaylistReady(false)

    withContext(Dispatchers.Main) {
        savePlaylistAndStartService(context, playlistResponse)
    }
}
