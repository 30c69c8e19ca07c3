/*
 * Runs SlideShowActivity under Robolectric with PNG and MP4 files made by ffmpeg in the Downloads
 * folder and rows stored through RoomManager. It then checks what the screen shows. advance moves
 * the looper clock by hand, so slide intervals pass at once, while waitUntil only runs queued work
 * without moving the clock. The file-info text, in the form index/count filename, tells each test
 * which slide is on screen. setUp resets shared state, sets the report interval to 0 and makes
 * every video last one second. tearDown destroys whatever activity a test started.
 */
package com.allalin.signage

import android.app.Activity
import android.content.Context
import android.os.Environment
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.allalin.signage.database.RoomManager
import com.allalin.signage.databinding.RenameDialogBinding
import com.allalin.signage.managers.AppPreference
import com.allalin.signage.model.PlaylistData
import com.allalin.signage.model.RotateLayout
import com.allalin.signage.serivces.SyncingService
import com.allalin.signage.ui.activity.SlideShowActivity
import com.google.android.material.card.MaterialCardView
import java.io.File
import java.time.Duration
import java.util.Calendar
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SlideShowActivityTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<SlideShowActivity>? = null
    private lateinit var downloads: File

    @Before
    fun setUp() {
        resetAppState()
        downloads = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
        SyncingService.getDeviceDetailsJson(app)
        // 0 is the value ReportsTest shows to send no heartbeat.
        AppPreference(app).saveReportSubmitTime(0)
        RoomManager.init(app) {}
        // the host's part: Robolectric's MediaPlayer learns each video's length (1 s here)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        resetAppState()
    }

    /**
     * The defaults give a 3 s interval and no schedule. fromDate, toDate and days limit when the
     * slide may play.
     */
    private fun slide(
        id: String, name: String, type: Int, order: Int, interval: Int = 3,
        fromDate: String? = null, toDate: String? = null, days: String? = null
    ) = PlaylistData(
        id = id, contentType = type, autoReplayVideo = false, interval = interval, orderIndex = order,
        slideContentUrl = "http://media.example/$name", playListID = "pl1", filename = name,
        fromDate = fromDate, toDate = toDate, days = days
    )

    /**
     * Storing a list replaces the earlier rows, which newPlaylistPlaysFromTheNextRound relies on
     * when it expects 1/1 for the new slide.
     */
    private fun store(vararg slides: PlaylistData) = runBlocking {
        RoomManager.getInstance().handlePlaylistData(slides.toList(), app)
    }

    private fun start(): SlideShowActivity {
        controller = Robolectric.buildActivity(SlideShowActivity::class.java).setup()
        return controller!!.get()
    }

    /**
     * Reads the counter text, for example 2/3 two.png.
     */
    private fun SlideShowActivity.info() = getFileInfoTxtV().text.toString()

    @Test
    fun playsImagesForTheirIntervalThenVideoToItsEndAndRepeats() {
        makePng(File(downloads, "one.png"), "red")
        makePng(File(downloads, "two.png"), "blue")
        makeMp4(File(downloads, "clip.mp4"))
        // The images last 3 s and 2 s. The clip's length comes from the 1000 ms the media-info
        // provider reports.
        store(slide("a", "one.png", 2, 1, interval = 3), slide("b", "two.png", 2, 2, interval = 2), slide("c", "clip.mp4", 3, 3))
        val activity = start()

        waitUntil("first image") { activity.info() == "1/3 one.png" }
        assertEquals(View.VISIBLE, activity.getImage().visibility)
        assertTrue(activity.getImage().drawable != null)
        // After one.png's 3 s the second image is up at once, because advance runs every message
        // that falls due.
        advance(Duration.ofSeconds(3))
        assertEquals("2/3 two.png", activity.info())
        advance(Duration.ofSeconds(2))
        assertEquals("3/3 clip.mp4", activity.info())
        // A video hides the image view and shows the texture container.
        assertEquals(View.GONE, activity.getImage().visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.textureViewContainer).visibility)
        // The clip's 1 s length ends the round. The return to 1/3 is polled rather than asserted
        // at once.
        advance(Duration.ofSeconds(1))
        waitUntil("next round") { activity.info() == "1/3 one.png" }
    }

    @Test
    fun slidesOutsideTheirScheduleOrCorruptedAreSkipped() {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so % 7 + 1 gives tomorrow. For
        // example, Saturday 7 gives 1 and Tuesday 3 gives 4.
        val tomorrow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7 + 1
        listOf("past.png", "otherday.png", "ok.png").forEach { makePng(File(downloads, it), "green") }
        File(downloads, "broken.png").writeText("not an image")
        // Each slide has one outcome: a date range long past, a weekday other than today, an
        // unreadable image, and one playable slide.
        store(
            slide("a", "past.png", 2, 1, fromDate = "2020-01-01T00:00:00", toDate = "2020-01-02T00:00:00"),
            slide("b", "otherday.png", 2, 2, days = "$tomorrow"),
            slide("c", "broken.png", 2, 3),
            slide("d", "ok.png", 2, 4)
        )
        val activity = start()
        // 1/1 shows the count covers only the playable slide.
        waitUntil("only the valid slide") { activity.info() == "1/1 ok.png" }
        // The unreadable PNG ends up flagged corrupted in its row, which is found by polling the
        // database.
        waitUntil("corrupted flag stored") {
            runBlocking { RoomManager.getInstance().getAllPlaylistData().data!!.single { it.id == "c" }.corrupted }
        }
    }

    @Test
    fun emptyListShowsTextAndIsReadAgain() {
        val activity = start()
        // With no rows, the empty-playlist text appears instead of a slide.
        waitUntil("empty text") { activity.getEmptyPlayListTxtV().visibility == View.VISIBLE }
        assertEquals("Playlist is empty", activity.getEmptyPlayListTxtV().text.toString())
        makePng(File(downloads, "late.png"), "red")
        store(slide("a", "late.png", 2, 1))
        // 5 s of looper time is enough for the activity to read the list again and find the new
        // row.
        advance(Duration.ofSeconds(5))
        waitUntil("stored slide") { activity.info() == "1/1 late.png" }
        assertEquals(View.GONE, activity.getEmptyPlayListTxtV().visibility)
    }

    @Test
    fun newPlaylistPlaysFromTheNextRound() {
        makePng(File(downloads, "old.png"), "red")
        makePng(File(downloads, "new.png"), "blue")
        store(slide("a", "old.png", 2, 1, interval = 2))
        val activity = start()
        waitUntil("old slide") { activity.info() == "1/1 old.png" }
        // The updating text is visible while the first list plays.
        assertEquals(View.VISIBLE, activity.getUpdatingPlayListTxtV().visibility)
        assertEquals("Updating playlist", activity.getUpdatingPlayListTxtV().text.toString())

        store(slide("b", "new.png", 2, 1, interval = 2))
        // The ready flag is raised after the new rows are stored. The old slide keeps playing
        // until its 2 s are over.
        AppPreference(app).setNewPlaylistReady(true)
        advance(Duration.ofSeconds(2))
        waitUntil("new slide") { activity.info() == "1/1 new.png" }
        assertEquals(View.GONE, activity.getUpdatingPlayListTxtV().visibility)
    }

    @Test
    fun layoutTurnsByStoredAngle() {
        // Saved before start(), so the activity finds the angle when it is created.
        AppPreference(app).setPlaylistRotationAngel(90)
        val activity = start()
        val rotate = activity.findViewById<RotateLayout>(R.id.rotate_layout)
        assertEquals(90, rotate.angle)
        // At 90 degrees, a 1920x1080 box lays its child out 1080 wide and 1920 tall and then turns
        // it.
        rotate.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY))
        rotate.layout(0, 0, 1920, 1080)
        val child = rotate.getChildAt(0)
        assertEquals(1080, child.width)
        assertEquals(1920, child.height)
        assertEquals(90f, child.rotation)
    }

    private fun openSettings(activity: SlideShowActivity): RenameDialogBinding {
        // A DPAD_UP key-up opens the settings dialog.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP))
        // Starts from a known view and walks up to the card that is the binding's root. If no card
        // lies above it, the cast fails at the top of the tree.
        var root: View = ShadowDialog.getLatestDialog().findViewById(R.id.tvDeviceId)
        while (root !is MaterialCardView) root = root.parent as View
        return RenameDialogBinding.bind(root)
    }

    @Test
    fun settingsDialogKeepsPlayingOrReturnsWithChangedUrl() {
        AppPreference(app).savePlaylistUrl("http://signage.example/p/one/items")
        val activity = start()
        var dialog = openSettings(activity)
        dialog.etPlayListTimeInSecond.setText("20")
        // An empty report-time field is refused with a toast, and the stored delay stays at its
        // default of 60.
        dialog.etReportSubmitTimeSecond.setText("")
        dialog.mcvOk.performClick()
        assertEquals("Inputs cannot be empty", ShadowToast.getTextOfLatestToast())
        assertEquals(60, AppPreference(app).getCheckingLooperDelay())
        dialog.etReportSubmitTimeSecond.setText("25")
        // Valid inputs with the URL unchanged keep the slideshow running and store 20 as the
        // delay.
        dialog.mcvOk.performClick()
        assertFalse(activity.isFinishing)
        assertEquals(20, AppPreference(app).getCheckingLooperDelay())

        dialog = openSettings(activity)
        // A changed playlist URL is saved, and the activity finishes with RESULT_OK and
        // enableForDeleteFile set.
        dialog.etPlayListUrl.setText("http://signage.example/p/two/items")
        dialog.mcvOk.performClick()
        assertTrue(activity.isFinishing)
        assertEquals("http://signage.example/p/two/items", AppPreference(app).getPlaylistUrl())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("enableForDeleteFile", false))
    }
}
