/*
 * A Room entity for the "logs" table that Gson also serializes under the names in its annotations.
 * A caller creates an instance, then calls generalInfo, generalDebug or onError. Each of these
 * sets the type, title and details, then calls completeFilling. That method stamps the screen
 * code, time, battery, power-save and screen state, Android and app versions, device and Play
 * Services status onto the same object. It also adds filtered logcat output when a preference flag
 * asks for it. Most helpers turn failures into null or fallback values instead of throwing.
 */
package com.allalin.signage.model

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.allalin.signage.managers.AppPreference
import com.allalin.signage.managers.Constants
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.gson.annotations.SerializedName
import java.io.BufferedReader
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Room autogenerates localID when it is null. The type property is stored in column logType. Gson
 * writes timestamp and localID under their property names, because they have no SerializedName.
 */
@Entity(tableName = "logs")
data class LogModel(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    val localID: Int? = null,

    @SerializedName("Title")
    var title: String? = null,

    @SerializedName("Details")
    var details: String? = null,

    @SerializedName("Type")
    @ColumnInfo(name = "logType")
    var type: String? = null,

    @SerializedName("ScreenCode")
    var screenCode: String? = null,

    var timestamp: Long? = null,

    @SerializedName("LogTimeStamp")
    var date: String? = null,

    @SerializedName("BatteryLevel")
    var batteryLevel: String? = null,

    @SerializedName("IsSaveModeEnabled")
    var isSaveModeEnabled: Boolean? = null,

    @SerializedName("IsInternetEnabled")
    var isInternetEnabled: Boolean? = null,

    @SerializedName("AndroidVersion")
    var androidVersion: String? = null,

    @SerializedName("AppVersionName")
    var appVersionName: String? = null,

    @SerializedName("AppVersionCode")
    var appVersionCode: Int? = null,

    @SerializedName("DeviceManufacturer")
    var deviceManufacturer: String? = null,

    @SerializedName("DeviceName")
    var deviceName: String? = null,

    @SerializedName("IsGoogleServiceSupported")
    var isGoogleServiceSupported: Boolean? = null,

    @SerializedName("isScreenOn")
    var isScreenOn: Boolean? = null,

    @SerializedName("WiFiSignalStrength")
    var WiFiSignalStrength: Int? = null,

    @SerializedName("Bandwidth")
    var Bandwidth: Double? = null,

    @SerializedName("logcat")
    var logcat: String? = null

) {
    // Values written to the type property.
    companion object {
        const val INFO = "INFO"
        const val DEBUG = "DEBUG"
        const val ERROR = "ERROR"
        const val WARNING = "WARNING"
    }

    // A null details argument becomes "No Details", so info entries always carry text. This is a
    // suspend function and must be called from a coroutine.
    suspend fun generalInfo(context: Context, title: String, details: String? = null) {
        type = INFO
        this.title = title
        this.details = details ?: "No Details"
        completeFilling(context)
    }

    suspend fun generalDebug(context: Context, title: String, details: String? = null) {
        type = DEBUG
        this.title = title
        this.details = details ?: "No Details"
        completeFilling(context)
    }

    // Unlike the info and debug variants, a null details argument stays null here.
    suspend fun onError(context: Context, title: String, details: String?) {
        type = ERROR
        this.title = title
        this.details = details
        completeFilling(context)
    }

    // Overwrites every device field on each call, so calling it again on the same instance
    // refreshes them.
    private suspend fun completeFilling(context: Context) {
        screenCode = AppPreference.SCREEN_CODE
        timestamp = System.currentTimeMillis()
        // The 24-hour pattern uses Locale.US so the digits stay ASCII whatever the device locale
        // is. It formats in the device's default time zone. The !! holds because timestamp is
        // assigned on the line above.
        date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(timestamp!!))
        // Null if the battery lookup throws; the string "-1" if no battery intent or level is
        // available.
        batteryLevel = getBatteryLevel(context)?.toString()
        isSaveModeEnabled = isPowerSavingMode(context)
        androidVersion = getAndroidVersionM()
        appVersionName = Constants.getVersionName(context)
        appVersionCode = getAppVersionCodeM(context)
        deviceManufacturer = Build.MANUFACTURER
        deviceName = Build.MODEL
        isGoogleServiceSupported = isDeviceSupportGoogleServiceM(context)
        isScreenOn = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
        // logcat is attached only on request, since reading it is slow and large
        if (AppPreference.LOGCAT_REQUEST) {
            logcat = getLogcatData()
        }
    }

    // Null means unknown, because a failed service lookup returns null rather than false.
    private fun isPowerSavingMode(context: Context): Boolean? {
        return try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            powerManager.isPowerSaveMode
        } catch (e: Throwable) {
            null
        }
    }

    // "logcat -d" dumps the current log buffer and exits, so the read loop ends at end of stream.
    // If an exception occurs, whatever lines were collected before it is returned, possibly an
    // empty string.
    fun getLogcatData(): String {
        val command = "logcat -d"
        val data = StringBuilder()
        try {
            // The child process is not waited on; once its output is read it is destroyed.
            val process = Runtime.getRuntime().exec(command)
            val bufferedReader = BufferedReader(
                InputStreamReader(process.inputStream)
            )
            while (true) {
                // readLine returns null at end of stream, which ends the loop.
                val line = bufferedReader.readLine() ?: break
                // keep only stderr output and crash lines
                if (line.contains("System.err:") || line.contains("E AndroidRuntime:")) {
                    data.append(line).append("\n")
                }
            }
            bufferedReader.close()
            process.destroy()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // The filtered text is also printed to standard output before it is returned.
        println(data.toString())
        return data.toString()
    }

    // Passing a null receiver returns the sticky battery intent without registering anything. The
    // EXTRA_LEVEL value is returned as reported, without dividing by EXTRA_SCALE.
    private fun getBatteryLevel(context: Context): Int? {
        return try {
            val batteryStatus: Intent? = IntentFilter(Intent.ACTION_BATTERY_CHANGED).let { ifilter ->
                context.registerReceiver(null, ifilter)
            }

            batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        } catch (e: Throwable) {
            null
        }
    }

    private fun getAndroidVersionM(): String =
        Build.VERSION.RELEASE

    // Reads the integer versionCode from the app's own package info. Returns 0 if the package is
    // not found.
    private fun getAppVersionCodeM(context: Context): Int {
        var version = 0
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            version = pInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return version
    }

    // True only for ConnectionResult.SUCCESS. Any other result, such as an update being required,
    // counts as false.
    private fun isDeviceSupportGoogleServiceM(context: Context): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context)
        return resultCode == ConnectionResult.SUCCESS
    }
}
