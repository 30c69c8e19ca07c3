package com.allalin.signage

import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.allalin.signage.database.AppDatabase
import com.allalin.signage.database.RoomManager
import com.allalin.signage.managers.AppPreference
import com.allalin.signage.managers.PlaylistService
import java.io.File
import java.time.Duration
import java.util.Locale
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (without moving its clock) until the condition holds or 20 s pass. */
fun waitUntil(what: String, condition: () -> Boolean) {
    // Wall time is used because downloads and database work run on other threads, which the looper
    // clock does not drive.
    val end = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // The sleep gives background threads time to post their results.
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

/**
 * This moves the looper clock forward, running delayed tasks such as slide timers.
 */
fun advance(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

/** The app keeps its state in process-wide singletons; each test starts from a fresh process' state. */
fun resetAppState() {
    RoomManager.clear()
    // the library's singleton keeps the first test's Application
    LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    // This drops the cached database so the next test opens one for its own Application.
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    PlaylistService.IS_RUNNING.set(false)
    AppPreference.playlistResponse = null
    AppPreference.PLAYLIST_READY = false
    AppPreference.PLAYLIST_FAILED = false
    AppPreference.ACTIVITY_GO = true
    AppPreference.PLAYLIST_ANGEL = 0
    AppPreference.DEVICE_HASH = ""
    // A fixed locale keeps formatted numbers and dates the same on every host.
    Locale.setDefault(Locale.US)
}

/** Runs Debian's ffmpeg, as the app's FFmpegKit stand-in does, to make test media. */
fun ffmpeg(vararg args: String) {
    // -nostdin keeps ffmpeg off the test's stdin, and -y overwrites existing files.
    val process = ProcessBuilder(listOf("ffmpeg", "-nostdin", "-loglevel", "error", "-y") + args)
        .redirectErrorStream(true).start()
    // Output is read before waitFor, so a full pipe cannot block the process.
    val output = process.inputStream.readBytes().decodeToString()
    check(process.waitFor() == 0) { "ffmpeg failed: $output" }
}

fun makePng(file: File, color: String) =
    ffmpeg("-f", "lavfi", "-i", "color=c=$color:s=64x48", "-frames:v", "1", file.path)

/**
 * yuv420p is the pixel format that H.264 decoders accept most widely.
 */
fun makeMp4(file: File, size: String = "320x240", seconds: Int = 1) =
    ffmpeg("-f", "lavfi", "-i", "testsrc=s=$size:d=$seconds", "-pix_fmt", "yuv420p", file.path)
