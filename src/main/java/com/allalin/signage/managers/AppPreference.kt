/*
 * Keeps app settings in a SharedPreferences file and mirrors many of them in companion fields that
 * the whole process shares. Persisted getters read the stored value, copy it into the matching
 * companion field and return it, so the field is only current after its getter has run. Other
 * accessor pairs touch only companion fields, so those values start over at their defaults when
 * the process restarts. The key getters let callers reach the store directly with the same names.
 */
package com.allalin.signage.managers

import android.content.Context
import android.content.SharedPreferences
import com.allalin.signage.model.PlaylistResponse

class AppPreference(context: Context) {
    companion object {
        /**
         * Companion fields are shared by every AppPreference instance, so a value set through one
         * instance is seen through all of them.
         */
        var MAXIMUM_WORKING_SLIDER_TIME: Long = 0
        var TV_STATUS_LOOPER_DELAY: Long = 0
        var IMAGES_LOOPER_DELAY: Long = 0
        var CHECKING_LOOPER_DELAY: Long = 0
        var APP_RESET_TIME1: Int = 0
        var APP_RESET_HOUR1: Int = 0
        var SCREEN_CODE = ""
        var PLAYLIST_IDD = ""
        var SCREEN_CONTENT_TYPE = ""
        var SCREEN_POSITION_TYPE: String = ""
        var LOGCAT_REQUEST = false
        var PLAYLIST_URL = ""
        var playlistResponse: PlaylistResponse? = null
        var PLAYLIST_TIMESTAMP: Long = 0L
        var PLAYLIST_READY: Boolean = false
        var PLAYLIST_FAILED: Boolean = false
        var ACTIVITY_GO: Boolean = true
        var PLAYLIST_ANGEL: Int = 0
        const val PREF_NAME = "tvApp"
        var DEVICE_HASH: String = ""
        const val INTERVAL_PREF_NAME = "intervalPref"
        var NEW_DEVICE_HASH: String = ""


    }

    /**
     * Both fields are nullable but are set in init; methods that use !! depend on that.
     */
    var sharedPreference: SharedPreferences? = null
    var sharedIntervalPreference: SharedPreferences? = null

    private val PLAYLIST_ID = "PLAYLIST_ID"
    private val PLAYLIST_VERSION = "PLAYLIST_VERSION"
    private val PLAYLIST_TIMESTAMP_KEY = "PLAYLIST_TIMESTAMP"
    private val NATIVE_SCREEN_CONTENT_TYPE = "SCREEN_CONTENT_TYPE"
    /**
     * The storage key of the playlist URL; getPlaylistUrl mirrors the stored URL in the companion's
     * PLAYLIST_URL.
     */
    var PLAYLIST_URL = "PLAYLIST_URL"
    private val NEW_DEVICE_HASH_KEY = "NEW_DEVICE_HASH"

    private val CHECKING_LOOPER_DELAY_KEY = "CHECKING_LOOPER_DELAY_KEY"
    private val APP_RESET_TIME = "APP_RESET_TIME"
    var APP_RESET_HOUR = "APP_RESET_HOUR"
    var REPORT_SUBMIT = "REPORT_SUBMIT"

    /**
     * getSharedPreferences returns the same shared object for the same file name, so separate
     * instances read and write the same data.
     */
    init {
        if (this.sharedPreference == null) {
            sharedPreference = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }
        if (this.sharedIntervalPreference == null) {
            sharedIntervalPreference =
                context.getSharedPreferences(INTERVAL_PREF_NAME, Context.MODE_PRIVATE)
        }
    }


    /**
     * These expose the private key names for code outside this class.
     */
    fun getPLAYLIST_VERSION() = PLAYLIST_VERSION
    fun getPLAYLIST_TIMESTAMP_KEY() = PLAYLIST_TIMESTAMP_KEY
    fun getNATIVE_SCREEN_CONTENT_TYPE() = NATIVE_SCREEN_CONTENT_TYPE
    fun getCHECKING_LOOPER_DELAY_KEY() = CHECKING_LOOPER_DELAY_KEY
    fun getAPP_RESET_TIME() = APP_RESET_TIME
    fun getPLAYLIST_ID() = PLAYLIST_ID

    fun saveCheckingLooperDelay(value: Long) {
        CHECKING_LOOPER_DELAY = value
        this.sharedPreference?.edit()?.putLong(CHECKING_LOOPER_DELAY_KEY, value)?.apply()
    }

    /**
     * Gives 60 when the key was never saved.
     */
    fun getCheckingLooperDelay(): Long {
        CHECKING_LOOPER_DELAY =
            this.sharedPreference?.getLong(CHECKING_LOOPER_DELAY_KEY, 60) ?: 60
        return CHECKING_LOOPER_DELAY
    }

    fun saveResetApptime(value: Int) {
        APP_RESET_TIME1 = value
        this.sharedPreference?.edit()?.putInt(APP_RESET_TIME, value)?.apply()
    }

    /**
     * Gives 5 when the key was never saved.
     */
    fun getResetApptime(): Int {
        APP_RESET_TIME1 = this.sharedPreference?.getInt(APP_RESET_TIME, 5) ?: 5
        return APP_RESET_TIME1
    }

    fun saveResetAppHour(value: Int) {
        APP_RESET_HOUR1 = value
        this.sharedPreference?.edit()?.putInt(APP_RESET_HOUR, value)?.apply()
    }

    /**
     * Gives 0 when the key was never saved.
     */
    fun getResetAppHour(): Int {
        APP_RESET_HOUR1 = this.sharedPreference?.getInt(APP_RESET_HOUR, 0) ?: 0
        return APP_RESET_HOUR1
    }

