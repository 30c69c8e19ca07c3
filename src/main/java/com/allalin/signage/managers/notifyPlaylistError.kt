/*
 * Reports a playlist failure. It sends a local broadcast marked unsuccessful with the message,
 * clears the service's IS_RUNNING flag and stops the service.
 */
package com.allalin.signage.managers

import android.content.Intent
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

fun notifyPlaylistError(service: PlaylistService, message: String) {
    Log.d("JOBCANCELLED", "4$message")
    val intent = Intent("com.allalin.signage.PLAY_LIST_RECEIVER").apply {
        putExtra("EXTRA_IS_SUCCESS", false)
        putExtra("EXTRA_ERROR_MESSAGE", message)
    }
    LocalBroadcastManager.getInstance(service.applicationContext).sendBroadcast(intent)
    // The flag is cleared before stopSelf is called.
    PlaylistService.IS_RUNNING.set(false)
    service.stopSelf()
}
