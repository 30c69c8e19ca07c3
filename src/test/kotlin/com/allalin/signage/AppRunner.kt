/*
 * Drives MainActivityStatic and SlideShowActivity by hand inside one Robolectric test, acting as
 * the activity manager. It opens the settings dialog and submits a playlist URL, then in a fixed
 * loop starts any services the app asked for. It swaps to the slideshow when the main screen
 * starts it for a result, and hands the result back when the slideshow finishes. After each step
 * it describes the top screen as text, and prints and saves it only when that text differs from
 * the last one; video lengths come from ffprobe on the host.
 */
package com.allalin.signage

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.allalin.signage.ui.activity.MainActivityStatic
import com.allalin.signage.ui.activity.SlideShowActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Runs the app on Robolectric as a user does (build/run-app.sh starts it; the test command does
 * not): launch, D-pad UP, type the playlist URL, OK, then let the main looper run in step with the
 * clock, printing what the screen shows as it changes and saving a PNG of it now and then.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRunner {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        // Run length and screenshot folder come from system properties, defaulting to 120 seconds
        // and target/screens.
        val seconds = System.getProperty("signage.seconds", "120").toLong()
        val screens = File(System.getProperty("signage.screens", "target/screens")).apply { mkdirs() }
        // the host's part: Robolectric's MediaPlayer gets each file's real length from ffprobe
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(lengthMs(it), 0) }

        val main = Robolectric.buildActivity(MainActivityStatic::class.java).setup()
        advance(Duration.ofSeconds(1))
        main.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etPlayListUrl).setText(System.getProperty("signage.playlistUrl"))
        advance(Duration.ofMillis(100))
        save(dialog.window!!.decorView, File(screens, "settings-dialog.png"))
        (dialog.findViewById<View>(R.id.mcvOkText).parent as View).performClick()

        var slideshow: ActivityController<SlideShowActivity>? = null
        var shown = ""
        // Ten steps per second, so 120 seconds gives 1200 steps of 100 ms. The real sleep also
        // gives background threads, such as downloads, wall time to make progress.
        for (step in 1..seconds * 10) {
            Thread.sleep(100)
            advance(Duration.ofMillis(100))
            startServices()
            // Robolectric does not launch the requested activity itself, so the one
            // MainActivityStatic asked for is built here from its intent.
            shadowOf(main.get()).nextStartedActivityForResult?.let {
                main.pause().stop()
                slideshow = Robolectric.buildActivity(SlideShowActivity::class.java, it.intent).setup()
            }
            // A finishing slideshow's result code and data are delivered to the main activity as
            // onActivityResult would deliver them, then main is brought back to the foreground.
            slideshow?.get()?.takeIf { it.isFinishing }?.let {
                shadowOf(main.get()).receiveResult(Intent(it, SlideShowActivity::class.java), shadowOf(it).resultCode, shadowOf(it).resultIntent)
                slideshow!!.pause().stop().destroy()
                slideshow = null
                main.restart().resume()
            }
            val top: Activity = slideshow?.get() ?: main.get()
            val screen = if (top is SlideShowActivity) describe(top) else describe(main.get())
            // Output is named by the step count divided by 10, in whole seconds, so two changes
            // within the same second overwrite the same PNG.
            if (screen != shown) {
                shown = screen
                println("screen: ${step / 10}s $screen")
                save(top.window.decorView, File(screens, "screen-${step / 10}s.png"))
            }
        }
        slideshow?.pause()?.stop()?.destroy()
        main.pause().stop().destroy()
    }

    /** Services that the app started are created and started as Android would. */
    private fun startServices() {
        // Loops until the queue of started services is empty, since creating one service may queue
        // another.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<android.app.Service>
            // Each service is created and sent one start command with start id 1.
            Robolectric.buildService(type, intent).create().startCommand(0, 1)
        }
    }

    private fun describe(main: MainActivityStatic): String {
        val rows = main.findViewById<RecyclerView>(R.id.recyclerview).let { list ->
            if (list.visibility != View.VISIBLE) "" else (0 until list.childCount).joinToString(" | ", " downloads: ") {
                val row = list.getChildAt(it)
                "${row.findViewById<TextView>(R.id.titleTxtV).text} ${row.findViewById<ProgressBar>(R.id.progressBar).progress}% " +
                        "${row.findViewById<TextView>(R.id.tvDownloadStatus).text}"
            }
        }
        return "start screen: ${main.findViewById<TextView>(R.id.screenNotBoundTxt).text}$rows"
    }

    private fun describe(slideshow: SlideShowActivity): String {
        // The first visible view decides the label, checked in the order image, video, web page.
        val on = when {
            slideshow.getImage().visibility == View.VISIBLE -> "imgV"
            slideshow.findViewById<View>(R.id.textureViewContainer).visibility == View.VISIBLE -> "video"
            slideshow.findViewById<View>(R.id.webview).visibility == View.VISIBLE -> "webview"
            else -> "nothing"
        }
        val empty = slideshow.getEmptyPlayListTxtV().takeIf { it.visibility == View.VISIBLE }?.let { " (${it.text})" } ?: ""
        return "slideshow: ${slideshow.getFileInfoTxtV().text} on $on$empty"
    }

    private fun save(view: View, file: File) {
        // Views not yet laid out have zero size and cannot back a bitmap, so they are skipped.
        if (view.width == 0 || view.height == 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun lengthMs(source: DataSource): Int {
        // DataSource keeps the path in a private field, read here by reflection.
        val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
        val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path).start()
        // ffprobe prints the duration in seconds, so "12.5" becomes 12500 ms; output that is not a
        // number counts as one second.
        return ((probe.inputStream.readBytes().decodeToString().trim().toDoubleOrNull() ?: 1.0) * 1000).toInt()
    }
}
