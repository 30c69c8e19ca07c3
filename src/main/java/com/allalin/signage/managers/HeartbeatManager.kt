/*
 * Periodically reports this device's playback and TV status to a remote heartbeat endpoint. start
 * launches an IO coroutine that reads the interval once, then loops: it gathers the screen id,
 * current playlist and media, the CEC power state and, on rooted devices, the HDMI source, and
 * passes them to submitHeartBeatReport. Each report is posted from its own detached coroutine
 * through an asynchronous OkHttp call, so the loop never waits for the network. stop cancels only
 * the loop.
 */
package com.allalin.signage.managers

import android.content.Context
import android.util.Log
import com.allalin.signage.serivces.SyncingService
import com.allalin.signage.ui.activity.MainActivityStatic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object HeartbeatManager {
    /**
     * start cancels the previous job before replacing it, so calling start again restarts the loop
     * instead of adding a second one.
     */
    private var heartbeatJob: Job? = null
    private const val TAG = "HeartbeatManager"

    fun start(context: Context) {
        heartbeatJob?.cancel()
        heartbeatJob = CoroutineScope(Dispatchers.IO + Job()).launch {
            // The stored submit time is in seconds
            val heartbeatInterval = AppPreference(context).getReportSubmitTime() * 1000L
            // For example, a stored value of 30 gives 30000 ms. Zero or less ends the coroutine
            // without sending any report.
            if (heartbeatInterval <= 0) {
                Log.w(TAG, "Invalid heartbeat interval: $heartbeatInterval ms, skipping scheduling")
                return@launch
            }
            while (isActive) {
                // Requires a hash of at least 10 characters.
                val screenId = AppPreference(context).geDeviceHash().substring(0, 10)
                val playlistId = CurrentMediaInfo.playlistId
                val mediaId = CurrentMediaInfo.mediaId
                var tvState = RootDeviceManager.checkForCECFeature()
                // True only when the CEC check succeeded and its status value parses to the
                // power-on code. tvState.first is reported separately as tv_state.
                var tvOn = (tvState.first && tvState.second != null && tvState.second!!.toInt() == RootDeviceManager.POWER_STATUS_ON)

                var onHdmiSource = false
                // On unrooted devices the HDMI flag is always reported as false.
                if (MainActivityStatic.RootUtils.isDeviceRooted()) {
                    onHdmiSource = RootDeviceManager.checkForAnothersource().second
                }

                submitHeartBeatReport(screenId, playlistId, mediaId, tvState.first, tvOn, onHdmiSource,context)
                Log.d(TAG, "Sent heartbeat report, next in $heartbeatInterval ms")
                // The wait starts right after the request is enqueued, so slow responses do not
                // stretch the interval.
                delay(heartbeatInterval)
            }
        }
    }

    fun stop() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    private fun submitHeartBeatReport(screen_id: String, playlist_id:String, media_id: String,tv_state: Boolean, is_tv_on: Boolean,is_hdmi_in_use: Boolean, context: Context) {
        // This scope is not tied to heartbeatJob, so stop does not cancel a report that is already
        // in progress.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val client = OkHttpClient()
                val jsonObject = JSONObject().apply {
                    put("playlist_id", playlist_id)
                    put("media_id", media_id)
                    put("screen_id", screen_id)
                    put("tv_state", tv_state)
                    put("is_tv_on", is_tv_on)
                    put("is_hdmi_in_use", is_hdmi_in_use)
                }

                Log.d(TAG, "Heartbeat Report Info: $jsonObject")

                val requestBody = jsonObject.toString()
                    .toRequestBody("application/json".toMediaTypeOrNull())

                val request = Request.Builder()
                    .url("https://signage-api.example/api/v1/heartbeat/report/")
                    .post(requestBody)
                    .addHeader("Content-Type", "application/json")
                    .build()

                // enqueue returns at once and the callbacks run later on OkHttp threads. The
                // surrounding catch only covers building the request.
                client.newCall(request).enqueue(object : okhttp3.Callback {
                    override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                        Log.e(TAG, "Failed to submit heartbeat report: ${e.message}", e)
                        SyncingService.addExceptionLog(context, e)
                    }
                    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                        if (response.isSuccessful) {
                            Log.d(TAG, "Heartbeat report submitted successfully: ${response.body?.string()}")
                        } else {
                            Log.e(TAG, "Failed to submit heartbeat report. Code: ${response.code}, Message: ${response.body?.string()}")
                            // Uses response.message because the body was already consumed by
                            // string() on the line above.
                            SyncingService.addErrorLog(context, "Heartbeat Report Error", "Code: ${response.code}, Message: ${response.message}")
                        }
                    }
                })
            } catch (e: Exception) {
                Log.e(TAG, "Exceptionzz in submitHeartBeatReport: ${e.message}", e)
                SyncingService.addExceptionLog(context, e)
            }
        }
    }
}