    fun setPlayListTimeStamp(value: Long) {
        PLAYLIST_TIMESTAMP = value
        this.sharedPreference?.edit()?.putLong(PLAYLIST_TIMESTAMP_KEY, value)?.apply()
    }

    /**
     * Gives 300 when the key was never saved.
     */
    fun getPlayListTimeStamp(): Long {
        PLAYLIST_TIMESTAMP =
            this.sharedPreference?.getLong(PLAYLIST_TIMESTAMP_KEY, 300L)
                ?: 300L
        return PLAYLIST_TIMESTAMP
    }

    fun savePlaylistUrl(value: String) {
        this.sharedPreference?.edit()?.putString(PLAYLIST_URL, value)?.apply()
    }

    /**
     * Gives "NA" when no URL was saved.
     */
    fun getPlaylistUrl(): String {
        AppPreference.PLAYLIST_URL = this.sharedPreference?.getString(PLAYLIST_URL, "NA") ?: "NA"
        return AppPreference.PLAYLIST_URL
    }

    fun savePlaylistID(value: String) {
        this.sharedPreference?.edit()?.putString(PLAYLIST_ID, value)?.apply()
    }

    fun getPlaylistID(): String {
        // A missing entry and a stored null both become "NA".
        PLAYLIST_IDD = this.sharedPreference?.getString(PLAYLIST_ID, null) ?: "NA"
        return PLAYLIST_IDD
    }


    /**
     * Stored under PLAYLIST_VERSION; nothing in this class reads it back.
     */
    fun savePlaylistVersion(value: Int) {
        this.sharedPreference?.edit()?.putInt(PLAYLIST_VERSION, value)?.apply()
    }


    /**
     * The rotation lives only in memory and returns to 0 on a new process.
     */
    fun getPlaylistRotationAngel(): Int {
        return PLAYLIST_ANGEL
    }

    fun setPlaylistRotationAngel(rotation: Int) {
        PLAYLIST_ANGEL = rotation
    }


    /**
     * This hash is kept in memory only, unlike getHash and setHash, which persist.
     */
    fun geDeviceHash(): String {
        return DEVICE_HASH
    }

    fun seDeviceHash(hash: String) {
        DEVICE_HASH = hash
    }

    /**
     * Mirrors the stored hash in NEW_DEVICE_HASH; a missing entry returns "" rather than "NA".
     */
    fun getHash(): String {
        NEW_DEVICE_HASH = this.sharedPreference?.getString(NEW_DEVICE_HASH_KEY, "") ?: "NA"
        return NEW_DEVICE_HASH
    }

    fun setHash(hash: String) {
        this.sharedPreference?.edit()?.putString(NEW_DEVICE_HASH_KEY, hash)?.apply()
    }

    /**
     * Returns false until setEnableVideoTranscoding has stored true.
     */
    fun getEnableVideoTranscoding(): Boolean {
        return sharedPreference!!.getBoolean("ENABLE_VIDEO_TRANSCODING", false)
    }

    fun setEnableVideoTranscoding(enable: Boolean) {
        sharedPreference?.let {
            val editor = it.edit()
            editor.putBoolean("ENABLE_VIDEO_TRANSCODING", enable).apply()
            editor.apply()
        }
    }

    /**
     * The ready, failed and activity-guard flags live only in memory; the activity guard starts as
     * true, the other two as false.
     */
    fun getNewPlaylistReady(): Boolean {
        return PLAYLIST_READY
    }

    fun setNewPlaylistReady(playListready: Boolean) {
        PLAYLIST_READY = playListready
    }

    fun getPlayListFailed(): Boolean {
        return PLAYLIST_FAILED
    }

    fun setPlayListFailed(failed: Boolean) {
        PLAYLIST_FAILED = failed
    }

    fun setGuardToActivity(activityGo: Boolean) {
        ACTIVITY_GO = activityGo
    }

    fun getGuardToActivity(): Boolean {
        return ACTIVITY_GO
    }

    /**
     * Null until SetPlaylistResponse has been called in this process.
     */
    fun getPlaylistResponse(): PlaylistResponse? {
        return playlistResponse
    }

    fun SetPlaylistResponse(playList: PlaylistResponse) {
        playlistResponse = playList
    }


    /**
     * Save String value
     */
    fun saveScreenContentType(value: String) {
        SCREEN_CONTENT_TYPE = value
        this.sharedPreference?.edit()?.putString(NATIVE_SCREEN_CONTENT_TYPE, value)?.apply()
    }


    /**
     * The value comes before the key; swapping them stores the data under the wrong name.
     */
    fun saveKeyValue(value: String, key: String) {
        sharedPreference?.edit()?.putString(key, value)?.apply()
    }






    fun setPlaylistBound(flag: Boolean) {
        sharedPreference?.edit()?.putBoolean("PLAYLIST_BOUND", flag)?.apply()
    }


    /**
     * Gives false when the flag was never set.
     */
    fun isPlaylistBound(): Boolean {
        return sharedPreference?.getBoolean("PLAYLIST_BOUND", false) ?: false
    }

    fun setLastDownloadCompleted(completed: Boolean) {
        sharedPreference!!.edit().run {
            putBoolean("lastDownloadCompleted", completed)
            apply()
        }
    }

    /**
     * Gives true when the flag was never set, so a fresh install counts as completed.
     */
    fun getLastDownloadCompleted(): Boolean {
        return this.sharedPreference!!.getBoolean(
            "lastDownloadCompleted",
            true
        )
    }
    fun saveReportSubmitTime(value: Int) {
        sharedPreference?.edit()?.apply {
            putInt(REPORT_SUBMIT, value)
            apply()
        }
    }
    /**
     * Gives 30 when no value was saved.
     */
    fun getReportSubmitTime(): Int {
        return sharedPreference?.getInt(REPORT_SUBMIT, 30) ?: 30
    }

}
