package com.allalin.signage

import android.content.Context
import android.os.Environment
import com.allalin.signage.database.RoomManager
import com.allalin.signage.managers.AppPreference
import com.allalin.signage.managers.CurrentMediaInfo
import com.allalin.signage.managers.HeartbeatManager
import com.allalin.signage.managers.RootDeviceManager
import com.allalin.signage.model.PlaylistData
import com.allalin.signage.serivces.SyncingService
import com.allalin.signage.ui.activity.SlideShowActivity
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.security.KeyStore
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The report server's name resolves to this machine (the hosts file that the build hands the test
 * JVM), where a TLS server with a certificate made here listens on port 443.
 */
@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        resetAppState()
        // certificateAuthority(0) makes a root that signs end certificates directly, with no
        // intermediate authorities below it.
        val authority = HeldCertificate.Builder().certificateAuthority(0).build()
        // The subject alternative name must match the report server's host name, or hostname
        // verification rejects the connection.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("signage-api.example")
            .signedBy(authority).build()
        // false means the server speaks TLS directly instead of acting as a CONNECT proxy.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("{}")
        }
        // 443 is the default https port, so an https URL without a port lands here.
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        val trustStore = File.createTempFile("report-server", ".p12")
        // load(null, null) creates an empty store to hold the authority. The password used to
        // write it is the one set as trustStorePassword below.
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("report-server", authority.certificate)
            trustStore.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        // The default SSL context reads these three properties when it is first built.
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        SyncingService.getDeviceDetailsJson(app)
    }

    @After
    fun tearDown() {
        // Always stopped here, because heartbeatReportsScreenAndCurrentMedia ends with a heartbeat
        // started.
        HeartbeatManager.stop()
        server.shutdown()
        resetAppState()
    }

    /**
     * Waits up to 10 s for the next request and returns null on timeout. A body that isn't JSON
     * makes JSONObject throw.
     */
    private fun nextReport(): Pair<String, JSONObject>? =
        server.takeRequest(10, TimeUnit.SECONDS)?.let { it.path!! to JSONObject(it.body.readUtf8()) }

    @Test
    fun heartbeatReportsScreenAndCurrentMedia() {
        CurrentMediaInfo.playlistId = "pl9"
        CurrentMediaInfo.mediaId = "m9"
        // With 30 saved, the first report still arrives within nextReport's 10 s window.
        AppPreference(app).saveReportSubmitTime(30)
        HeartbeatManager.start(app)
        val (path, report) = nextReport()!!
        assertEquals("/api/v1/heartbeat/report/", path)
        // screen_id is the first 10 characters of the stored device hash.
        assertEquals(AppPreference(app).geDeviceHash().substring(0, 10), report.getString("screen_id"))
        assertEquals("pl9", report.getString("playlist_id"))
        assertEquals("m9", report.getString("media_id"))
        assertEquals(false, report.getBoolean("tv_state"))

        // With 0 saved, a restarted heartbeat sends nothing within one second.
        HeartbeatManager.stop()
        AppPreference(app).saveReportSubmitTime(0)
        HeartbeatManager.start(app)
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
    }

    @Test
    fun slideshowReportsEachSlideShown() {
        // 0 is the value shown above to send no heartbeat, so only playback reports should reach
        // the requests read below.
        AppPreference(app).saveReportSubmitTime(0)
        RoomManager.init(app) {}
        val downloads = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
        // The images sit in downloads before their rows are stored, as after a finished download.
        listOf("one.png", "two.png").forEach { makePng(File(downloads, it), "red") }
        runBlocking {
            RoomManager.getInstance().handlePlaylistData(listOf("one.png", "two.png").mapIndexed { i, name ->
                PlaylistData(id = "m$i", contentType = 2, autoReplayVideo = false, interval = 2, orderIndex = i,
                    slideContentUrl = "http://media.example/$name", playListID = "pl1")
            }, app)
        }
        val controller = Robolectric.buildActivity(SlideShowActivity::class.java).setup()
        try {
            // The counter reading 1/2 means the first slide is on screen.
            waitUntil("first slide") { controller.get().getFileInfoTxtV().text.startsWith("1/2") }
            // Moves the looper clock by the 2 s interval, which brings the second slide on.
            advance(Duration.ofSeconds(2))
            // One report per slide, in the order they were shown.
            for (mediaId in listOf("m0", "m1")) {
                val (path, report) = nextReport()!!
                assertEquals("/api/v1/playback/report/", path)
                assertEquals(mediaId, report.getString("media_id"))
                assertEquals("pl1", report.getString("playlist_id"))
                assertEquals(AppPreference(app).geDeviceHash().substring(0, 10), report.getString("screen_id"))
            }
        } finally {
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun cecHelpersRunCommandLinesAndAnswerObjectCalls() {
        // printf emits two lines in a shell and grep keeps the cec one. The expected result is
        // that line with its trailing newline.
        assertEquals(
            "cec: cec b rx len 3: 40 90 00\n",
            RootDeviceManager.executeCommandForCECreader(
                "printf 'boot\\ncec: cec b rx len 3: 40 90 00\\n' | grep cec", "cec: cec b rx len 3"
            )
        )
        val handler = RootDeviceManager.MaincallbackProxyListener()
        // A proxy sends hashCode and toString to its InvocationHandler, so these checks show the
        // handler answers them with its own hash and class name.
        val callback = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Runnable::class.java), handler)
        assertEquals(handler.hashCode(), callback.hashCode())
        assertTrue(callback.toString().contains("MaincallbackProxyListener"))
    }
}
