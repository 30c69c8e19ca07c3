/*
 * Adapts a string callback so each Room error becomes an error log titled RoomError.
 */
package com.allalin.signage.ui.activity

import com.allalin.signage.serivces.SyncingService

internal class RoomErrorLogger(private val activity: ImagePreviewActivity) : (String) -> Unit {
    override fun invoke(error: String) {
        SyncingService.addErrorLog(activity.applicationContext, "RoomError", error)
    }
}
