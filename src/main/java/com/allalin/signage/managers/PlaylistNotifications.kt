/*
 * Posts playlist-download status notifications on one low-importance channel, and also writes a
 * log entry when the download starts. Start and error notices have fixed, separate ids. A new
 * start notice therefore replaces the previous start notice and a new error replaces the previous
 * error, but neither overwrites the other.
 */
package com.allalin.signage.managers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.allalin.signage.R
import com.allalin.signage.serivces.SyncingService

private const val CHANNEL_ID = "playlist_service"
private const val START_NOTIFICATION_ID = 1001
private const val ERROR_NOTIFICATION_ID = 1002

/**
 * Tells that a playlist download started and records the start in the local log.
 */
suspend fun showStartNotification(context: Context, title: String, details: String) {
    postNotification(context, START_NOTIFICATION_ID, title, details)
    try {
        // If logging fails, the exception goes to SyncingService.addExceptionLog instead of the
        // caller, and the notification already posted stays.
        startServiceLog(context, title, details)
    } catch (e: Exception) {
        SyncingService.addExceptionLog(context, e)
    }
}

fun showErrorNotification(context: Context, message: String) {
    postNotification(context, ERROR_NOTIFICATION_ID, context.getString(R.string.error), message)
}

private fun postNotification(context: Context, id: Int, title: String, text: String) {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Channels exist only from API 26 (O). Creating a channel that already exists with the same id
    // is allowed, so this can run on every post.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
    }
    val notification = NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(title)
        .setContentText(text)
        .build()
    manager.notify(id, notification)
}
