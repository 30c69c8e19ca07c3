/*
 * Sends the intent through the app-local broadcast manager and returns true only when some
 * receiver matched it.
 */
package com.allalin.signage.managers

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

fun sendPlayListBroadcast(service: PlaylistService, intent: Intent): Boolean {
    return LocalBroadcastManager.getInstance(service.applicationContext).sendBroadcast(intent)
}
