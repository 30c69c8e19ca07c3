/*
 * Runs the start screen of a signage player that fetches a playlist description over HTTP, decides
 * whether its content changed, and hands off to the slideshow. On start it waits five seconds for
 * the D-pad UP key: if pressed, a settings dialog opens and the fetch loop starts when that dialog
 * closes; if not, the loop starts at once or, offline with a bound playlist, the slideshow opens.
 * The loop runs on a main-thread Handler and calls downloadAndParseJson each time; the response
 * either reopens SlideShowActivity for an unchanged playlist or starts replacing content on an IO
 * coroutine. Download progress and outcome come back as local broadcasts to downloadsReceiver,
 * which fills the progress list and, on success, marks the playlist bound and loads it. Settings
 * saved in AppPreference are shared by all these paths, and app restarts are scheduled through a
 * Handler and AlarmManager.
 */
package com.allalin.signage.ui.activity

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.allalin.signage.R
import com.allalin.signage.database.RoomManager
import com.allalin.signage.databinding.RenameDialogBinding
import com.allalin.signage.managers.AppPreference
import com.allalin.signage.managers.Constants
import com.allalin.signage.managers.LocaleManager
import com.allalin.signage.managers.PlaylistService
import com.allalin.signage.managers.RestartReceiver
import com.allalin.signage.managers.RootDeviceManager
import com.allalin.signage.model.PlaylistData
import com.allalin.signage.model.PlaylistResponse
import com.allalin.signage.serivces.SyncingService
import com.allalin.signage.ui.adapter.DownloadsAdapter
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Holds the timers, locks and flags that keep the fetch loop, the settings dialog and the restart
 * schedules from stepping on each other, so most fields below are read from more than one
 * callback.
 */
class MainActivityStatic : AppCompatActivity() {
    /**
     * Cleared at the start of every loop run and set from the extra that SlideShowActivity returns
     * in onActivityResult; other code reads it through its internal visibility.
     */
    internal var enableForDeleteFile = false
    /**
     * Set when UP opens the settings dialog, which keeps a second UP press from opening another;
     * the fetch failure paths set it back to false so the dialog can be opened again.
     */
    private var isKeyPressed = false
    /**
     * While true, downloadAndParseJson returns without fetching and the loop just waits for its
     * next run. The receiver clears it when a successful playlist broadcast arrives.
     */
    internal var isDownloadPending = false


    var TAG = "MainActivityStatic"
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var timeoutRunnable: Runnable
    /**
     * Set to false in onDestroy.
     */
    private var isRunning = true
    /**
     * Stays null until the first startSequentialDownload call creates it. The dismiss listener of
     * the settings dialog checks it for null to decide whether the loop has ever been started.
     */
    private var syncrunnable: Runnable? = null
    /**
     * Posts the fetch loop on the main thread, so each run and its rescheduling happen there.
     */
    private val synchandler = Handler(Looper.getMainLooper())
    /**
     * Guards creating, reposting and removing syncrunnable, which startSequentialDownload,
     * changeInterval and stop can all reach.
     */
    private val syncLock = Any()
    /**
     * Guards only the isDownloadPending check and the list hiding in downloadAndParseJson, not the
     * HTTP call that follows.
     */
    private val lock = Any()
    /**
     * Marks a loop run in progress. Because downloadAndParseJson only queues the request, the flag
     * is released as soon as the call is queued, not when the response arrives.
     */
    private val isSyncRunning = AtomicBoolean(false)
    /**
     * Holds the one-shot Runnable of startAppRestartScheduler so cancelAppRestartScheduler can
     * remove it before it fires.
     */
    private var appRestartRunnable: Runnable? = null
    private val restarthandler = Handler(Looper.getMainLooper())
    lateinit var recyclerview: RecyclerView
    lateinit var screenNotBoundTxt: TextView
    /**
     * Points at the settings dialog while it is showing, so onPause can dismiss it; the dismiss
     * listener sets it back to null.
     */
    private var inputDialog: AlertDialog? = null
    private lateinit var screenCodeRV: RecyclerView
    /**
     * Parent job of serviceScope; cancelling the scope in onDestroy also cancels any playlist
     * update still running on it.
     */
    private val serviceJob = Job()
    /**
     * Runs updatePlaylistContent off the main thread; it lives until onDestroy, not bound to the
     * lifecycle like lifecycleScope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)
    private var imageView: ImageView? = null
    /**
     * Context wrapped with the saved language. attachBaseContext fills it before onCreate runs,
     * and all user-facing strings are read from it so they follow the chosen language.
     */
    var newContext: Context? = null
    /**
     * Created by downloadsReceiver when a playlist list arrives; progress and status broadcasts
     * that come earlier only log.
     */
    var adapter: DownloadsAdapter? = null

