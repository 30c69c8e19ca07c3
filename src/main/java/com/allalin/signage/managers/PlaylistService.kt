/*
 * Runs as a started Android service that reads the cached playlist response, stores its slides
 * through RoomManager, broadcasts the slide list, then downloads each slide file one after another
 * on an IO coroutine scope. Control goes from onStartCommand to getPlayListData, then
 * getFileUriRecursive walks mediaSourceUrls and calls downloadFile, which retries through
 * downloadFileOnFailed and may pass the file to FFmpeg for image-to-video conversion or 1080p
 * downscaling. Written downloads, skipped items and items that failed their last attempt each call
 * checkAllTasksCompleted. Once that count reaches the list size, it saves the pending playlist
 * values, broadcasts success and stops the service. The companion IS_RUNNING flag blocks a second
 * start until completion or onDestroy clears it.
 */
package com.allalin.signage.managers

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.IBinder
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.allalin.signage.R
import com.allalin.signage.database.RoomManager
import com.allalin.signage.model.LogModel
import com.allalin.signage.model.PlaylistData
import com.allalin.signage.model.PlaylistResponse
import com.allalin.signage.model.VideoItemModel
import com.allalin.signage.serivces.SyncingService
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.ReturnCode
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer
import kotlin.coroutines.coroutineContext

/*
 In this class
 1- Read json response cached in local shared prefs
 2- loop on all playlist items, check if content type is video or image
 3- if it is image then convert it to video after downloading using ffmpeg
 4- if it is video then convert it to 1080p using ffmpeg when transcoding is enabled
  */
class   PlaylistService : Service() {
    private var TAG :String = "Signage"
    /**
     * Held as fields so onDestroy can cancel whichever FFmpeg conversion is in progress.
     */
    var videoTranscodeSession : FFmpegSession? = null
    var imageToVideoSession: FFmpegSession? = null

    companion object {
        const val PLAY_LIST_RECEIVER     = "com.allalin.signage.PLAY_LIST_RECEIVER"
        const val EXTRA_ERROR_MESSAGE    = "EXTRA_ERROR_MESSAGE"
        const val EXTRA_IS_SUCCESS       = "EXTRA_IS_SUCCESS"
        const val EXTRA_IS_DOWNLOADING      = "EXTRA_IS_DOWNLOADING"
        const val EXTRA_IS_PLAYLIST_CHANGED = "EXTRA_IS_PLAYLIST_CHANGED"
        /**
         * Set in startService and cleared on a missing cached response, on completion and in
         * onDestroy, so only one run is active at a time.
         */
        val IS_RUNNING                   = AtomicBoolean(false)

        /**
         * Checking and setting the flag inside synchronized makes the test atomic among concurrent
         * callers, so a call made while a run is active is silently ignored. The notification is
         * launched on its own IO scope, not tied to the service's lifetime.
         */
        fun startService(context: Context, title: String, details: String) {
            synchronized(this) {
                if (!IS_RUNNING.get()) {
                    IS_RUNNING.set(true)
                    CoroutineScope(Dispatchers.IO).launch {
                        showStartNotification(context,title,details)
                    }

                    val serviceIntent = Intent(context, PlaylistService::class.java)
                    context.startService(serviceIntent)
                }
            }

        }
    }


