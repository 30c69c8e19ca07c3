/*
 * Exercises MainActivityStatic on Robolectric against a MockWebServer. It covers the startup
 * fetch, comparing a fetched playlist with the stored one, status texts for failures and service
 * broadcasts, the settings dialog, language switching, scheduled restarts and cleanup after an
 * interrupted download. Each test starts from reset app state, and tearDown closes the activity
 * built by start. Fetches and services run on other threads, so their results are awaited with
 * waitUntil rather than asserted straight away.
 */
package com.allalin.signage

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.allalin.signage.database.RoomManager
import com.allalin.signage.databinding.RenameDialogBinding
import com.allalin.signage.managers.AppPreference
import com.allalin.signage.managers.PlaylistService
import com.allalin.signage.model.PlaylistData
import com.allalin.signage.ui.activity.MainActivityStatic
import com.allalin.signage.ui.activity.SlideShowActivity
import com.google.android.material.card.MaterialCardView
import java.io.File
import java.time.Duration
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityStaticTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * A fresh server per test; url builds paths of the form /p/<code>/items on it, the same shape
     * as the default playlist URL.
     */
    private val server = MockWebServer()
    private var controller: ActivityController<MainActivityStatic>? = null

    /**
     * One image entry whose media_url ends with "/"; its ids, timestamp, duration and rotation are
     * the values the tests below store or compare against.
     */
    private val playlistJson = """
        {"playlist_id": "pl1", "playlist_hash": "h1", "rotation_angle": "90", "timestamp_micros": 123,
         "title": "Lobby", "description": "d", "media_files": [
          {"media_id": "m1", "media_type": "image/png", "media_url": "http://media.example/a.png/",
           "title": "a.png", "thumbnail_url": "", "thumbnail_width": 0, "thumbnail_height": 0, "order": 1, "duration": 7}]}
    """

    @Before
    fun setUp() {
        resetAppState()
        server.start()
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        server.shutdown()
        resetAppState()
    }

    private fun start(): MainActivityStatic {
        controller = Robolectric.buildActivity(MainActivityStatic::class.java).setup()
        return controller!!.get()
    }

    private fun MainActivityStatic.status() = findViewById<TextView>(R.id.screenNotBoundTxt).text.toString()

    private fun url(code: String) = server.url("/p/$code/items").toString()

    @Test
    fun startStoresDefaultUrlAndFetchesAfterFiveSeconds() {
        val activity = start()
        assertEquals("Welcome", activity.findViewById<TextView>(R.id.welcomeTxtV).text.toString())
        assertEquals("This screen is not bound to a playlist yet", activity.status())
        // On first start the default URL is written to preferences; the test then points it at the
        // mock server before the 5-second wait runs out.
        assertEquals("https://dev.signage-host.example/p/qwerty1/items", AppPreference(app).getPlaylistUrl())

        AppPreference(app).savePlaylistUrl(url("abc"))
        server.enqueue(MockResponse().setResponseCode(404))
        // With no key pressed for 5 seconds, the activity fetches the saved URL. The 404 text
        // names the device by the path segment, so /p/abc/items yields "device abc".
        advance(Duration.ofSeconds(5))
        assertTrue(ShadowToast.showedToast("No key pressed within 5 seconds"))
        assertEquals("/p/abc/items", server.takeRequest().path)
        waitUntil("404 text") { activity.status() == "No configuration for device abc is present" }
    }

    @Test
    fun changedPlaylistIsStoredAndDownloadServiceStarted() {
        val activity = start()
        server.enqueue(MockResponse().setBody(playlistJson))
        activity.downloadAndParseJson(app, url("abc"))
        waitUntil("changed text") { activity.status() == "Playlist changed, refreshing the content" }
        waitUntil("stored playlist") { AppPreference(app).getPlaylistResponse() != null }
        // The download service is checked only after a further 2 seconds of clock time.
        advance(Duration.ofSeconds(2))
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(PlaylistService::class.java.name, started.component?.className)
        val slide = AppPreference(app).getPlaylistResponse()!!.slides!!.single()
        // The trailing "/" of media_url is dropped when stored.
        assertEquals("http://media.example/a.png", slide.slideContentUrl)
        // Media type image/png is stored as contentType 2, and duration 7 as interval 7. Rotation
        // "90" becomes the stored angle 90.
        assertEquals(2, slide.contentType)
        assertEquals("pl1", slide.playListID)
        assertEquals(7, slide.interval)
        assertEquals(90, AppPreference(app).getPlaylistRotationAngel())
        // A changed playlist leaves lastDownloadCompleted false until the service reports success.
        assertFalse(AppPreference(app).getLastDownloadCompleted())
    }

    @Test
    fun unchangedPlaylistOpensSlideshow() {
        // The stored ID "pl1" and timestamp 123 equal playlist_id and timestamp_micros in the
        // JSON, so the fetch counts as unchanged.
        AppPreference(app).savePlaylistID("pl1")
        AppPreference(app).setPlayListTimeStamp(123)
        val activity = start()
        server.enqueue(MockResponse().setBody(playlistJson))
        activity.downloadAndParseJson(app, url("abc"))
        waitUntil("no-change text") { activity.status() == "No changes in playlist, preparing to show" }
        waitUntil("slideshow") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        assertEquals(
            SlideShowActivity::class.java.name,
            shadowOf(activity).nextStartedActivityForResult.intent.component?.className
        )
        // Reading the hash twice returns "h1" both times, so a read does not consume the saved
        // value.
        repeat(2) { assertEquals("h1", AppPreference(app).getHash()) }
    }

    @Test
    fun fetchFailuresAreShown() {
        val activity = start()
        // Three failures in turn, each with its own status text: malformed JSON, a 404 and a
        // refused connection.
        server.enqueue(MockResponse().setBody("{ not json"))
        activity.downloadAndParseJson(app, url("abc"))
        waitUntil("syntax error") { activity.status() == "JSON syntax error" }

        server.enqueue(MockResponse().setResponseCode(404))
        activity.downloadAndParseJson(app, url("xyz"))
        waitUntil("404 text") { activity.status() == "No configuration for device xyz is present" }

        // The URL is built while the server still runs; after shutdown nothing listens on that
        // port, which the activity shows as waiting for network.
        val closed = url("abc")
        server.shutdown()
        activity.downloadAndParseJson(app, closed)
        waitUntil("network text") { activity.status() == "Waiting for network" }
    }

    @Test
    fun serviceBroadcastsAreShown() {
        val activity = start()
        val broadcasts = LocalBroadcastManager.getInstance(app)
        // Mimics the local broadcast of PlaylistService, with a success flag and an optional error
        // message.
        fun send(success: Boolean, error: String? = null) = broadcasts.sendBroadcast(
            Intent(PlaylistService.PLAY_LIST_RECEIVER)
                .putExtra(PlaylistService.EXTRA_IS_SUCCESS, success)
                .putExtra(PlaylistService.EXTRA_ERROR_MESSAGE, error)
        )
        // An error of exactly "404" gets its own text; any other message is shown followed by the
        // retry note.
        send(false, "404")
        waitUntil("404 error") { activity.status() == "Error 404: playlist not found" }
        send(false, "disk full")
        waitUntil("error") { activity.status() == "disk full\nWill try again after two seconds" }

        // Success with no rows in Room shows the empty text but still marks the screen bound and
        // the download complete.
        send(true)
        waitUntil("empty") { activity.status() == "Playlist is empty" }
        assertTrue(AppPreference(app).isPlaylistBound())
        assertTrue(AppPreference(app).getLastDownloadCompleted())

        // Storing one video row makes the next success broadcast open the slideshow instead of the
        // empty text.
        runBlocking {
            RoomManager.getInstance().handlePlaylistData(
                listOf(PlaylistData(id = "m1", contentType = 3, autoReplayVideo = false, interval = 5,
                    slideContentUrl = "http://media.example/v.mp4", playListID = "pl1")), app
            )
        }
        send(true)
        waitUntil("slideshow") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SlideShowActivity::class.java.name, started.intent.component?.className)
        // The slideshow is started for a result with request code 111.
        assertEquals(111, started.requestCode)
    }

    private fun openSettings(activity: MainActivityStatic): RenameDialogBinding {
        // DPAD_UP opens the settings dialog.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The binding is made on the first MaterialCardView found by walking up the parents from
        // tvDeviceId.
        var root: View = dialog.findViewById(R.id.tvDeviceId)
        while (root !is MaterialCardView) root = root.parent as View
        return RenameDialogBinding.bind(root)
    }

    @Test
    fun settingsDialogFillsSavesAndFetches() {
        val activity = start()
        val dialog = openSettings(activity)
        // The dialog shows the first 10 characters of the device hash after "Device ID: ".
        assertEquals(AppPreference(app).geDeviceHash().substring(0, 10), dialog.tvDeviceId.text.toString().removePrefix("Device ID: "))
        assertEquals("App version : ver 0.31, build 20251106", dialog.tvVersionName.text.toString())
        assertEquals("https://dev.signage-host.example/p/qwerty1/items", dialog.etPlayListUrl.text.toString())
        // Defaults: check interval 60 seconds, report time 30 seconds.
        assertEquals("60", dialog.etPlayListTimeInSecond.text.toString())
        assertEquals("30", dialog.etReportSubmitTimeSecond.text.toString())
        assertEquals(View.GONE, dialog.view1.visibility)
        // etAdvanceSetting shows view1 and hides view2; etBack reverses that.
        dialog.etAdvanceSetting.performClick()
        assertEquals(View.VISIBLE, dialog.view1.visibility)
        assertEquals(View.GONE, dialog.view2.visibility)
        dialog.etBack.performClick()
        assertEquals(View.GONE, dialog.view1.visibility)
        assertEquals(View.VISIBLE, dialog.view2.visibility)

        dialog.etPlayListUrl.setText(url("new"))
        dialog.etPlayListTimeInSecond.setText("15")
        dialog.checkboxResetAppTime.isChecked = true
        dialog.etResetAppTime.setText("3")
        dialog.etReportSubmitTimeSecond.setText("45")
        dialog.videoTranscoding.isChecked = true
        // Two 404s are queued, but after idling exactly one request arrives within a second, so
        // saving fetches the new URL once.
        repeat(2) { server.enqueue(MockResponse().setResponseCode(404)) }
        dialog.mcvOk.performClick()
        assertEquals(url("new"), AppPreference(app).getPlaylistUrl())
        assertEquals(15, AppPreference(app).getCheckingLooperDelay())
        assertEquals(3, AppPreference(app).getResetApptime())
        assertEquals(45, AppPreference(app).getReportSubmitTime())
        assertTrue(AppPreference(app).getEnableVideoTranscoding())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("/p/new/items", server.takeRequest().path)
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))

        // unchecking the daily restart clears its hour
        waitUntil("404 text") { activity.status() == "No configuration for device new is present" }
        openSettings(activity).run {
            checkboxResetAppTime.isChecked = false
            mcvOk.performClick()
        }
        assertEquals(0, AppPreference(app).getResetApptime())
    }

    @Test
    fun settingsDialogRejectsEmptyInputsAndStartsTheFetchLoop() {
        AppPreference(app).savePlaylistUrl(url("abc"))
        repeat(2) { server.enqueue(MockResponse().setResponseCode(404)) }
        val activity = start()
        // DPAD_RIGHT opens the system settings screen instead of the dialog.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        var dialog = openSettings(activity)
        dialog.etPlayListUrl.setText("")
        dialog.etPlayListTimeInSecond.setText("15")
        // An empty URL is refused with a toast and nothing is saved, not even the valid interval
        // 15, which stays 60.
        dialog.mcvOk.performClick()
        assertTrue(ShadowToast.showedToast("Inputs cannot be empty"))
        assertEquals(url("abc"), AppPreference(app).getPlaylistUrl())
        assertEquals(60, AppPreference(app).getCheckingLooperDelay())
        // Rejected input still leaves the fetch running on the saved URL.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("/p/abc/items", server.takeRequest().path)

        // the fetch loop runs on at the check interval
        waitUntil("404 text") { activity.status() == "No configuration for device abc is present" }
        // 60 seconds is the unchanged default interval; the second request to /p/abc/items shows
        // the loop still uses the old URL.
        advance(Duration.ofSeconds(60))
        assertEquals("/p/abc/items", server.takeRequest(5, TimeUnit.SECONDS)?.path)

        dialog = openSettings(activity)
        dialog.etPlayListUrl.setText(url("new"))
        // An empty report time is refused too, even with a valid URL field, so the URL stays the
        // old one.
        dialog.etReportSubmitTimeSecond.setText("")
        dialog.mcvOk.performClick()
        assertEquals("Inputs cannot be empty", ShadowToast.getTextOfLatestToast())
        assertEquals(url("abc"), AppPreference(app).getPlaylistUrl())
    }

    @Test
    fun languageChoiceRelabelsDialogAndStartScreen() {
        val activity = start()
        val dialog = openSettings(activity)
        // Spinner position 1 saves "ru" under app_lang; the open dialog and the activity behind it
        // are relabelled without being recreated.
        dialog.spinnerLanguage.setSelection(1)
        advance(Duration.ofMillis(100))
        waitUntil("saved language") {
            PreferenceManager.getDefaultSharedPreferences(app).getString("app_lang", "en") == "ru"
        }
        assertEquals("ОК", dialog.mcvOkText.text.toString())
        assertEquals("Выберите язык", dialog.etLanguage.text.toString())
        assertEquals("Добро пожаловать", activity.findViewById<TextView>(R.id.welcomeTxtV).text.toString())
    }

    @Test
    fun activityStartsInSavedLanguage() {
        // commit writes synchronously, so the language is saved before the activity is created;
        // its first layout and the 5-second toast are already in German.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_lang", "de").commit()
        val activity = start()
        assertEquals("Willkommen", activity.findViewById<TextView>(R.id.welcomeTxtV).text.toString())
        advance(Duration.ofSeconds(5))
        assertTrue(ShadowToast.showedToast("Innerhalb von 5 Sekunden keine Taste gedrückt"))
    }

    @Test
    fun restartsAreScheduled() {
        // hour 0 turns the daily restart off; the hour now running has begun, so it is scheduled for tomorrow
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY).takeIf { it != 0 } ?: 23
        // Besides the daily restart hour, saveResetAppHour(2) leads to a further restart broadcast
        // once 2 hours of clock time pass, checked at the end.
        AppPreference(app).saveResetApptime(hour)
        AppPreference(app).saveResetAppHour(2)
        val activity = start()
        val alarm = shadowOf(activity.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
        assertNotNull(alarm)
        // The expected trigger is today at hour:00:00, moved to tomorrow once that time has
        // passed; at 14:25 with hour 14 that is tomorrow at 14:00. Comparing whole seconds drops
        // milliseconds.
        val expected = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
            if (timeInMillis < System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1)
        }
        assertEquals(expected.timeInMillis / 1000, alarm!!.triggerAtMs / 1000)
        // Sending the pending intent by hand stands in for the alarm going off and must reach the
        // restart receiver.
        alarm.operation!!.send()
        waitUntil("restart receiver") {
            shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.any { it.action == "com.allalin.ACTION_RESTART" }
        }
        assertTrue(ShadowToast.showedToast("App is going Restart...."))

        // Broadcasts are cleared so the next check sees only restarts sent during the 2 hours
        // advanced.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents()
        advance(Duration.ofHours(2))
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.any { it.action == "com.allalin.ACTION_RESTART" })
        assertTrue(ShadowToast.showedToast("App is going to restart"))
    }

    @Test
    fun interruptedDownloadIsCleared() {
        // Sets up the state of a download cut short: the completed flag false, a partial file in
        // the downloads folder and a playlist row in Room.
        AppPreference(app).setLastDownloadCompleted(false)
        val leftover = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "half.mp4").apply { writeText("x") }
        RoomManager.init(app) {}
        runBlocking {
            RoomManager.getInstance().handlePlaylistData(
                listOf(PlaylistData(id = "m1", contentType = 3, autoReplayVideo = false, interval = 5,
                    slideContentUrl = "http://media.example/half.mp4", playListID = "pl1")), app
            )
        }
        // RoomManager is cleared after the row is stored, so the activity starts with RoomManager
        // cleared.
        RoomManager.clear()
        start()
        waitUntil("cleared") {
            // Passes only when the leftover file and every playlist row are both gone.
            !leftover.exists() && runBlocking { RoomManager.getInstance().getAllPlaylistData().data!!.isEmpty() }
        }
    }
}
