/*
 * Decides what the main screen does once playlist data is loaded: a non-empty list marks the new
 * playlist ready and, if the guard preference allows, opens the slideshow, while an empty list
 * shows a message instead.
 */
package com.allalin.signage.ui.activity

import android.content.Context
import android.content.Intent
import android.util.Log

import com.allalin.signage.R
import com.allalin.signage.managers.AppPreference
import com.allalin.signage.model.PlaylistData

/**
 * Shows the playlist if available, otherwise shows an empty message.
 */
internal fun MainActivityStatic.showPlaylist(imagesList: List<PlaylistData>, applicationContext: Context) {
    if (imagesList.isNotEmpty()) {
        Log.d("CHECKACTIVITYSTATUS", "MAIN 1 ${AppPreference(applicationContext).getGuardToActivity()}")
        AppPreference(applicationContext).setNewPlaylistReady(true)
        Log.d("CHECKACTIVITYSTATUS", "MAIN 2 ${AppPreference(applicationContext).getGuardToActivity()}")

        if (AppPreference(applicationContext).getGuardToActivity()) {
            runOnUiThread {
                Log.d("FINDPLACE", "2")
                // Clearing the guard before launching stops later calls from opening a second
                // slideshow until something sets the guard again.
                AppPreference(applicationContext).setGuardToActivity(false)
                // Request code 111 identifies this launch when the slideshow's result comes back.
                startActivityForResult(

                    Intent(this, SlideShowActivity::class.java)
                        .putExtra("time", System.currentTimeMillis())
                    , 111
                )
            }
        }
    } else {
        screenNotBoundTxt.text = newContext!!.getString(R.string.playlist_empty)
    }
}