    /**
     * Cleared and refilled on each run; its size is the number of tasks checkAllTasksCompleted
     * waits for.
     */
    private var mediaSourceUrls = ArrayList<PlaylistData>()
    /**
     * Parent job of serviceScope; cancelling it in onDestroy cancels the download loop and every
     * coroutine launched on that scope.
     */
    private val serviceJob = Job()
    val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)

    /**
     * These three hold the new playlist ID, version and timestamp until every task is done, when
     * checkAllTasksCompleted persists them. A run stopped early leaves the stored values
     * unchanged, so the next run still sees the playlist as new.
     */
    private var updatedPlatListID = "0"
    private var updatedPlatListVersion = 0
    private var updatedTimeStamp : Long = 0

    /**
     * Long timeouts leave room for large video downloads on slow links.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(120, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Reset at the start of each run and compared against mediaSourceUrls.size to decide when the
     * run is finished.
     */
    private var completedTasksCounter = 0

    /**
     * A Room initialization failure is logged but not fatal; getPlayListData still runs.
     * START_NOT_STICKY means the system does not restart the service on its own after killing it.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        try {
            RoomManager.init(applicationContext) { error ->
                    SyncingService.addErrorLog(applicationContext,"RoomError",error)
            }
        } catch (ex: Exception) {
            Log.e(TAG,"RoomManager initialization failed: ${ex.message}")
            SyncingService.addExceptionLog(applicationContext,ex)
        }

        getPlayListData()
        return Service.START_NOT_STICKY
    }

    override fun onBind(p0: Intent?): IBinder? {
        return null
    }

    /**
     * Stops work in order: all FFmpegKit sessions, then tagged HTTP calls so a blocked execute()
     * throws, then the stored sessions, then the coroutine job. Clearing IS_RUNNING last lets
     * startService begin a new run.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d("SignageCall", "PlaylistService onDestroy called")
        FFmpegKit.cancel()
        // The "download" tag matches the tag downloadFile puts on every request, so only file
        // downloads are cancelled, whether still queued or already running.
        for (call in client.dispatcher.queuedCalls()) if ("download" == call.request().tag()) call.cancel()
        for (call in client.dispatcher.runningCalls()) if ("download" == call.request().tag()) call.cancel()


        imageToVideoSession?.cancel()
        videoTranscodeSession?.cancel()

        serviceJob.cancel()
        IS_RUNNING.set(false)
    }

    private fun getPlayListData() {
        serviceScope.launch(Dispatchers.IO) {
            completedTasksCounter = 0
            Log.d(TAG,"getPlayListData: Start")
            SyncingService.addErrorLog(this@PlaylistService, "getPlayListData", "Started checking playlist")

            try {
                // Without a cached response the run ends at once: the flag is cleared and the
                // service stops without any broadcast.
                val playlistResponse: PlaylistResponse = AppPreference(applicationContext).getPlaylistResponse() ?: run {
                    Log.e(TAG,"getPlaylistResponse: null")
                    IS_RUNNING.set(false)
                    stopSelf()
                    return@launch
                }

                // Null slides or a null result list both become an empty list, which leads
                // straight to completion below.
                val roomManagerResult = RoomManager.getInstance()
                    .handlePlaylistData(playlistResponse.slides ?: listOf(), applicationContext)

                mediaSourceUrls.clear()
                mediaSourceUrls.addAll(roomManagerResult.data ?: listOf())
                Log.d(TAG,"ContentType: ${playlistResponse.contentType} orientation: ${playlistResponse.orientation}")
                SyncingService.addErrorLog(this@PlaylistService, "ContentType", "ContentType ${playlistResponse.contentType} orientation: ${playlistResponse.orientation}")
                AppPreference(applicationContext).saveScreenContentType(playlistResponse.contentType.toString())

                // The receiver gets the whole slide list as JSON under EXTRA_IS_DOWNLOADING before
                // any file is downloaded.
                val sendBroadCast = Intent(PLAY_LIST_RECEIVER)
                sendBroadCast.putExtra(EXTRA_IS_DOWNLOADING, Gson().toJson(mediaSourceUrls))
                // The playlist counts as changed only if the stored ID differs and the response
                // timestamp is missing or differs from the stored one. Example: stored "5" and
                // response "6", both with timestamp 100, gives false; the same IDs with a null
                // response timestamp gives true.
                if (AppPreference(applicationContext).getPlaylistID() != playlistResponse.playlistId) {
                    val localTimeStamp = AppPreference(applicationContext).getPlayListTimeStamp()
                    val apiTimeStamp = playlistResponse.timestamp_micros
                    if (apiTimeStamp == null || localTimeStamp != apiTimeStamp) {
                        Log.d("CHECKDIVERT","DONE 3")
                        sendBroadCast.putExtra(EXTRA_IS_PLAYLIST_CHANGED, true)
                    } else {
                        Log.d("CHECKDIVERT","DONE 2")
                        sendBroadCast.putExtra(EXTRA_IS_PLAYLIST_CHANGED, false)
                    }
                } else {
                     Log.d("CHECKDIVERT","DONE 2")
                    sendBroadCast.putExtra(EXTRA_IS_PLAYLIST_CHANGED, false)
                }
                // The broadcast is sent on the main thread while the rest of this coroutine stays
                // on IO.
                withContext(Dispatchers.Main) {
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(sendBroadCast)
                }

                // Missing fields fall back to 0 or "0", which are saved as they are when the run
                // completes.
                updatedPlatListVersion = playlistResponse.playlistVersion ?: 0
                updatedPlatListID = playlistResponse.playlistId ?: "0"
                updatedTimeStamp = playlistResponse.timestamp_micros ?: 0
                // With an empty list, one call to checkAllTasksCompleted makes the counter 1,
                // which is at least 0, so completion runs immediately.
                if (mediaSourceUrls.size > 0) {
                    getFileUriRecursive(0)
                }
                else{
                    checkAllTasksCompleted()
                }
                Log.d("CHECKDIVERT","DONE")
            } catch (e: Exception) {
                // Cancellation is rethrown so that stopping the service is not reported as a
                // playlist error.
                if (e is CancellationException) throw e
                Log.d("JOBCANCELLED", e.message.toString())
                e.printStackTrace()
                SyncingService.addExceptionLog(applicationContext, e)
                onError(e.message)
            }
        }
    }

    /**
     * Sends from the caller's thread, which for download progress is the IO thread doing the read;
     * updateStatus, by contrast, switches to Main.
     */
    fun updateProgress(url: String, progress: Int) {
        val intent = Intent("com.allalin.signage.ACTION_DOWNLOAD_PROGRESS").apply {
            putExtra("com.allalin.signage.EXTRA_URL", url)
            putExtra("com.allalin.signage.EXTRA_PROGRESS", progress)
        }
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    suspend fun updateStatus(url: String, status: String) {
        withContext(Dispatchers.Main) { // Ensure it runs on the main thread
            val intent = Intent("com.allalin.signage.ACTION_DOWNLOAD_STATUS").apply {
                putExtra("com.allalin.signage.EXTRA_URL", url)
                putExtra("com.allalin.signage.EXTRA_STATUS", status)
            }
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
        }
    }

    /**
     * Called after every read with the running byte total, the declared length and whether the end
     * of the body was reached.
     */
    interface ProgressListener {
        fun update(bytesRead: Long, contentLength: Long, done: Boolean)
    }

    /**
     * Wraps an OkHttp body: content type and length are passed through, and only the source is
     * replaced with one that counts bytes.
     */
    class ProgressResponseBody : ResponseBody {
        val responseBody: ResponseBody
        val progressListener: ProgressListener
        private var bufferedSource: BufferedSource? = null

        constructor(responseBody: ResponseBody, progressListener: ProgressListener) {
            this.responseBody = responseBody
            this.progressListener = progressListener
        }

        override fun contentType(): MediaType? {
            return responseBody.contentType()
        }

        override fun contentLength(): Long {
            return responseBody.contentLength()
        }

        /**
         * The buffered source is built once and cached, so repeated calls share one stream and its
         * byte counter instead of starting again.
         */
        override fun source(): BufferedSource {
            if (bufferedSource == null) {
                bufferedSource = source(responseBody.source()).buffer()
            }
            return bufferedSource!!
        }

        // Wraps the source so every read reports the bytes read so far
        private fun source(source: Source): Source {
            return object : ForwardingSource(source) {
                var totalBytesRead = 0L

                override fun read(sink: Buffer, byteCount: Long): Long {
                    val bytesRead = super.read(sink, byteCount)
                    // A read of -1 marks the end and adds nothing. Example: a 10000-byte body read
                    // as 8192, then 1808, then -1 reports 8192, 10000, and finally 10000 with done
                    // true.
                    totalBytesRead += if (bytesRead != -1L) bytesRead else 0
                    progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1L)
                    return bytesRead
                }
            }
        }
    }
    /**
     * Downloads one slide into the app's external downloads folder, converts or transcodes it by
     * content type, then counts it as done. Attempt 1 alone sends the started status; failures go
     * to downloadFileOnFailed, which calls this method again with the next attempt number.
     */
    private suspend fun downloadFile(url: String, contentType: Int ,filename: String, item: PlaylistData, attempt: Int = 1) {
        // Stops before a new request if the service has already been cancelled.
        coroutineContext.ensureActive()
        if(attempt == 1){
            try {
                updateStatus(url, getString(R.string.download_started))
            } catch (updateException: Exception) {
                // A failed status broadcast is treated as a failed attempt, so it is logged and
                // retried like a network error.
                downloadFileOnFailed( attempt, filename, contentType, url, item, Gson().toJson(updateException))
                return
            }
        }

        try {
            val request = Request.Builder()
                .url(url)
                .tag("download")
                .build()
            // execute() blocks this IO thread until headers arrive; when onDestroy cancels the
            // tagged call, it throws into the catch below.
            client.newCall(request).execute().let { response ->
                if (response.isSuccessful) {
                    /**
                     * Fetching the data to body and writing it backgound
                     */
                    val responseBody: ResponseBody? = response.body
                    responseBody?.let { body ->
                        val fileDirectory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                        // The file is named after the URL's last path segment, and
                        // FileOutputStream replaces any existing file with that name.
                        val file = File(fileDirectory, filename)

                        val progressResponseBody = ProgressResponseBody(body, object : ProgressListener {
                            override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {
                                // Without a known length (chunked or empty body) progress is 0 until done.
                                val progress = if (contentLength > 0) (100 * bytesRead / contentLength).toInt() else if (done) 100 else 0
                                // With contentLength 10000 and 2500 bytes read, 100*2500/10000
                                // gives 25; multiplying before dividing keeps integer division
                                // from truncating to 0.
                                updateProgress(url, progress)
                            }
                        })

                        // Copying pulls bytes through the counting source, so progress is reported
                        // during the copy, and use closes both streams even when the copy throws.
                        progressResponseBody.byteStream().use { inputStream ->
                            FileOutputStream(file).use { outputStream ->
                                inputStream.copyTo(outputStream)
                            }
                        }

                        /**
                         * Below is converting images to videos incase item content type is an image
                         */
                        when(item.contentType){
                            // The output path swaps everything after the last dot for mp4, so
                            // "a/b.png" becomes "a/b.mp4"; a path with no dot is kept as is. The
                            // result is only logged, and the item still counts as done.
                            Constants.IMAGE_TYPE -> {
                                val isConverted = convertImageToVideoSync(
                                    scope = serviceScope,
                                    resolution = Pair(1920, 1080),
                                    outputPath = item.slideFilePath.replaceAfterLast(".", "mp4"),
                                    inputPath = file.toString(),
                                    durationSeconds = item.interval,
                                    service = this,
                                    playlistData = item,
                                    file = file
                                )

                                if (isConverted) {
                                    Log.d("FFmpeg", "Video created successfully.")
                                } else {
                                    Log.e("FFmpeg", "Video creation failed.")
                                }
                            }

                            // Transcoding runs only when the preference is on. Every ".mp4" in the
                            // path becomes "_new.mp4", so "clip.mp4" becomes "clip_new.mp4".
                            Constants.VIDEO_TYPE -> {
                                if(AppPreference(applicationContext).getEnableVideoTranscoding()) {
                                    Log.e("FFmpeg","Enable to transcoding video")
                                    val resultPath =  downscaleVideoTo1080p(
                                        scope = serviceScope,
                                        inputPath = file.toString(),
                                        outputPath = item.slideFilePath.replace(".mp4", "_new.mp4"),
                                        service = this, playlistData = item, file = file
                                        )
                                    if (resultPath) {
                                        Log.d("FFmpeg", "Downscaling completed.")
                                    } else {
                                        Log.e("FFmpeg", "Downscaling failed.")
                                    }

                                }else{
                                    Log.e("FFmpeg","Not Enable to transcoding video")
                                }
                            }
                        }

                        // The item is counted before the completed status is sent; if it was the
                        // last task, completion and stopSelf run here.
                        checkAllTasksCompleted()
                        updateStatus(url, getString(R.string.download_completed))
                    }
                }else{
                    // The unread body is closed before retrying, and the HTTP status message
                    // becomes the error text.
                    response.close()
                    downloadFileOnFailed( attempt, filename, contentType, url, item, response.message)
                }
            }
        } catch (e: Exception) {
            // Any exception, including a cancelled call, is serialized with Gson as the error
            // text; if the coroutine itself was cancelled, downloadFileOnFailed stops retrying and
            // rethrows.
            downloadFileOnFailed(attempt, filename, contentType, url, item, Gson().toJson(e))
        }
    }

    /**
     * Writes a log row to Room on each failure, then either retries or gives up. Attempts 1 and 2
     * retry, so an item makes at most three requests before it is counted as done.
     */
    private suspend fun downloadFileOnFailed( attempt: Int, filename: String, contentType: Int, url: String, item: PlaylistData, e: String) {
        val logModel = LogModel()
        logModel.generalDebug(applicationContext, "ImageDownloadStatus", "Failed attempt $attempt to download file $filename of contentType $contentType form the url $url  and the error is $e")
        try {
            RoomManager.getInstance().insertLogs(logModel)
        } catch (ex: Exception) {
            Log.d("JOBCANCELLED", "1" + ex.message)
            SyncingService.addExceptionLog(applicationContext, ex)
        }

        // Example: a failure on attempt 2 calls downloadFile with attempt 3; a failure on attempt
        // 3, or on any attempt after cancellation, takes the else branch.
        if (attempt < 3 && coroutineContext.isActive) {
            updateStatus(url, "Download Failed, trying again $e")
            Log.e(TAG, "Download Failed, trying again $e")
            downloadFile(url, contentType, filename, item, attempt + 1)
        } else {
            // Throws if cancelled, so a stopped service neither counts the item nor broadcasts
            // completion.
            coroutineContext.ensureActive()
            updateStatus(url, getString(R.string.download_failed_3_times))
            Log.e(TAG, "Download Failed, trying again $e")
            checkAllTasksCompleted()
        }
    }

    /**
     * Accepts only names that are non-empty, not the literal "null", not ending in .html and
     * containing a dot. Example: "index.html" and "video" are rejected, "clip.mp4" is accepted.
     */
    fun isValidFileName(filename: String?): Boolean {
        if (filename.isNullOrEmpty()) return false
        if (filename=="null") return false

        // إذا كان رابط صفحة ويب
        if (filename.endsWith(".html")) return false

        // اسم ملف يجب أن يحتوي على "." (للصيغة مثل .mp4, .jpg, .png...)
        if (!filename.contains(".")) return false

        return true
    }

    /**
     * Despite the name this is a loop from index to the end of the list. Each downloadFile call
     * suspends until the download and any FFmpeg step finish, so items are processed one at a time
     * in list order.
     */
    private suspend fun getFileUriRecursive( index: Int = 0) {

        for (i in index until mediaSourceUrls.size) {
            // Checked on every item so cancellation stops the loop between downloads.
            coroutineContext.ensureActive() // Check for cancellation

            val item = mediaSourceUrls[i]
            try {
                var url = Uri.parse(item.slideContentUrl)

                var fileName: String? = extractFileNameFromUrl(item.slideContentUrl)

                Log.d(TAG, "file uri :: $url :: $fileName :: $fileName")
                if (isValidFileName(fileName)) {
                    // The non-null assertion holds because isValidFileName has already rejected
                    // null.
                    downloadFile(item.slideContentUrl, item.contentType, fileName!!, item)
                } else {
                    Log.w(TAG, "Invalid filename detected: $fileName. Skipping download.")
                    // Skipped items still count toward the total, so the run can reach completion.
                    updateStatus(item.slideContentUrl, getString(R.string.web_page))
                    checkAllTasksCompleted()
                }

            } catch (e: Exception) {
                // An exception on one item is logged and reported through onError, and the loop
                // carries on with the next item.
                Log.d("JOBCANCELLED", "2"+ e.message)
                SyncingService.addExceptionLog(this@PlaylistService,e)
                onError(e.message)
            }
        }
        coroutineContext.ensureActive()
    }




    /**
     * Builds a video that loops one image for durationSec seconds, encoded as H.264 at the given
     * size, 30 fps and yuv420p, and overwrites any existing output. executeWithArguments runs
     * synchronously on this IO thread. Returns true only after a successful run and Room update,
     * and false on an FFmpeg failure or exception.
     */
    private suspend fun convertImageToVideoSync(
        item: PlaylistData,
        file: File,
        imagePath: String,
        outputPath: String,
        durationSec: Int,
        resolution: Pair<Int, Int> = Pair(1920, 1080)
    ): Boolean = withContext(Dispatchers.IO) {

        try {
            val (width, height) = resolution

            val command = arrayOf(
                "-y",
                "-loop", "1",
                "-t", durationSec.toString(),
                "-i", imagePath,
                "-c:v", "libx264",
                "-vf", "scale=$width:$height",
                "-r", "30",
                "-pix_fmt", "yuv420p",
                outputPath
            )

            Log.d("FFmpeg", "Running ImageToVideo FFmpeg")
            imageToVideoSession = FFmpegKit.executeWithArguments(command)

            if(imageToVideoSession!!.returnCode.isValueSuccess) {
                val updateItem = VideoItemModel().apply {
                    playlistID = item.playListID
                    slideFilePath = item.slideFilePath
                    contentType = item.contentType
                }
                // The Room record is updated with the item's playlist ID, slide path and content
                // type.
                RoomManager.getInstance().updateItemNewPath(updateItem, applicationContext)
                true
            }else  {
                // On failure the full FFmpeg log is also sent to SyncingService as an error log.
                Log.e("FFmpeg", "ImageToVideo error: ${imageToVideoSession!!.returnCode}")
                val log = imageToVideoSession!!.getAllLogsAsString()
                Log.e("FFmpeg", log)
                SyncingService.addErrorLog(this@PlaylistService, "ImageToVideo", log)
                false
            }
        } catch (e: Exception) {
            Log.e("FFmpeg", "Error: ${e.message}")
            SyncingService.addErrorLog(this@PlaylistService, "ImageToVideo", e.message.toString())
            false
        }
    }


    /**
     * Scales the video to exactly 1920x1080 and copies the audio unchanged. On success the
     * downloaded original is deleted and the Room record is pointed at outputPath; returns false
     * on an FFmpeg failure or exception.
     */
    private suspend fun downscaleVideoTo1080p(inputPath: String, outputPath: String, item: PlaylistData, file : File): Boolean = withContext(Dispatchers.IO) {
        try {
            val command = arrayOf(
                "-y",  // overwrite output if exists
                "-i", inputPath,
                "-vf", "scale=1920:1080",
                "-c:a", "copy",
                outputPath
            )

            Log.d("FFmpeg", "Running Downscale FFmpeg")
            val session = FFmpegKit.executeWithArguments(command)
            videoTranscodeSession = session

            if (ReturnCode.isSuccess(session.returnCode)) {
                // A failed delete is only logged and does not change the result.
                val isDeleted = file.delete()
                if (isDeleted) {
                    Log.d("FFmpeg", "Original file deleted after downscaling.")
                } else {
                    Log.e("FFmpeg", "Failed to delete original file after downscaling.")
                }

                val updateItem = VideoItemModel().apply {
                    playlistID = item.playListID
                    slideFilePath = outputPath
                    contentType = item.contentType
                }
                RoomManager.getInstance().updateItemNewPath(updateItem, applicationContext)
                true
            } else {
                Log.e("FFmpeg", "Downscale error: ${session.returnCode}")
                SyncingService.addErrorLog(this@PlaylistService, "Downscale", session.getAllLogsAsString())
                false
            }

        } catch (e: Exception) {
            Log.e("FFmpeg", "Error: ${e.message}")
            SyncingService.addErrorLog(this@PlaylistService, "Downscale", e.message.toString())
            false
        }
    }


    /**
     * One task per slide, whether it is downloaded, skipped or fails.
     */
    private fun getTotalTasksToComplete(): Int {
        return mediaSourceUrls.size
    }

    private fun extractFileNameFromUrl(url: String): String? {
        return try {
            val uri = Uri.parse(url)
            val path = uri.path // e.g. /videos/win.tic.mp4
            val lastSlash = path?.lastIndexOf('/') ?: -1
            if (lastSlash >= 0 && lastSlash < path!!.length - 1) {
                path.substring(lastSlash + 1) // win.tic.mp4
            } else null
        } catch (e: Exception) {
            Log.d("JOBCANCELLED", "3"+ e.message)
            SyncingService.addExceptionLog(applicationContext,e)
            null
        }
    }
    /**
     * Counts one finished task and, once the count reaches the list size, persists the pending
     * playlist values, broadcasts success and stops the service. Because the check is >=, any call
     * after the total is reached runs the completion steps again.
     */
    private suspend fun checkAllTasksCompleted() {
        coroutineContext.ensureActive()
         completedTasksCounter+=1
        if (completedTasksCounter>=getTotalTasksToComplete()) {

            val sendBroadCast = Intent(PLAY_LIST_RECEIVER)
            sendBroadCast.putExtra(EXTRA_IS_SUCCESS, true)
            AppPreference(applicationContext).savePlaylistID(updatedPlatListID)
            AppPreference(applicationContext).setPlayListTimeStamp(updatedTimeStamp)
            AppPreference(applicationContext).savePlaylistVersion(updatedPlatListVersion)

            // Uses the device's default locale and time zone.
            val currentDateTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
            AppPreference(applicationContext).saveKeyValue(currentDateTime,"LatestSignageRefreshDate")

            // The broadcast, clearing the flag and stopSelf all run on the main thread, after the
            // preferences are saved.
            withContext(Dispatchers.Main) {
                Log.d("CHECKDIVERT","DONE")
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(sendBroadCast)
                IS_RUNNING.set(false)
                stopSelf()

            }
            Log.d("CHECKDIVERT","DONE 1")

        }
    }

    /**
     * The stored failed flag limits the notification and notifyPlaylistError to the first error;
     * this method sets the flag but never clears it.
     */
    private suspend fun onError(errorMessage: String?) {
        withContext(Dispatchers.Main) {
            if (!AppPreference(this@PlaylistService).getPlayListFailed()) {
                AppPreference(this@PlaylistService).setPlayListFailed(true)
                showErrorNotification(this@PlaylistService, errorMessage.toString())

                notifyPlaylistError(this@PlaylistService, errorMessage.toString())
            }

        }

    }
}