    /**
     * Sets up the screen and decides the first step: restore stale downloads, start the
     * five-second UP-key window, and schedule restarts from saved settings. The views are found
     * before the timeout is posted because the timeout path and the fetch callbacks write to them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlist_not_bound)
        // attachBaseContext runs before onCreate, so newContext is normally already set and kept;
        // the branch builds it from the saved language only if it is still null.
        newContext = if (newContext == null) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            val language = prefs.getString("app_lang", "en") ?: "en"
            LocaleManager.setLocale(this, language)
        } else {
            newContext
        }
        Log.d("CHECKACTIVITYSTATUS", "1 " +AppPreference(applicationContext).getGuardToActivity()+"")

        // Database and root helpers are started before any fetch can write playlist rows; a
        // failure here is logged and start-up goes on.
        try {
            RoomManager.init(applicationContext){
                SyncingService.addErrorLog(applicationContext,"RoomError",it)
            }
            RootDeviceManager.init(applicationContext)
        }catch (e:Exception){
            SyncingService.addExceptionLog(applicationContext,e)
        }
        // The receiver is registered before any download can start, so early progress and status
        // broadcasts are not lost.
        try {
            val filter = IntentFilter().apply {
                addAction("com.allalin.signage.ACTION_DOWNLOAD_PROGRESS")
                addAction("com.allalin.signage.ACTION_DOWNLOAD_STATUS")
                addAction("com.allalin.signage.PLAY_LIST_RECEIVER")
            }
            // Local broadcasts reach downloadsReceiver on the main thread, which lets it touch
            // views directly.
            LocalBroadcastManager.getInstance(applicationContext)
                .registerReceiver(downloadsReceiver, filter)

            screenCodeRV = findViewById(R.id.screenCodeRV)
            screenNotBoundTxt = findViewById(R.id.screenNotBoundTxt)
            recyclerview = findViewById(R.id.recyclerview)
        }catch (e:Exception){
            SyncingService.addExceptionLog(applicationContext,e)
        }

        // When the previous download never finished, the leftover files and rows are cleared on
        // the IO dispatcher before new content arrives; a completed download skips this.
        lifecycleScope.launch {
            if (!AppPreference(applicationContext).getLastDownloadCompleted()) {
                withContext(Dispatchers.IO) {
                    restoreLastPlaylist()

                }
            }
        }


        // Fires five seconds after onCreate unless the UP key removed it first. With Wi-Fi it
        // starts the fetch loop; offline with a bound playlist it plays saved content; offline and
        // unbound it starts the loop anyway, which then shows the waiting-for-network message.
        timeoutRunnable = Runnable {
            if (!isKeyPressed) {
                isKeyPressed = false

                Toast.makeText(
                    this,
                    newContext!!.getString(R.string.no_key_pressed_within_5_seconds),
                    Toast.LENGTH_SHORT
                ).show()

                // Only a Wi-Fi transport counts here, so a device on any other network takes the
                // offline branch.
                val isNetworkConnected = isNetworkConnected(applicationContext)
                if (isNetworkConnected) {
                    startSequentialDownload()
                } else {
                    // Check if playlist is bound
                    if (AppPreference(applicationContext).isPlaylistBound()) {
                        runOnUiThread {
                            Toast.makeText(
                                applicationContext,
                                getString(R.string.no_internet_playing_recent_content),
                                Toast.LENGTH_LONG
                            ).show()
                            Log.d("FINDPLACE", "1")
                            // Opens the slideshow with request code 111; onActivityResult does not
                            // check the code, so any RESULT_OK return triggers a fresh fetch.
                            startActivityForResult(Intent(this, SlideShowActivity::class.java),111)
                        }
                    } else {
                        // With nothing saved to play, the loop is started anyway so its failure
                        // callback can report the missing network and retry on every run.
                        startSequentialDownload()
                    }
                }
            }

        }


        // Device details are gathered at start and again each time the settings dialog opens.
        SyncingService.getDeviceDetailsJson(applicationContext)


        // The five-second window in which D-pad UP opens the settings dialog instead of starting
        // playback.
        handler.postDelayed(
            timeoutRunnable,
            5000
        )
        // A non-zero reset hour is converted to milliseconds for a one-shot Handler timer; for
        // example 6 gives 6 × 60 × 60 × 1000 = 21,600,000 ms.
        if (AppPreference(applicationContext).getResetAppHour() != 0) {
            startAppRestartScheduler((AppPreference(applicationContext).getResetAppHour()) * 60 * 60 * 1000L)
        }

        // The daily restart alarm is set again on each start from the saved hour, always at minute
        // 0, because only the hour is stored.
        if(AppPreference(applicationContext).getResetApptime()!=0){
            scheduleRestartAt(AppPreference(applicationContext).getResetApptime(),0)
        }

        // Stores a default playlist URL when the saved value is the "NA" marker, so the first loop
        // run has something to fetch.
        if (AppPreference(applicationContext).getPlaylistUrl() == "NA") {
            AppPreference(applicationContext).savePlaylistUrl("https://dev.signage-host.example/p/qwerty1/items")
        }

    }

    /**
     * Clears the files and playlist rows that an interrupted download left behind.
     */
    private suspend fun restoreLastPlaylist() = deleteDownloadedFiles()

    /**
     * Used when the fetched playlist differs from the stored one; the work runs on serviceScope in
     * the IO dispatcher.
     */
    private suspend fun updatePlaylistContent(activity: MainActivityStatic, context: Context, playlistResponse: PlaylistResponse) =
        activity.clearOldDownloads(context, playlistResponse)

    /**
     * Called from the receiver once all content has downloaded, on lifecycleScope in the IO
     * dispatcher.
     */
    private suspend fun downloadComplete(ctx: Context, activity: MainActivityStatic) = activity.loadPlaylist(ctx)

