/*
 * Logs the outcome of an asynchronous OkHttp playback-report request to standard output.
 */
package com.allalin.signage.ui.activity

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class PlaybackReportCallback : Callback {
    override fun onFailure(call: Call, e: IOException) {
        e.printStackTrace()
        println("Failed to submit playback report: ${e.message}")
    }

    override fun onResponse(call: Call, response: Response) {
        // isSuccessful means a 2xx code; string() reads the whole body once.
        if (response.isSuccessful) {
            println("Playback report submitted successfully: ${response.body?.string()}")
        } else {
            println("Failed to submit playback report. Response code: ${response.code}")
            println("Response message: ${response.body?.string()}")
        }
    }
}
