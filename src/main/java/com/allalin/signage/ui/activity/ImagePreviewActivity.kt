/*
 * Runs a full-screen playback loop over the playlist rows stored in Room. startRound loads and
 * filters the rows on the IO dispatcher. showSlide then shows the slide at position, records and
 * reports it, and moves on through nextSlide, either after a handler delay or when the MediaPlayer
 * completes. Running past the last slide starts a new round. The handler, the single MediaPlayer
 * and currentSlide live across rounds and are released or cleared in onDestroy, while subclasses
 * supply the image, texture and text views through the abstract getters.
 */
package com.allalin.signage.ui.activity

import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.allalin.signage.R
import com.allalin.signage.database.RoomManager
import com.allalin.signage.databinding.ActivitySlideShowBinding
import com.allalin.signage.managers.AppPreference
import com.allalin.signage.managers.Constants
import com.allalin.signage.managers.CurrentMediaInfo
import com.allalin.signage.managers.DateManager
import com.allalin.signage.managers.HeartbeatManager
import com.allalin.signage.model.PlaylistData
import com.allalin.signage.model.getShownList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Plays the stored playlist round after round: images for their interval, videos to their end,
 * web pages for their interval. The list is read again from Room after every round.
 */
abstract class ImagePreviewActivity : AppCompatActivity() {
    val TAG = "ImagePreviewActivity"

    abstract fun getImage(): ImageView
    abstract fun getTextureView(): TextureView
    abstract fun getUpdatingPlayListTxtV(): TextView
    abstract fun getEmptyPlayListTxtV(): TextView
    abstract fun getFileInfoTxtV(): TextView