    /**
     * Returns false when there is no active network or no capabilities for it, and true only if
     * the active network uses Wi-Fi.
     */
    fun isNetworkConnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }


    /**
     * UP only acts before the first dialog opens or after a failure reset isKeyPressed; RIGHT
     * opens system settings on every press. Both still fall through to super, so neither key is
     * consumed here.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Check if "D-pad UP" key is pressed
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && !isKeyPressed) {
            isKeyPressed = true // Mark that a key has been pressed
            handler.removeCallbacks(timeoutRunnable) // Remove the timeout callback
            showInputDialog()    // Show input dialog
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            val settingsButton = Intent(Settings.ACTION_SETTINGS)
            startActivity(settingsButton)
        }
        return super.onKeyDown(keyCode, event)
    }


    /**
     * Tears down in an order where the loop and scope stop before the receiver and database go
     * away, so no callback writes to a cleared RoomManager or an unregistered receiver's views.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy MainActivity")
        // Cancels updatePlaylistContent if it is still running.
        serviceScope.cancel()
        isRunning = false

        // Removes queued loop runs; syncrunnable itself stays set.
        stop()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadsReceiver)
        RoomManager.clear()
        handler.removeCallbacks(timeoutRunnable)
        cancelAppRestartScheduler()
        // Sets the guard flag so other components can see this activity ended; the dialog close
        // paths set the same flag.
        AppPreference(applicationContext).setGuardToActivity(true)
        Log.d("CHECKACTIVITYSTATUS", "ONDESTROY MAIN " + AppPreference(applicationContext).getGuardToActivity() + "")
        // Clears the service's shared running flag before stopping it, so code that checks the
        // flag does not treat the service as alive.
        PlaylistService.IS_RUNNING.set(false)
        stopService(Intent(this, PlaylistService::class.java))
    }


    /**
     * Fetches the playlist JSON once and decides what to do with it; it returns at once and all
     * work after the request happens in OkHttp's background callback. Callers are the loop
     * runnable and onActivityResult, so two fetches can overlap when a slideshow returns while a
     * loop run is queued.
     */
    fun downloadAndParseJson(context: Context, url: String) {
        Log.d("NEWINTERVAL", "Enter in downloadParseJson")
        // A pending download makes this run a no-op, so a new fetch cannot start replacing content
        // that is still downloading.
        synchronized(lock) {
            if (isDownloadPending) {
                Log.d(TAG, "DOWNLOAD_PENDING Waiting for next loop")
                return
            }
            // Clears and hides the progress list from the last download before a new result
            // arrives; the receiver shows it again with new items.
            runOnUiThread {
                recyclerview.adapter = null
                recyclerview.layoutManager = null
                recyclerview.visibility = View.GONE
            }
        }
        // A new client is built on every call; no-cache asks the server and any caches for a fresh
        // copy so a changed playlist is seen at once.
        val client = OkHttpClient()

        val request = Request.Builder()
            .url(url)
            .header("Cache-Control", "no-cache")
            .build()

        Log.d(TAG, "downloadAndParseJson url: $url")
        client.newCall(request).enqueue(object : Callback {
            // Runs on an OkHttp thread, so screen updates go through runOnUiThread. Resetting
            // isKeyPressed lets the user press UP to fix the URL.
            override fun onFailure(call: Call, e: IOException) {
                Log.d(TAG, "Failed to download JSON1")
                runOnUiThread {
                    Toast.makeText(
                        context,
                        getString(R.string.waiting_for_network),
                        Toast.LENGTH_SHORT
                    ).show()
                    screenNotBoundTxt.text =
                        newContext!!.getString(R.string.waiting_for_network)
                    isKeyPressed = false
                }
                e.printStackTrace()
            }

            @SuppressLint("SetTextI18n")
            override fun onResponse(call: Call, response: Response) {
                Log.d("NEWINTERVAL", "Enter in downloadParseJsonOnResponse")

                try {
                    Log.d(TAG, "onResponse: $response")
                    // Only JsonSyntaxException is caught below; the body is read in full with
                    // string() before parsing.
                    if (response.isSuccessful) {
                        response.body?.let { responseBody ->
                            val jsonString = responseBody.string()
                            Log.d(TAG, "jsonString: $jsonString")
                            val gson = Gson()
                            // The server format is parsed into PlaylistResponseTemp and then
                            // mapped to the PlaylistResponse the rest of the app uses.
                            val mediaResponse =
                                gson.fromJson(jsonString, PlaylistResponseTemp::class.java)
                            val playlistResponse = convertToPlaylistResponse(mediaResponse)

                            Log.d(TAG, "New Playlist ID: ${playlistResponse.playlistId}")
                            Log.d(TAG, "New Name: ${playlistResponse.name}")
                            Log.d(TAG, "New TimeStamp: ${playlistResponse.timestamp_micros}")
                            Log.d(TAG, "New rotation_angle: ${playlistResponse.rotation_angle}")
                            Log.d(TAG, "New Hash: ${playlistResponse.playlistHash}")
                            playlistResponse.slides?.forEachIndexed { index, slide ->
                                Log.d(TAG, "Slide $index:")
                                Log.d(TAG, " - Slide ID: ${slide.id}")
                                Log.d(TAG, " - Slide Content URL: ${slide.slideContentUrl}")
                                Log.d(TAG, " - Filename: ${slide.filename}")
                                Log.d(TAG, " - Order Index: ${slide.orderIndex}")
                                Log.d(TAG, " - Content Type: ${slide.contentType}")
                                Log.d(TAG, " - interval: ${slide.interval}")
                            }
                            // The rotation angle is saved before the change check, so it updates
                            // even when the playlist itself has not changed.
                            playlistResponse.rotation_angle?.let {
                                AppPreference(context).setPlaylistRotationAngel(it.toInt())
                            }

                            Log.d(
                                TAG,
                                "Old Hash:- ${AppPreference(context).getHash()}"
                            )
                            Log.d(TAG, "New Hash:- ${playlistResponse.playlistHash}")

                            // A playlist counts as unchanged only when both the stored id and the
                            // stored timestamp match; the hash is saved but not compared. The OK
                            // button resets the stored timestamp to 0, so the next fetch after
                            // saving settings takes the changed branch unless the server also
                            // sends 0.
                            if (AppPreference(context).getPlaylistID() == playlistResponse.playlistId
                                && AppPreference(context).getPlayListTimeStamp() == playlistResponse.timestamp_micros
                            ) {
                                AppPreference(context).setHash(playlistResponse.playlistHash.toString())
                                Log.d(
                                    "NEWINTERVAL",
                                    AppPreference(context).getPlayListTimeStamp().toString()
                                )
                                Log.d(
                                    "NEWINTERVAL",
                                    playlistResponse.timestamp_micros.toString()
                                )
                                Log.d(
                                    "NEWINTERVAL",
                                    AppPreference(context).getHash().toString()
                                )
                                Log.d("NEWINTERVAL", playlistResponse.playlistHash.toString())
                                Log.d(
                                    TAG,
                                    "Same PlayList ID ${AppPreference(context).getPlaylistID()}"
                                )

                                runOnUiThread {
                                    screenNotBoundTxt.text =
                                        newContext!!.getString(R.string.no_changes_in_playlist_preparing_to_show)
                                }

                                // The slideshow is started only while this activity is in front;
                                // when it is paused behind a running slideshow, the run only logs.
                                if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                                    Log.d(TAG, "SlideShowActivity is Started")
                                    Log.d("FINDPLACE", "3")
                                    runOnUiThread {
                                        startActivityForResult(Intent(context, SlideShowActivity::class.java),111)
                                    }
                                } else {
                                    Log.d(TAG, "Activity is already playing")
                                }
                            } else {
                                // The changed branch hides the list, stores the new hash, and
                                // hands the playlist to updatePlaylistContent on serviceScope; the
                                // id and timestamp are not saved here.
                                runOnUiThread {
                                    recyclerview.adapter = null
                                    recyclerview.layoutManager = null
                                    recyclerview.visibility = View.GONE
                                }
                                AppPreference(context).setHash(playlistResponse.playlistHash.toString())
                                runOnUiThread {
                                    screenNotBoundTxt.text =
                                        newContext!!.getString(R.string.playlist_changed_refreshing_the_content)
                                }
                                Log.d(
                                    TAG,
                                    "OLD Playlist ID: ${AppPreference(context).getPlaylistID()} New playlistId: ${playlistResponse.playlistId}" +
                                            "OLD TimeStamp: ${AppPreference(context).getPlayListTimeStamp()} New TimeStamp: ${playlistResponse.timestamp_micros}"
                                )
                                // Runs on the IO dispatcher so file and database clean-up stays
                                // off the OkHttp and main threads.
                                serviceScope.launch(Dispatchers.IO) {
                                    updatePlaylistContent(
                                        this@MainActivityStatic,
                                        context,
                                        playlistResponse
                                    )

                                }

                            }
                        }
                    } else {
                        // A non-success status closes the response and shows a message built from
                        // the second path segment of the URL; for example a path /a/b/c gives
                        // segments a, b, c and shows b. A URL with fewer segments shows null.
                        Log.d(TAG, "Failed to download JSON2")
                        response.close()
                        runOnUiThread {
                            val parsedUrl = Uri.parse(url)
                            Toast.makeText(
                                context,
                                getString(R.string.failed_to_download_json_unable_to_reach_the_server),
                                Toast.LENGTH_SHORT
                            ).show()
                            val pathSegments = parsedUrl.pathSegments
                            val modelIdValue = pathSegments?.getOrNull(1)
                            screenNotBoundTxt.text =
                                newContext!!.getString(R.string.no_configuration_for_device) +
                                        " ${modelIdValue} ${newContext!!.getString(R.string.is_present)}"
                            isKeyPressed = false
                        }
                    }
                } catch (e: JsonSyntaxException) {
                    // Malformed JSON is reported on screen, and UP is re-enabled so the URL can be
                    // changed.
                    e.printStackTrace()
                    runOnUiThread {
                        Toast.makeText(
                            context,
                            getString(R.string.json_syntax_error),
                            Toast.LENGTH_SHORT
                        ).show()
                        screenNotBoundTxt.text =
                            newContext!!.getString(R.string.json_syntax_error)
                        isKeyPressed = false
                    }
                }
            }
        })
    }

    /**
     * Maps each media file into a PlaylistData that carries the playlist id, with the trailing
     * slash stripped from its URL, and wraps the list with fixed values for the fields the server
     * does not send. A null media_files list gives null slides.
     */
    private fun convertToPlaylistResponse(playlistResponseTemp: PlaylistResponseTemp): PlaylistResponse {
        val slides = playlistResponseTemp.media_files?.map { mediaFile ->
            PlaylistData(
                id = mediaFile.media_id,
                slideContentUrl = mediaFile.media_url.removeSuffix("/"),
                filename = mediaFile.title,
                orderIndex = mediaFile.order,
                contentType = convertmediatype(mediaFile.media_type),
                interval = mediaFile.duration,
                autoReplayVideo = false,
                playListID = playlistResponseTemp.playlist_id
            )
        }

        // The arguments are positional, so their order must follow the PlaylistResponse
        // constructor.
        return PlaylistResponse(
            slides,
            playlistResponseTemp.rotation_angle,
            playlistResponseTemp.playlist_id,
            playlistResponseTemp.playlist_hash,
            1,
            playlistResponseTemp.title,
            1,
            "Video",
            playlistResponseTemp.timestamp_micros
        )
    }

    /**
     * Maps a MIME type string to a content type constant. For example "image/png" gives IMAGE_TYPE
     * and "video/mp4" gives VIDEO_TYPE.
     */
    private fun convertmediatype(mediaType: String?): Int {
        if (mediaType != null) {
            when (mediaType) {
                "image/jpg" -> {
                    return Constants.IMAGE_TYPE
                }
                "image/png" -> {
                    return Constants.IMAGE_TYPE
                }
                "image/jpeg" -> {
                    return Constants.IMAGE_TYPE
                }
                "image/gif" -> {
                    return Constants.IMAGE_TYPE
                }
                "video/mp4" -> {
                    return Constants.VIDEO_TYPE
                }
                "video/x-matroska" -> {
                    return Constants.VIDEO_TYPE
                }
                "video/x-msvideo" -> {
                    return Constants.VIDEO_TYPE
                }

                "text/html" -> {
                    return Constants.HTML_TYPE
                }
            }
        } else {
            // A missing media type is treated as video.
            return Constants.VIDEO_TYPE
        }

        // Any non-null type not listed above, such as "audio/mpeg", returns 0, which matches none
        // of the named constants used above.
        return 0
    }



    /**
     * Starts the periodic fetch loop, or restarts it so that it runs at once. The runnable is
     * created once and reposts itself after each run, so there is at most one loop object;
     * removing callbacks before reposting keeps two chains from running side by side.
     */
    fun startSequentialDownload() {
        synchronized(syncLock) {
            Log.d(TAG, "startSequentialDownload called - syncrunnable is ${if (syncrunnable == null) "null" else "present"}")

            // First call: build the self-scheduling runnable and post it without delay.
            if (syncrunnable == null) {
                syncrunnable = object : Runnable {
                    override fun run() {
                        // If a run is already marked in progress, this run only reschedules, so
                        // runs never nest.
                        if (!isSyncRunning.compareAndSet(false, true)) {
                            Log.d(TAG, "Sync already running, scheduling next run")
                            scheduleNextRun()
                            return
                        }
                        try {
                            Log.d(TAG, "syncrunnable executing - calling downloadAndParseJson")
                            // Each run starts with file deletion disabled until a slideshow result
                            // turns it on again.
                            enableForDeleteFile = false
                            // The URL is read from preferences on every run, so a URL saved in the
                            // dialog is used on the next run without rebuilding the runnable.
                            downloadAndParseJson(
                                applicationContext,
                                AppPreference(applicationContext).getPlaylistUrl()
                            )
                        } catch (e: Exception) {
                            Log.e(TAG, "Exception inside syncrunnable", e)
                        } finally {
                            // Cleared and rescheduled in finally, so an exception in one run does
                            // not stop the loop.
                            isSyncRunning.set(false)
                            scheduleNextRun()
                        }
                    }

                    // Schedules the next run from the stored checking delay in seconds; a stored
                    // 30 becomes 30 × 1000 = 30,000 ms. If reading the setting throws, the loop
                    // falls back to 5 seconds.
                    private fun scheduleNextRun() {
                        try {
                            // The stored value is treated as seconds here, whatever the parameter
                            // name used to save it.
                            val delay = AppPreference(applicationContext).getCheckingLooperDelay() * 1000
                            Log.d(TAG, "Scheduling next sync in $delay ms")
                            synchandler.postDelayed(this, delay)
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to schedule next sync, fallback 5s", e)
                            synchandler.postDelayed(this, 5000L)
                        }
                    }
                }

                Log.d(TAG, "Posting newly created syncrunnable")
                // The first run happens immediately; later runs follow the stored delay.
                synchandler.post(syncrunnable!!)
            } else {
                Log.d(TAG, "syncrunnable already exists — removing callbacks and re-posting (restart)")
                // restart periodic scheduling but do not recreate the runnable
                syncrunnable?.let {
                    // Removing the queued run and posting it again runs the loop now and drops the
                    // old countdown.
                    synchandler.removeCallbacks(it)
                    synchandler.post(it)
                }
            }
        }
    }

    /**
     * Saves the new delay as given and restarts the loop. The dialog passes its seconds field
     * unchanged, and scheduleNextRun multiplies by 1000, so 60 from the dialog means one minute.
     */
    fun changeInterval(context: Context, newIntervalMillis: Long) {
        // Saved before the restart so the restarted run reschedules with the new value.
        AppPreference(context).saveCheckingLooperDelay(newIntervalMillis)
        Log.d("NEWINTERVAL",AppPreference(context).getCheckingLooperDelay().toString())
        synchronized(syncLock) {
            // Removes the queued run; startSequentialDownload then reposts it, or creates the loop
            // if it never existed.
            syncrunnable?.let { synchandler.removeCallbacks(it) }
        }
        startSequentialDownload() // restart with new interval
    }

    /**
     * Pauses the loop by removing queued runs. syncrunnable stays non-null, so the dialog's
     * dismiss listener will not start the loop again after a stop.
     */
    fun stop() {
        synchronized(syncLock) {
            syncrunnable?.let {
                Log.d(TAG, "stop(): removing syncrunnable callbacks")
                synchandler.removeCallbacks(it)
            }
        }
    }


    /**
     * Queues a relaunch of this activity in a new, cleared task five seconds ahead, then ends the
     * process. The alarm must be set before exitProcess, since nothing runs after it.
     */
    @SuppressLint("ScheduleExactAlarm")
    private fun restartAppForEveryOneHour() {
        // Ensure a clean restart with a new task
        val intent = Intent(applicationContext, MainActivityStatic::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        // Create a PendingIntent for the restart
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            10000, // Unique request code to avoid conflicts
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Get the AlarmManager to schedule the restart
        val alarmManager = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC does not wake a sleeping device, so the relaunch happens at the next wake after five
        // seconds.
        alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis() + 5000, pendingIntent)
        // Kill the current process to fully restart the app
        exitProcess(0)
    }

    /**
     * Arms a single restart timer. Any earlier timer is cancelled first, so repeated calls keep
     * only the latest interval; the timer does not repost itself, so it fires once per call.
     */
    fun startAppRestartScheduler(intervalMillis: Long) {
        cancelAppRestartScheduler()

        Log.d("startAppRestartScheduler", "Configured: ${intervalMillis}")

        // Shows a notice and sends an implicit broadcast with the restart action; whatever listens
        // for that action does the actual restart.
        appRestartRunnable = object : Runnable {
            override fun run() {
                Toast.makeText(applicationContext, getString(R.string.app_is_going_to_restart), Toast.LENGTH_SHORT).show()
                try {
                    val restartIntent = Intent().apply {
                        action = "com.allalin.ACTION_RESTART"
                    }
                    sendBroadcast(restartIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // The timer lives on the main-thread Handler, so it is lost if the process ends before it
        // fires.
        restarthandler.postDelayed(appRestartRunnable!!, intervalMillis)
    }


    /**
     * Does nothing if no restart timer was ever armed.
     */
    fun cancelAppRestartScheduler() {
        appRestartRunnable?.let { restarthandler.removeCallbacks(it) }
    }

    /**
     * Builds and shows the settings dialog with the current saved values. It has two pages: view2
     * holds the URL, language, advanced link and buttons, and view1 holds the interval, reset
     * time, transcoding, report time and update link. Saving happens only on OK; closing in any
     * way runs the dismiss listener, which starts the loop if it never started.
     */
    private fun showInputDialog() {
        SyncingService.getDeviceDetailsJson(applicationContext)

        val dialogBinding = RenameDialogBinding.inflate(LayoutInflater.from(this))
        val dialog = AlertDialog.Builder(this)
            .setView(dialogBinding.root)
            .create()

        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        inputDialog = dialog
        // Shows the first 10 characters of the device hash; for example "abcdef1234567" shows
        // "abcdef1234". A shorter hash shows ten zeros instead.
        var url_id = AppPreference(applicationContext).geDeviceHash()
        var urlTxt = if(url_id.length>=10) {
            "${getString(R.string.device_id)} ${url_id.substring(0, 10)}"

        }else{
            "${getString(R.string.device_id)} 0000000000"
        }

        dialogBinding.tvDeviceId.text = urlTxt
        val versionName = this.packageManager.getPackageInfo(packageName, 0).versionName
        dialogBinding.tvVersionName.text = "${getString(R.string.app_version)} : $versionName"
        dialogBinding.etPlayListUrl.setText(AppPreference(applicationContext).getPlaylistUrl())
        dialogBinding.etPlayListTimeInSecond.setText(AppPreference(applicationContext).getCheckingLooperDelay().toString())
        dialogBinding.etResetAppTime.setText(AppPreference(applicationContext).getResetApptime().toString())
        // The minutes field always starts at "00", because only the reset hour is saved.
        dialogBinding.etResetAppTimeInMinutes.setText("00")
        // The box starts checked only when a non-zero reset hour is saved.
        dialogBinding.checkboxResetAppTime.isChecked = AppPreference(applicationContext).getResetApptime() != 0
        dialogBinding.videoTranscoding.isChecked = AppPreference(applicationContext).getEnableVideoTranscoding()

        dialogBinding.etReportSubmitTimeSecond.setText(AppPreference(applicationContext).getReportSubmitTime().toString())
        dialogBinding.etPlayListUrl.nextFocusDownId = dialogBinding.etPlayListTimeInSecond.id
        dialogBinding.etPlayListTimeInSecond.nextFocusUpId = dialogBinding.etPlayListUrl.id

        // Focus highlight for D-pad use: grow the view a little and show a focus background, then
        // restore it when focus leaves.
        dialogBinding.checkboxResetAppTime.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.animate().scaleY(1.1f).setDuration(150).start()
                view.setBackgroundResource(R.drawable.bg_focused_checkbox)
            } else {
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                view.setBackgroundResource(android.R.color.transparent)
            }
        }

        dialogBinding.videoTranscoding.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.animate().scaleY(1.1f).setDuration(150).start()
                view.setBackgroundResource(R.drawable.bg_focused_checkbox)
            } else {
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                view.setBackgroundResource(android.R.color.transparent)
            }
        }
        dialogBinding.etAdvanceSetting.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.animate().scaleY(1.1f).setDuration(150).start()
                view.setBackgroundResource(R.drawable.bg_focused_checkbox)
            }else {
                view.animate().scaleY(1.0f).setDuration(150).start()
                view.setBackgroundResource(android.R.color.transparent)
            }
        }

        dialogBinding.apkUpdateLink.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.animate().scaleY(1.1f).setDuration(150).start()
                view.setBackgroundResource(R.drawable.bg_focused_checkbox)
            }else {
                view.animate().scaleY(1.0f).setDuration(150).start()
                view.setBackgroundResource(android.R.color.transparent)
            }
        }



        // Spinner positions follow this list, so the spinner entries must stay in the same order;
        // a saved code outside the list gives index -1.
        val languages = listOf("en", "ru", "de") // Language codes
        // Set spinner to current language
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val savedLangCode = prefs.getString("app_lang", "en") ?: "en"
        dialogBinding.spinnerLanguage.setSelection(languages.indexOf(savedLangCode))
        dialogBinding.spinnerLanguage.onItemSelectedListener = LanguageSelectionListener(languages,this,dialogBinding)

        // The advanced link switches to the second page, and etBack returns to the first.
        dialogBinding.etAdvanceSetting.setOnClickListener {
            dialogBinding.view1.visibility = View.VISIBLE
            dialogBinding.view2.visibility = View.GONE
        }
        dialogBinding.etBack.setOnClickListener {
            dialogBinding.view1.visibility = View.GONE
            dialogBinding.view2.visibility = View.VISIBLE
        }

        dialogBinding.apkUpdateLink.setOnClickListener {
            try {
                val intent = Intent(Intent.ACTION_VIEW, "https://signage-host.example/player.apk".toUri())
                it.context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(it.context, "No app found to open the URL", Toast.LENGTH_SHORT).show()
                SyncingService.addExceptionLog(it.context,e)
            }
        }

        // Button ids are created when the dialog shows, and the focus chain from the interval
        // field to OK and from OK to Cancel is wired to those ids.
        dialog.setOnShowListener {
            val mcvOk = dialogBinding.mcvOk
            val mcvCancel = dialogBinding.mcvCancel

            // Fresh view ids let the nextFocus links below point at these buttons.
            mcvOk.id = View.generateViewId()
            mcvCancel.id = View.generateViewId()


            dialogBinding.etPlayListTimeInSecond.nextFocusDownId = mcvOk.id
            mcvOk.nextFocusUpId = dialogBinding.etPlayListTimeInSecond.id

            mcvOk.nextFocusDownId = mcvCancel.id
            mcvCancel.nextFocusUpId = mcvOk.id
            dialogBinding.etPlayListUrl.requestFocus()
        }

        // Checks the fields, saves them and restarts the loop, then closes the dialog whether or
        // not the input was valid.
        dialogBinding.mcvOk.setOnClickListener {
            // Resetting the stored timestamp makes the next fetch treat the playlist as changed
            // and reload content, even when only settings were edited. This runs before
            // validation, so it also happens when nothing else is saved.
            AppPreference(applicationContext).setPlayListTimeStamp(0)

            val urlText = dialogBinding.etPlayListUrl.text.toString()
            val durationText = dialogBinding.etPlayListTimeInSecond.text.toString()
            val resetAppTime = dialogBinding.etResetAppTime.text.toString()
            val resetAppMiniutes = dialogBinding.etResetAppTimeInMinutes.text.toString()
            val reportSeconds = dialogBinding.etReportSubmitTimeSecond.text.toString()


            // URL, interval and report time, and the reset hour and minutes when the box is
            // checked, must all be given in digits, or nothing is saved.
            val resetGiven = !dialogBinding.checkboxResetAppTime.isChecked ||
                    (resetAppTime.toIntOrNull() != null && resetAppMiniutes.toIntOrNull() != null)
            // resetAppTime.toInt() below cannot throw: either the box is unchecked and the &&
            // stops before it, or resetGiven already proved both reset fields parse.
            if (urlText.isNotBlank() && durationText.toLongOrNull() != null && reportSeconds.toIntOrNull() != null && resetGiven) {
                Toast.makeText(
                    this@MainActivityStatic,
                    getString(R.string.you_entered) + "\n" +
                            getString(R.string.url) + " " + urlText + "\n" +
                            getString(R.string.info) + " " + durationText + " \n" +
                            getString(R.string.playlist_angle) + " " + AppPreference(applicationContext).getPlaylistRotationAngel(),
                    Toast.LENGTH_SHORT
                ).show()
                AppPreference(applicationContext).savePlaylistUrl(urlText)
                Log.d("CHECKURL", "MainActivity $urlText")
                // Saves the interval and restarts the fetch loop, which fetches at once.
                changeInterval(applicationContext, durationText.toLong())

                // A reset alarm is saved and scheduled only when the box is checked and the hour
                // is non-zero. Otherwise the saved hour is cleared, so no later start schedules it.
                if(dialogBinding.checkboxResetAppTime.isChecked && resetAppTime.toInt() != 0){
                    AppPreference(applicationContext).saveResetApptime(resetAppTime.toInt())
                    scheduleRestartAt(resetAppTime.toInt(),resetAppMiniutes.toInt())
                } else {
                    AppPreference(applicationContext).saveResetApptime(0)
                }

                // The report time is saved as given; this code does not check its range.
                AppPreference(applicationContext).saveReportSubmitTime(reportSeconds.toInt())

                if(dialogBinding.videoTranscoding.isChecked){
                    AppPreference(applicationContext).setEnableVideoTranscoding(true)
                }else{
                    AppPreference(applicationContext).setEnableVideoTranscoding(false)
                }
                Log.d(
                    "CHECKURL",

                    "MainActivity ${AppPreference(applicationContext).getPlaylistUrl()}"

                )
                // Sets the guard flag on save; the cancel and dismiss listeners set it as well.
                AppPreference(applicationContext).setGuardToActivity(true)

            } else {
                Toast.makeText( this@MainActivityStatic,
                    this@MainActivityStatic.getString(R.string.inputs_cannot_be_empty),
                    Toast.LENGTH_SHORT
                ).show()
            }
            // Dismissing triggers the dismiss listener, which starts the fetch loop if it is not
            // running yet.
            dialog.dismiss()
        }

        dialogBinding.mcvCancel.setOnClickListener {
            dialog.dismiss()
        }

        // Moves focus through each page in a fixed order with the D-pad, because the default focus
        // search does not follow this layout. Returning true consumes the key; false leaves it to
        // the dialog's default handling.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                Log.d(
                    "CHECKKEYCODE",
                    "Keycode :- ${event.keyCode}  EventAction :- ${event.action}\n"
                )
                // Only ACTION_DOWN is handled, so each press moves focus once.
                when (keyCode) {
                    // DOWN on the first page goes URL, language, advanced link, OK. On the second
                    // page it goes back link, interval, reset box, hour, minutes, transcoding,
                    // report time, update link, OK. From a field not in the chain it returns
                    // false.
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        return@setOnKeyListener when {
                            dialogBinding.view2.visibility == View.VISIBLE -> when {
                                dialogBinding.etPlayListUrl.hasFocus() -> {
                                    dialogBinding.spinnerLanguage.requestFocus()
                                    true
                                }

                                dialogBinding.spinnerLanguage.hasFocus() -> {
                                    dialogBinding.etAdvanceSetting.requestFocus()
                                    true
                                }

                                dialogBinding.etAdvanceSetting.hasFocus() -> {
                                    dialogBinding.mcvOk.requestFocus()
                                    true
                                }

                                else -> false
                            }

                            else -> when {
                                dialogBinding.etBack.hasFocus() -> {
                                    dialogBinding.etPlayListTimeInSecond.requestFocus()
                                    true
                                }
                                dialogBinding.etPlayListTimeInSecond.hasFocus() -> {
                                    dialogBinding.checkboxResetAppTime.requestFocus()
                                    true
                                }

                                dialogBinding.checkboxResetAppTime.hasFocus() -> {
                                    dialogBinding.etResetAppTime.requestFocus()
                                    true
                                }
                                dialogBinding.etResetAppTime.hasFocus() -> {
                                    dialogBinding.etResetAppTimeInMinutes.requestFocus()
                                    true
                                }
                                dialogBinding.etResetAppTimeInMinutes.hasFocus() -> {
                                    dialogBinding.videoTranscoding.requestFocus()
                                    true
                                }
                                dialogBinding.videoTranscoding.hasFocus() -> {
                                    dialogBinding.etReportSubmitTimeSecond.requestFocus()
                                    true
                                }
                                dialogBinding.etReportSubmitTimeSecond.hasFocus() -> {
                                    dialogBinding.apkUpdateLink.requestFocus()
                                    true
                                }
                                dialogBinding.apkUpdateLink.hasFocus() -> {
                                    dialogBinding.mcvOk.requestFocus()
                                    true
                                }
                                else -> false
                            }
                        }

                    }

                    // UP walks the same chains in reverse; from either button it goes to the last
                    // item of the visible page.
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        return@setOnKeyListener when {
                            dialogBinding.view2.visibility == View.VISIBLE -> when {
                                dialogBinding.spinnerLanguage.hasFocus() -> {
                                    dialogBinding.etPlayListUrl.requestFocus()
                                    true
                                }

                                dialogBinding.mcvOk.hasFocus() || dialogBinding.mcvCancel.hasFocus() -> {
                                    dialogBinding.etAdvanceSetting.requestFocus()
                                    true
                                }

                                dialogBinding.etAdvanceSetting.hasFocus() -> {
                                    dialogBinding.spinnerLanguage.requestFocus()
                                    true
                                }

                                else -> false
                            }

                            else -> when {
                                dialogBinding.etPlayListTimeInSecond.hasFocus() -> {
                                    dialogBinding.etBack.requestFocus()
                                    true
                                }
                                dialogBinding.mcvOk.hasFocus() || dialogBinding.mcvCancel.hasFocus() -> {
                                    dialogBinding.apkUpdateLink.requestFocus()
                                    true
                                }
                                dialogBinding.apkUpdateLink.hasFocus() -> {
                                    dialogBinding.etReportSubmitTimeSecond.requestFocus()
                                    true
                                }
                                dialogBinding.etReportSubmitTimeSecond.hasFocus() -> {
                                    dialogBinding.videoTranscoding.requestFocus()
                                    true
                                }
                                dialogBinding.videoTranscoding.hasFocus() -> {
                                    dialogBinding.etResetAppTimeInMinutes.requestFocus()
                                    true
                                }
                                dialogBinding.etResetAppTimeInMinutes.hasFocus() -> {
                                    dialogBinding.etResetAppTime.requestFocus()
                                    true
                                }
                                dialogBinding.etResetAppTime.hasFocus() -> {
                                    dialogBinding.checkboxResetAppTime.requestFocus()
                                    true
                                }
                                dialogBinding.checkboxResetAppTime.hasFocus() -> {
                                    dialogBinding.etPlayListTimeInSecond.requestFocus()
                                    true
                                }
                                else -> false
                            }
                        }

                    }

                    // LEFT and RIGHT only move between the reset hour and minutes fields, which
                    // sit side by side.
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        return@setOnKeyListener if(dialogBinding.etResetAppTime.hasFocus()){
                            dialogBinding.etResetAppTimeInMinutes.requestFocus()
                            true
                        }else{
                            false
                        }

                    }

                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        return@setOnKeyListener if (dialogBinding.etResetAppTimeInMinutes.hasFocus()) {
                            dialogBinding.etResetAppTime.requestFocus()
                            true
                        } else {
                            false
                        }
                    }

                    // BACK on the second page returns to the first page instead of closing. On the
                    // first page it falls through to false, so the dialog cancels as usual.
                    KeyEvent.KEYCODE_BACK -> {
                        if (dialogBinding.view1.visibility == View.VISIBLE) {
                            dialogBinding.view1.visibility = View.GONE
                            dialogBinding.view2.visibility = View.VISIBLE
                            return@setOnKeyListener true
                        }
                    }
                }
            }
            // Keys that were not handled, including key-up events, go on to the dialog.
            return@setOnKeyListener false
        }


        // A cancel is followed by a dismiss, so a back-key cancel runs both listeners. The dismiss
        // listener starts the fetch loop that the UP key kept from starting, unless OK already did.
        dialog.setOnCancelListener {
            AppPreference(applicationContext).setGuardToActivity(true)
        }
        dialog.setOnDismissListener {
            inputDialog =null
            AppPreference(applicationContext).setGuardToActivity(true)
            if (syncrunnable == null) startSequentialDownload()
        }
        dialog.show()
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen closes the dialog, and through its dismiss listener this also starts
        // the fetch loop if it is not running yet.
        inputDialog?.dismiss()
    }

    /**
     * Handles the three local broadcast actions: the playlist list or its final outcome, per-file
     * progress, and per-file status. A null intent or an unknown action does nothing.
     */
    private var downloadsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent?.action) {

                "com.allalin.signage.PLAY_LIST_RECEIVER" -> {
                    // With a list extra this builds the progress list; without one it reads the
                    // outcome. The inner ctx names the localized context and hides the broadcast's
                    // ctx.
                    context?.let { ctx ->
                        val listJson = intent.getStringExtra("EXTRA_IS_DOWNLOADING")
                        if (listJson != null) {
                            val type = object : TypeToken<MutableList<PlaylistData>>() {}.type
                            // Each item gets a 1-based position; for example the third item gets
                            // 3.
                            val items = Gson().fromJson<List<PlaylistData>>(listJson, type)
                            // Add originalIndex based on position in list
                            items.forEachIndexed { index, item ->
                                item.originalIndex = index + 1
                            }

                            // Set newContext on adapter
                            newContext?.let { ctx ->
                                adapter = DownloadsAdapter(items.toMutableList(), items.size,ctx, ScrollToPositionAction(this@MainActivityStatic))


                                // Layout manager
                                val spanCount = if (items.size > 10) 1 else if (items.isNotEmpty()) items.size else 1
                                // Up to 10 items are shown as a single grid row with one column
                                // per item; more than 10 use a vertical list. For example 4 items
                                // give 4 columns and 12 items give a list. An empty list uses 1
                                // column.
                                recyclerview.layoutManager = if (items.size > 10) {
                                    LinearLayoutManager(this@MainActivityStatic)
                                } else {
                                    GridLayoutManager(this@MainActivityStatic, spanCount)
                                }

                                // Show RecyclerView
                                recyclerview.visibility = View.VISIBLE

                                recyclerview.adapter = adapter
                            }
                        } else {
                            // Handle error/status update
                            val isSuccess = intent.getBooleanExtra("EXTRA_IS_SUCCESS", false)
                            // A failure message of "404" gets its own text; any other failure
                            // shows the message, or a generic error when missing, and is logged.
                            if (!isSuccess) {
                                // The error extra is compared as a string, so only the exact text
                                // "404" takes this branch.
                                if (intent.getStringExtra("EXTRA_ERROR_MESSAGE") == "404") {
                                    screenNotBoundTxt.text = newContext!!.getString(R.string.error_four_zero_four)
                                } else {
                                    val error = intent.getStringExtra("EXTRA_ERROR_MESSAGE") ?: getString(R.string.error)
                                    val message = error + "\n" + getString(R.string.will_try_again_after_two_seconds)
                                    screenNotBoundTxt.text = message

                                    SyncingService.addErrorLog(ctx,"screenNotBoundTxt",message)
                                }
                            }

                            else {
                                SyncingService.addErrorLog(this@MainActivityStatic,"setPlaylistBound","Ads PlayList Bound Updated.")

                                runOnUiThread {
                                    screenNotBoundTxt.text = newContext!!.getString(
                                        R.string.preparing_to_show_please_wait
                                    )
                                }

                                // Success marks the download complete and the playlist bound, so a
                                // later start skips clean-up and can play offline. Clearing
                                // isDownloadPending lets the next loop run fetch again.
                                AppPreference(ctx).setLastDownloadCompleted(true)
                                AppPreference(ctx).setPlaylistBound(true)
                                isDownloadPending = false

                                // loadPlaylist runs on the IO dispatcher after the flags are
                                // saved.
                                lifecycleScope.launch(Dispatchers.IO) {
                                    downloadComplete(ctx, this@MainActivityStatic)
                                }

                            }
                        }
                    }
                }

                "com.allalin.signage.ACTION_DOWNLOAD_PROGRESS" -> {
                    // Broadcasts without a URL are ignored; a missing progress value counts as 0.
                    val url = intent.getStringExtra("com.allalin.signage.EXTRA_URL") ?: return
                    val progress = intent.getIntExtra("com.allalin.signage.EXTRA_PROGRESS", 0)
                    // Update progress in your adapter
                    if (adapter != null) adapter!!.updateDownloadItem(url, progress)

                    else {
                        Log.e(TAG, "Adapter not initialized")
                    }

                }

                "com.allalin.signage.ACTION_DOWNLOAD_STATUS" -> {
                    // Both URL and status are needed; a broadcast missing either is ignored.
                    val url = intent.getStringExtra("com.allalin.signage.EXTRA_URL") ?: return
                    val status = intent.getStringExtra("com.allalin.signage.EXTRA_STATUS") ?: return
                    // Update status in your adapter
                    if (adapter != null) {
                        adapter!!.updateDownloadItem(url, status = status)
                    } else {
                        Log.e(TAG, "Adapter not initialized")
                    }
                }
            }
        }
    }

    /**
     * Runs before onCreate, so resources and newContext use the saved language from the start; an
     * unset value falls back to "en". newBase is assumed non-null.
     */
    override fun attachBaseContext(newBase: Context?) {
        Log.d("LANGUAGE","CALL")
        val prefs = PreferenceManager.getDefaultSharedPreferences(newBase)
        val language = prefs.getString("app_lang", "en") ?: "en"
        // The localized context replaces the base context, so getString on the activity also uses
        // the saved language.
        newContext = LocaleManager.setLocale(newBase!!, language) // store updated context
        super.attachBaseContext(newContext)
    }


    /**
     * Called when the slideshow returns. Any RESULT_OK triggers an immediate fetch outside the
     * loop, then applies a language change if one was reported.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            val updatedLang = data?.getStringExtra("languageChange")
            // A missing extra counts as false.
            enableForDeleteFile = data?.getBooleanExtra("enableForDeleteFile",false)?: false

            // This fetch runs next to the periodic loop; isDownloadPending is the only guard
            // between them.
            downloadAndParseJson(applicationContext,AppPreference(applicationContext).getPlaylistUrl())

            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            val savedLangCode = prefs.getString("app_lang", "en") ?: "en"

            Log.d("LANGUAGE","LANGUAGE $updatedLang")

            // The language is applied only when the returned code equals the one already saved in
            // preferences; a null or different code only logs.
            if(updatedLang==savedLangCode && updatedLang!=null) {
                Log.d("LANGUAGE","CALL FOR LANGUAGE $updatedLang")
                newContext = LocaleManager.setLocale(this, updatedLang)
                updateUITextWithNewLocale(updatedLang)

                if (newContext != null) {
                    adapter?. updateContext(newContext!!)
                }
            }else{
                Log.d("LANGUAGE","CALL FOR NOT LANGUAGE")
            }
        }
    }

    /**
     * Rebuilds the localized context and updates the two text views that are not refreshed
     * elsewhere; screenNotBoundTxt gets new text at the next status change.
     */
    private fun updateUITextWithNewLocale(langCode: String) {
        newContext = LocaleManager.setLocale(this, langCode)
        if (newContext != null) {
            findViewById<TextView>(R.id.internetNotAvailableTxtV).text = newContext!!.getString(R.string.internet_is_not_available)
            findViewById<TextView>(R.id.welcomeTxtV).text = newContext!!.getString(R.string.welcome)
        }
    }

    /**
     * Changes the process default locale and this activity's resource configuration in place,
     * including layout direction. Views already shown keep their text until they are set again.
     */
    fun updateLocale(language: String) {
        val locale = Locale(language)
        Locale.setDefault(locale)
        val config = resources.configuration
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        resources.updateConfiguration(config, resources.displayMetrics)
    }


    /**
     * Reads the first line of thermal zone 0 and divides by 1000 with integer division before
     * converting; for example "45678" gives 45.0. A missing, non-numeric line or a failed command
     * gives null.
     */
    private fun getDeviceTemperature(): Float? {

        return try {
            val process = Runtime.getRuntime().exec("cat /sys/class/thermal/thermal_zone0/temp")
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            val tempStr = reader.readLine()
            tempStr?.toIntOrNull()?.div(1000)?.toFloat()
        } catch (e: Exception) {
            Log.e("Overheating", "Failed to read temperature: ${e.message}")
            null
        }
    }

    /**
     * Three separate root checks; any one returning true makes the device count as rooted.
     */
    object RootUtils {
        fun isDeviceRooted(): Boolean {
            // The checks run in this order and stop at the first true, so the slowest one,
            // starting su, runs only when the others find nothing.
            return checkSuExists() || checkForDangerousProps() || checkSuCommand()
        }

        /**
         * Looks for a file named su in each listed directory; the paths end with a slash so
         * appending "su" forms a full path.
         */
        private fun checkSuExists(): Boolean {
            val paths = arrayOf(
                "/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/",
                "/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/", "/data/local/"
            )
            for (path in paths) {
                if (File(path + "su").exists()) {
                    return true
                }
            }
            return false
        }

        /**
         * Tries to start su, sends it exit and waits; only an exit code of 0 counts. If su cannot
         * be started, the exception gives false.
         */
        private fun checkSuCommand(): Boolean {
            return try {
                val process = Runtime.getRuntime().exec("su")
                val outputStream = DataOutputStream(process.outputStream)
                outputStream.writeBytes("exit\n")
                outputStream.flush()
                process.waitFor() == 0
            } catch (e: Exception) {
                false
            }
        }
        /**
         * ro.debuggable set to "1" or ro.secure set to "0" counts as rooted; a missing property
         * matches neither.
         */
        private fun checkForDangerousProps(): Boolean {
            val props = arrayOf("ro.debuggable", "ro.secure")
            return try {
                for (prop in props) {
                    val value = getSystemProperty(prop)
                    if (prop == "ro.debuggable" && "1" == value) return true
                    if (prop == "ro.secure" && "0" == value) return true
                }
                false
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Returns the first output line of getprop, trimmed, or null when there is no output or
         * the command fails.
         */
        private fun getSystemProperty(propName: String): String? {
            return try {
                val process = Runtime.getRuntime().exec("getprop $propName")
                val result = BufferedReader(InputStreamReader(process.inputStream)).readLine()
                result?.trim()
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Sets an exact wake-up alarm for RestartReceiver at the next hours:minutes today or tomorrow,
     * and logs how far ahead that is. Calendar is lenient by default, so out-of-range values roll
     * over; for example 25:00 becomes 01:00 the next day.
     */
    fun scheduleRestartAt(hours:Int, minutes:Int) {
        Log.d(TAG, "Rowan scheduleOff hours: $hours Minutes: $minutes")
        val alarmManager =
            getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The receiver is chosen by class, and the action string is the one it is sent with.
        val i = Intent(this, RestartReceiver::class.java)
        i.action = "com.circle.schdular.TURN_OFF_NOTIFICATION"
        // Request code 0 and the same intent give the same PendingIntent on each call, so a new
        // call replaces the earlier alarm instead of adding a second one.
        val restartIntent =
            PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_IMMUTABLE)

        // Get the current time in milliseconds
        val currentMillis =
            Calendar.getInstance().timeInMillis

        // Get the exit time in milliseconds
        val calendar =
            Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis()

        // Sets the target time on today's date; milliseconds are not reset, so the alarm can fall
        // up to a second past the exact minute.
        calendar.set(Calendar.HOUR_OF_DAY, hours.toInt())
        calendar.set(Calendar.MINUTE, minutes.toInt())
        calendar.set(Calendar.SECOND, 0)
        // If the exit time is before now, schedule for next day
        if (calendar.timeInMillis < System.currentTimeMillis()) {
            // A time already passed today moves to tomorrow. For example at 14:30 with 03:00, the
            // alarm goes to 03:00 the next day.
            calendar.add(Calendar.DAY_OF_YEAR, 1)
        }
        // RTC_WAKEUP with setExact fires at this wall-clock time even when the device is asleep.
        val exitTimeMillis =
            calendar.timeInMillis

        // Schedule the restart broadcast at the required time
        alarmManager.setExact(
            AlarmManager.RTC_WAKEUP, exitTimeMillis, restartIntent
        )
        // Measured from currentMillis, read before the target was computed, for the log line only.
        var delay = exitTimeMillis - currentMillis
        if (delay < 0) delay += (24 * 60 * 60 * 1000).toLong() // add 24h
        // Integer division turns the delay into whole hours and remaining minutes; for example
        // 12.5 hours gives 12 hours and 30 minutes.
        val delayHours =
            (delay / (1000 * 60 * 60)).toInt()
        val delayMinutes: Int =
            ((delay / (1000 * 60)) % 60).toInt()
        Log.d(
            TAG,
            "Rowan Power Off scheduled for " + delayHours + " hours and " + delayMinutes + " minuets from Now"
        )
        Log.d(
            TAG,
            "Rowan scheduleOff exit Time: $exitTimeMillis"
        )
    }

}
