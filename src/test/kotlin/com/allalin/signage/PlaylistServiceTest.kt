/*
 * Drives PlaylistService under Robolectric against a MockWebServer that serves files written to a
 * cache folder. It then checks what one service run leaves behind: Room rows, files in the
 * Downloads folder, preferences, broadcasts, notifications and the start screen's download list.
 * setUp clears process-wide state, starts the server and registers one receiver that collects
 * every playlist and download-status broadcast. Each test serves its media and calls download.
 * download stores a PlaylistResponse, starts the service with the intent the app itself sends, and
 * polls the main looper until a broadcast carrying EXTRA_IS_SUCCESS arrives. Assertions then read
 * rows, statuses and the server's recorded requests.
 */
package com.allalin.signage

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.allalin.signage.database.RoomManager
import com.allalin.signage.managers.AppPreference
import com.allalin.signage.managers.PlaylistService
import com.allalin.signage.model.PlaylistData
import com.allalin.signage.model.PlaylistResponse
import com.allalin.signage.ui.activity.MainActivityStatic
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class PlaylistServiceTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Maps a name after /media/ to the file the dispatcher returns. A name missing here gets a
     * 500, which is how the failure cases make a download fail.
     */
    private val files = mutableMapOf<String, File>()
    /**
     * Holds every broadcast in arrival order, so received.first() is the service's first message
     * and statuses keeps each URL's status sequence.
     */
    private val received = CopyOnWriteArrayList<Intent>()
    /**
     * Set only by download, so tearDown has an activity to pause, stop and destroy only when a
     * test opened the start screen.
     */
    private var main: ActivityController<MainActivityStatic>? = null
    private lateinit var downloads: File
    private lateinit var media: File

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            received += intent
        }
    }

    @Before
    fun setUp() {
        resetAppState()
        // The service's downloads land here. Tests write files into it beforehand to stand for
        // files already on disk, then check what was kept, written or deleted.
        downloads = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
        media = File(app.cacheDir, "media").apply { mkdirs() }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // For /media/new.mp4 the key is new.mp4. Unknown names answer 500, not 404.
                val file = files[request.path!!.removePrefix("/media/")] ?: return MockResponse().setResponseCode(500)
                return MockResponse().setBody(Buffer().write(file.readBytes()))
            }
        }
        server.start()
        // Initialised before any test seeds or reads rows through RoomManager.getInstance().
        RoomManager.init(app) {}
        // Registered after resetAppState dropped the previous LocalBroadcastManager, so the
        // receiver sits on the instance tied to this test's Application.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter().apply {
            addAction(PlaylistService.PLAY_LIST_RECEIVER)
            addAction("com.allalin.signage.ACTION_DOWNLOAD_STATUS")
        })
    }

    @After
    fun tearDown() {
        // Null-safe chain, because tests that never called download have no activity to destroy.
        main?.pause()?.stop()?.destroy()
        server.shutdown()
        resetAppState()
    }

    /**
     * Every slide points at this server's /media/<name> URL and belongs to playlist pl2, the ID
     * later expected in preferences.
     */
    private fun slide(id: String, name: String, type: Int, interval: Int = 5) = PlaylistData(
        id = id, contentType = type, autoReplayVideo = false, interval = interval,
        slideContentUrl = server.url("/media/$name").toString(), playListID = "pl2", filename = name
    )

    private fun serve(name: String, make: (File) -> Unit) {
        files[name] = File(media, name).also(make)
    }

    /** Stores the playlist as the fetch does and starts the service as Android does. */
    private fun startService(vararg slides: PlaylistData): ServiceController<PlaylistService> {
        // With no slides nothing is stored, which is the case serviceWithoutStoredPlaylistStops
        // covers. The pl2, 3 and 456 given here are read back from preferences in the first test.
        if (slides.isNotEmpty()) AppPreference(app).SetPlaylistResponse(
            PlaylistResponse(slides.toList(), "0", "pl2", "h2", 1, "Lobby", 3, "Video", 456)
        )
        // Under Robolectric this only records the start intent. The next line takes that intent,
        // so the service gets the same extras the app sends.
        PlaylistService.startService(app, "initial Start", "Update List First Time")
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        // Runs onCreate and then onStartCommand on this thread, with flags 0 and start ID 1.
        return Robolectric.buildService(PlaylistService::class.java, intent).create().startCommand(0, 1)
    }

    /** Starts the service on the playlist beside the start screen and waits for its end. */
    private fun download(vararg slides: PlaylistData): Intent {
        // setup() takes the start screen through create, start and resume, so its download list
        // exists while the service runs.
        main = Robolectric.buildActivity(MainActivityStatic::class.java).setup()
        startService(*slides)
        // Returns once any broadcast carries EXTRA_IS_SUCCESS, whatever its value. The callers
        // check the value themselves.
        waitUntil("end of the download") { received.any { it.hasExtra(PlaylistService.EXTRA_IS_SUCCESS) } }
        return received.first { it.hasExtra(PlaylistService.EXTRA_IS_SUCCESS) }
    }

    /**
     * Blocks on the suspend query; data!! fails the test if the result holds no data.
     */
    private fun rows() = runBlocking { RoomManager.getInstance().getAllPlaylistData().data!! }

    /**
     * The default URL matches slide(). The unreachable-media test passes its own URL because that
     * slide points at another port.
     */
    private fun statuses(name: String, url: String = server.url("/media/$name").toString()) = received.filter {
        it.getStringExtra("com.allalin.signage.EXTRA_URL") == url
    }.mapNotNull { it.getStringExtra("com.allalin.signage.EXTRA_STATUS") }

    @Test
    fun syncsRowsDownloadsNewFilesAndCompletes() {
        serve("kept.mp4") { it.writeText("kept") }
        serve("new.mp4") { it.writeText("new video bytes") }
        runBlocking {
            // Seeds the rows an earlier run would have left: old drops out of the new playlist,
            // kept stays in it.
            RoomManager.getInstance().handlePlaylistData(
                listOf(slide("old", "old.mp4", 3), slide("kept", "kept.mp4", 3)), app
            )
        }
        File(downloads, "kept.mp4").writeText("kept")
        File(downloads, "old.mp4").writeText("old")

        // The web slide (type 4) names page.html, which is never served. Its only status is Web
        // page, and no request for it reaches the server.
        val end = download(slide("kept", "kept.mp4", 3), slide("new", "new.mp4", 3), slide("web", "page.html", 4))

        assertTrue(end.getBooleanExtra(PlaylistService.EXTRA_IS_SUCCESS, false))
        val first = received.first()
        assertTrue(first.getBooleanExtra(PlaylistService.EXTRA_IS_PLAYLIST_CHANGED, false))
        // EXTRA_IS_DOWNLOADING is JSON text naming the slides to fetch: new and web are listed,
        // while kept, already on disk, is not.
        assertTrue(first.getStringExtra(PlaylistService.EXTRA_IS_DOWNLOADING)!!.let { "\"new\"" in it && "\"web\"" in it && "\"kept\"" !in it })
        // Row order follows the new playlist, and old's row is gone.
        assertEquals(listOf("kept", "new", "web"), rows().map { it.id })
        assertFalse(File(downloads, "old.mp4").exists())
        assertEquals(File(downloads, "kept.mp4").path, rows()[0].slideFilePath)
        assertEquals("new video bytes", File(rows()[1].slideFilePath).readText())
        // Drains the recorded requests. Only new.mp4 was fetched, so the existing kept.mp4 was
        // reused.
        assertEquals(listOf("/media/new.mp4"), List(server.requestCount) { server.takeRequest().path })
        assertEquals(listOf("Download Started", "Download Completed"), statuses("new.mp4"))
        assertEquals(listOf("Web page"), statuses("page.html"))

        assertEquals("pl2", AppPreference(app).getPlaylistID())
        assertEquals(456L, AppPreference(app).getPlayListTimeStamp())
        // 3 and 456 come from the PlaylistResponse that startService stored.
        assertEquals(3, app.getSharedPreferences(AppPreference.PREF_NAME, 0).getInt("PLAYLIST_VERSION", 0))
        assertTrue(app.getSharedPreferences(AppPreference.PREF_NAME, 0).contains("LatestSignageRefreshDate"))
        assertFalse(PlaylistService.IS_RUNNING.get())
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // A posted notification carries the first startService argument as its title.
        assertTrue(notifications.any { shadowOf(it).contentTitle == "initial Start" })

        // the start screen lists the downloads with their status
        val list = main!!.get().findViewById<RecyclerView>(R.id.recyclerview)
        // Two rows, as many as the slides the first broadcast listed for download.
        waitUntil("download list") { list.adapter?.itemCount == 2 }
        // Robolectric doesn't lay out views on its own. Measuring and laying out the list binds
        // its view holders, so position 0 can be looked up.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Download Completed", row.findViewById<TextView>(R.id.tvDownloadStatus).text.toString())
    }

    @Test
    fun imageBecomesVideoAndVideoIsScaledTo1080p() {
        serve("pic.png") { makePng(it, "red") }
        serve("clip.mp4") { makeMp4(it) }
        // With transcoding on, the 320x240 clip from makeMp4 must come out at 1920x1080.
        AppPreference(app).setEnableVideoTranscoding(true)

        download(slide("pic", "pic.png", 2, interval = 1), slide("clip", "clip.mp4", 3))

        // The destructuring expects clip's row before pic's, although pic comes first in the
        // playlist.
        val (clip, pic) = rows()
        // The PNG shown for its interval becomes pic.mp4, the row's filename follows, and the PNG
        // is deleted.
        assertEquals(File(downloads, "pic.mp4").path, pic.slideFilePath)
        assertEquals("pic.mp4", pic.filename)
        assertTrue(File(pic.slideFilePath).length() > 0)
        assertFalse(File(downloads, "pic.png").exists())
        // The transcoded clip gets a _new suffix and replaces the original file.
        assertEquals(File(downloads, "clip_new.mp4").path, clip.slideFilePath)
        assertFalse(File(downloads, "clip.mp4").exists())
        // Uses the host's ffprobe to print the first video stream's size as width,height.
        val probe = ProcessBuilder(
            "ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height",
            "-of", "csv=p=0", clip.slideFilePath
        ).start()
        assertEquals("1920,1080", probe.inputStream.readBytes().decodeToString().trim())
    }

    @Test
    fun failedDownloadsAreRetriedAndReported() {
        // gone.mp4 is never served, so every request for it gets a 500.
        val end = download(slide("gone", "gone.mp4", 3))
        // The run still reports success although this slide never downloaded.
        assertTrue(end.getBooleanExtra(PlaylistService.EXTRA_IS_SUCCESS, false))
        // Three attempts, matching the count in the final status text.
        assertEquals(3, server.requestCount)
        assertEquals("Download failed 3 times", statuses("gone.mp4").last())
    }

    @Test
    fun unreachableMediaIsRetriedAndTheRestDownloads() {
        serve("next.mp4") { it.writeText("next") }
        // Binding port 0 and closing the socket at once yields a local port with nothing
        // listening, so connections are refused instead of answered.
        val closedPort = java.net.ServerSocket(0).use { it.localPort }
        val lost = slide("lost", "lost.mp4", 3).copy(slideContentUrl = "http://127.0.0.1:$closedPort/media/lost.mp4")

        val end = download(lost, slide("next", "next.mp4", 3))

        assertTrue(end.getBooleanExtra(PlaylistService.EXTRA_IS_SUCCESS, false))
        val lostStatuses = statuses("lost.mp4", lost.slideContentUrl)
        // Two retries before the final failure make three attempts, the same count as in the 500
        // case.
        assertEquals(2, lostStatuses.count { it.startsWith("Download Failed, trying again") })
        assertEquals("Download failed 3 times", lostStatuses.last())
        // The failed slide doesn't keep the next one from downloading.
        assertEquals("next", File(rows().first { it.id == "next" }.slideFilePath).readText())
        assertFalse(PlaylistService.IS_RUNNING.get())
    }

    @Test
    fun serviceWithoutStoredPlaylistStops() {
        // No slides, so no PlaylistResponse is stored before the start.
        val service = startService()
        // isStoppedBySelf turns true once the service calls stopSelf.
        waitUntil("service stopped") { shadowOf(service.get()).isStoppedBySelf }
        assertFalse(PlaylistService.IS_RUNNING.get())
    }
}
