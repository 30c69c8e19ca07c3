/*
 * Stores the playlist response in preferences at once, then schedules the playlist service to
 * start two seconds later on the main looper.
 */
package com.allalin.signage.ui.activity

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.allalin.signage.managers.AppPreference
import com.allalin.signage.managers.PlaylistService
import com.allalin.signage.model.PlaylistResponse

/**
 * Saves the playlist and starts the playlist update service after a short delay.
 */
fun savePlaylistAndStartService(context: Context, playlistResponse: PlaylistResponse) {
      AppPreference(context).apply {
            SetPlaylistResponse(playlistResponse)
      }
      try {
            Log.d("CHECKINGFOR", "PlayService MainActivity")
            // The delay runs on the main looper from any calling thread; the catch covers only the
            // scheduling, not errors raised later when the service starts.
            Handler(Looper.getMainLooper()).postDelayed({
                  PlaylistService.startService(context, "initial Start", "Update List First Time")
            }, 2000L)
      } catch (e: Exception) {
            e.printStackTrace()
      }
}