    private lateinit var binding: ActivitySlideShowBinding
    /**
     * Every delayed slide advance and empty-list retry goes through this one main-thread handler,
     * so onDestroy can cancel them all with a single removeCallbacksAndMessages call.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val client = OkHttpClient()
    /**
     * At most one player exists at a time; playVideo releases the previous one before creating the
     * next.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var slides: List<PlaylistData> = emptyList()
    private var position = 0
    /**
     * The slide last marked as playing in Room, kept so the next mark can clear its flag.
     */
    private var currentSlide: PlaylistData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySlideShowBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.rotateLayout.angle = AppPreference(applicationContext).getPlaylistRotationAngel()
        RoomManager.init(applicationContext, RoomErrorLogger(this))
        HeartbeatManager.start(applicationContext)
        // A video may start before the texture exists, so playVideo cannot attach a surface; this
        // listener attaches it once the texture becomes available.
        getTextureView().surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                mediaPlayer?.setSurface(Surface(surface))
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
        startRound()
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer?.release()
        mediaPlayer = null
        handler.removeCallbacksAndMessages(null)
        HeartbeatManager.stop()
    }

    /**
     * Reads the playlist, applies the schedule and corruption rules, and plays the slides that
     * remain; with none, the empty text shows and the list is read again after a short wait.
     */
    private fun startRound() {
        lifecycleScope.launch {
            val shown = withContext(Dispatchers.IO) {
                // A null data result is treated as an empty playlist, which leads to the
                // empty-list retry below.
                val all = RoomManager.getInstance().getAllPlaylistData().data ?: emptyList()
                val dateManager = DateManager(applicationContext)
                // Each row is checked against the schedule, with an extra duration update for
                // videos and a corruption check for images. getShownList filters on the rows as
                // these calls left them, so the calls must come first.
                all.forEach { item ->
                    dateManager.validateAllowToShowItem(item)
                    if (isVideo(item)) {
                        dateManager.updatePlayDuration(item)
                    } else if (item.contentType == Constants.IMAGE_TYPE) {
                        dateManager.validateImagesCorruption(item)
                    }
                }
                all.getShownList()
            }
            slides = shown
            position = 0
            Log.d(TAG, "playVideos: ${shown.joinToString(transform = SlideFilePath)}")
            if (shown.isEmpty()) {
                getEmptyPlayListTxtV().text = getString(R.string.playlist_empty)
                getEmptyPlayListTxtV().visibility = View.VISIBLE
                // With nothing to show, the list is read again every 5 seconds until it has
                // slides.
                handler.postDelayed({ startRound() }, EMPTY_LIST_RETRY_MS)
            } else {
                getEmptyPlayListTxtV().visibility = View.GONE
                showSlide()
            }
        }
    }

    private fun showSlide() {
        // Completion or delayed callbacks can arrive after the activity has started finishing;
        // they stop here.
        if (isFinishing || isDestroyed) return
        // Past the last slide a fresh round rereads Room, so a playlist replaced during playback
        // takes effect at the round boundary.
        if (position >= slides.size) {
            startRound()
            return
        }
        val item = slides[position]
        // While a new playlist downloads the current one goes on, with a note on screen.
        getUpdatingPlayListTxtV().text = getString(R.string.updating_playlist)
        getUpdatingPlayListTxtV().visibility =
            if (AppPreference(applicationContext).getNewPlaylistReady()) View.GONE else View.VISIBLE
        // For example, the third of five slides shows "3/5 " followed by its file name.
        getFileInfoTxtV().text = "${position + 1}/${slides.size} ${item.filename}"
        CurrentMediaInfo.playlistId = item.playListID
        CurrentMediaInfo.mediaId = item.id
        markPlaying(item)
        submitPlaybackReport(item)

        getImage().visibility = View.GONE
        binding.textureViewContainer.visibility = View.GONE
        binding.webview.visibility = View.GONE
        when {
            isVideo(item) -> playVideo(item)
            item.contentType == Constants.HTML_TYPE -> {
                binding.webview.visibility = View.VISIBLE
                binding.webview.loadUrl(item.slideContentUrl)
                // interval is in seconds: an interval of 7 schedules the next slide 7000 ms later.
                handler.postDelayed({ nextSlide() }, item.interval * 1000L)
            }
            else -> {
                getImage().visibility = View.VISIBLE
                getImage().setImageBitmap(BitmapFactory.decodeFile(item.slideFilePath))
                handler.postDelayed({ nextSlide() }, item.interval * 1000L)
            }
        }
    }

    private fun nextSlide() {
        position++
        showSlide()
    }

    private fun playVideo(item: PlaylistData) {
        binding.textureViewContainer.visibility = View.VISIBLE
        mediaPlayer?.release()
        Log.d(TAG, "playVideos: ${listOf(item).joinToString(transform = SlideFilePath)}")
        val player = MediaPlayer()
        mediaPlayer = player
        try {
            player.setDataSource(item.slideFilePath)
            // If the texture is not ready yet, the listener set in onCreate attaches the surface
            // later.
            getTextureView().surfaceTexture?.let { player.setSurface(Surface(it)) }
            player.setOnPreparedListener { it.start() }
            player.setOnCompletionListener { nextSlide() }
            // Returning true marks the error handled, so the completion listener is not called as
            // well and only onPlayerError advances the slide.
            player.setOnErrorListener { _, what, extra ->
                onPlayerError(item, "what $what extra $extra")
                true
            }
            player.prepareAsync()
        } catch (e: Exception) {
            onPlayerError(item, e.toString())
        }
    }

    private fun onPlayerError(item: PlaylistData, error: String) {
        Log.e(
            TAG,
            "Player error $error on ${listOf(item).joinToString(transform = SlideFilePath)} " +
                    "of ${slides.joinToString(transform = SlideFilePath)}"
        )
        // Posting instead of calling nextSlide directly lets playVideo and showSlide return first,
        // so a run of failing videos does not nest calls on the stack.
        handler.post { nextSlide() }
    }

    private fun markPlaying(item: PlaylistData) {
        val previous = currentSlide
        currentSlide = item
        // The Room writes run off the main thread. Within this coroutine the previous row's flag
        // is cleared before the new row's flag is set.
        lifecycleScope.launch(Dispatchers.IO) {
            previous?.let {
                it.currentPlayingFile = false
                RoomManager.getInstance().updateCurrentPlayingFile(it)
            }
            item.currentPlayingFile = true
            RoomManager.getInstance().updateCurrentPlayingFile(item)
        }
    }

    private fun submitPlaybackReport(item: PlaylistData) {
        val jsonObject = JSONObject().apply {
            // Only the first 10 characters of the device hash are sent as screen_id.
            put("screen_id", AppPreference(applicationContext).geDeviceHash().take(10))
            put("playlist_id", item.playListID)
            put("media_id", item.id)
        }
        Log.d(TAG, "Playback Report Info: $jsonObject")
        val request = Request.Builder()
            .url("https://signage-api.example/api/v1/playback/report/")
            .post(jsonObject.toString().toRequestBody("application/json".toMediaTypeOrNull()))
            .addHeader("Content-Type", "application/json")
            .build()
        // enqueue sends asynchronously, so the report never delays the slide;
        // PlaybackReportCallback alone handles its outcome.
        client.newCall(request).enqueue(PlaybackReportCallback())
    }

    /**
     * VIDEO_TYPE rows play as video, and so do IMAGE_TYPE rows whose file path ends in ".mp4".
     */
    private fun isVideo(item: PlaylistData) = item.contentType == Constants.VIDEO_TYPE ||
            (item.contentType == Constants.IMAGE_TYPE && item.slideFilePath.endsWith(".mp4"))

    companion object {
        private const val EMPTY_LIST_RETRY_MS = 5000L
    }
}
