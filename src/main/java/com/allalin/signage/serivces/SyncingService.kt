/*
 * Records error reports and builds a device fingerprint. Each start intent's title and message
 * fill a LogModel on a GlobalScope coroutine, which inserts it through the RoomManager singleton
 * and then stops the service. The companion helpers are static: two print error text to standard
 * output. getDeviceDetailsJson serialises Build and Settings identifiers to JSON and stores a
 * SHA-256 of the same values in AppPreference through generateHash.
 */
package com.allalin.signage.serivces

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.provider.Settings
import com.allalin.signage.database.RoomManager
import com.allalin.signage.managers.AppPreference
import com.allalin.signage.model.LogModel
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class SyncingService : Service() {

    /**
     * Bound to the HandlerThread from onCreate; onDestroy dereferences it with !!, which holds
     * because Android runs onCreate first.
     */
    private var mServiceHandler: Handler? = null

    override fun onCreate() {
        val thread = HandlerThread(TAG)
        thread.start()
        mServiceHandler = Handler(thread.looper)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // Each start request gets its own coroutine, so onStartCommand returns at once and the
        // insert runs off the main thread.
        GlobalScope.launch {
            val logModel = LogModel()
            // Missing extras become empty strings, not null.
            val title = intent.getStringExtra("title") ?: ""
            val message = intent.getStringExtra("message") ?: ""
            logModel.onError(applicationContext, title, message)
            RoomManager.getInstance().insertLogs(logModel)
            stopSelf()
        }
        // If the process is killed, the system does not recreate the service to redeliver this
        // intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The queue is cleared and the HandlerThread started in onCreate is quit.
        mServiceHandler!!.removeCallbacksAndMessages(null)
        mServiceHandler!!.looper.quitSafely()
    }

    companion object {
        private val TAG = "SyncingService"

        fun addExceptionLog(context: Context, exp: Exception, title: String? = "") {
            try {
                // Builds one block of text: the exception's toString, then its message (the word
                // null when absent), then one stack frame per line.
                val error = StringBuilder().apply {
                    append("Exception: $exp").appendLine()
                    append("Message:").appendLine()
                    append(exp.message).appendLine()
                    append("Stack Trace:").appendLine()
                    for (stackTraceElement in exp.stackTrace) {
                        append(stackTraceElement.toString()).appendLine()
                    }
                }
                println("Error: $error")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun addErrorLog(context: Context, title: String, message: String?) {
            try {
                println("ErrorLog $title $message")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun getDeviceDetailsJson(context: Context): String {
            // Get device details
            var deviceDetailsMap = hashMapOf<String, String>()
            val manufacturer = Build.MANUFACTURER
            val deviceName = Build.MODEL
            val androidID = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            val hardwareSerial = Build.SERIAL
            val brand = Build.BRAND
            val device = Build.DEVICE
            val display = Build.DISPLAY
            val id = Build.ID

            // The map feeds the hash, and the JSONObject carries the same eight keys and values
            // for the returned string.
            deviceDetailsMap["manufacturer"] = manufacturer
            deviceDetailsMap["device_name"] = deviceName
            deviceDetailsMap["android_id"] = androidID
            deviceDetailsMap["hardware_serial"] = hardwareSerial
            deviceDetailsMap["brand"] = brand
            deviceDetailsMap["device"] = device
            deviceDetailsMap["display"] = display
            deviceDetailsMap["id"] = id

            val deviceDetailsJson = JSONObject()
            deviceDetailsJson.put("manufacturer", manufacturer)
            deviceDetailsJson.put("device_name", deviceName)
            deviceDetailsJson.put("android_id", androidID)
            deviceDetailsJson.put("hardware_serial", hardwareSerial)
            deviceDetailsJson.put("brand", brand)
            deviceDetailsJson.put("device", device)
            deviceDetailsJson.put("display", display)
            deviceDetailsJson.put("id", id)

            val preference = AppPreference(context)
            // Every call also overwrites the stored device hash, so this is not a pure getter.
            preference.seDeviceHash(generateHash(deviceDetailsMap))

            return deviceDetailsJson.toString()
        }

        @Throws(NoSuchAlgorithmException::class)
        fun generateHash(deviceInfo: Map<String, String>): String {
            val combined = StringBuilder()
            // Values are joined with no separator in the HashMap's iteration order, and the keys
            // do not enter the hash.
            for (value in deviceInfo.values) {
                combined.append(value)
            }
            val md = MessageDigest.getInstance("SHA-256")
            val hashBytes = md.digest(combined.toString().toByteArray())
            // Each of the 32 digest bytes becomes two lowercase hex digits, for 64 characters in
            // all; bytes format as unsigned, so -1 gives ff and 10 gives 0a.
            return hashBytes.joinToString("") { "%02x".format(it) }
        }

    }
}
