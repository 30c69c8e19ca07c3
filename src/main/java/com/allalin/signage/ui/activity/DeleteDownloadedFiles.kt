/*
 * Clears the stored playlist rows first, then the regular files in the app's external downloads
 * folder; if that folder is unavailable the function returns with the table already cleared.
 */
package com.allalin.signage.ui.activity

import android.os.Environment

import com.allalin.signage.database.RoomManager

/**
 * Deletes all downloaded files and clears the playlist table.
 */
internal suspend fun MainActivityStatic.deleteDownloadedFiles() {
    val roomManager = RoomManager.getInstance()
    roomManager.deletePlaylistTable()
    val noMediaDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return
    if (noMediaDir.exists() && noMediaDir.isDirectory) {
        val files = noMediaDir.listFiles()
        files?.forEach { file ->
            if (file.isFile) file.delete()

        }

    }
}
