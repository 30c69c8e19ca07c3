/*
 * Logs the event and shows a long toast, then sends a broadcast with the restart action.
 */
package com.allalin.signage.managers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

class RestartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("RestartReceiver", "onReceive App restart initiated!!!")
        Toast.makeText(context, "App is going Restart....", Toast.LENGTH_LONG).show()
        // An exception from sending is printed and swallowed, so onReceive still returns normally.
        try {
            val intentResetApp = Intent()
            intentResetApp.action = "com.allalin.ACTION_RESTART"
            context.sendBroadcast(intentResetApp)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
