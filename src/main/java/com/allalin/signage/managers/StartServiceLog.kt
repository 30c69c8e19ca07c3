/*
 * Fills a LogModel with the context, title and message through generalDebug, then inserts it
 * through the RoomManager singleton.
 */
package com.allalin.signage.managers

import android.content.Context

import com.allalin.signage.database.RoomManager
import com.allalin.signage.model.LogModel

suspend fun startServiceLog(context: Context, title: String, message: String) {
    val log = LogModel()
    log.generalDebug(context,title,message)
    RoomManager.getInstance().insertLogs(
        log
    )
}
