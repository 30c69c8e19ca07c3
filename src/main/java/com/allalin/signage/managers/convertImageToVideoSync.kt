/*
 * Turns a still image into a fixed-length video with FFmpegKit. On success it points the playlist
 * entry at the .mp4, saves it through RoomManager and deletes the given file. The FFmpeg call
 * blocks until it finishes. Cancellation is checked before and after it, so a cancelled scope
 * throws instead of touching the record. A failed run logs FFmpeg's output and returns false,
 * leaving the record and the file unchanged.
 */
package com.allalin.signage.managers

import android.util.Log

import com.allalin.signage.database.RoomManager
import com.allalin.signage.model.PlaylistData
import com.arthenica.ffmpegkit.FFmpegKit

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

suspend fun convertImageToVideoSync(
    scope: CoroutineScope,
    resolution: Pair<Int, Int>,
    outputPath: String,
    inputPath: String,
    durationSeconds: Int,
    service: PlaylistService,
    playlistData: PlaylistData,
    file: File,
): Boolean {
    scope.coroutineContext.ensureActive()
    val (screenWidth, screenHeight) = resolution
    val output = File(outputPath)
    if (output.exists()) {
        output.delete()
    }
    // -loop 1 repeats the single frame at 30 fps for durationSeconds. The scale step fits the
    // image inside the screen and keeps its aspect, and pad centres it on black. For example, a
    // 1000x1000 image on a 1920x1080 screen becomes 1080x1080 with 420 px of black on each side.
    val command = listOf(
        "-loop", "1",
        "-i", inputPath,
        "-r", "30",
        "-t", durationSeconds.toString(),
        "-pix_fmt", "yuv420p",
        "-vf", "scale=$screenWidth:$screenHeight:force_original_aspect_ratio=decrease," +
                "pad=$screenWidth:$screenHeight:(ow-iw)/2:(oh-ih)/2:black",
        "-y", outputPath
    )
    Log.d("FFmpeg", "Executing command: $command")
    // The !! on the next line depends on this field having just been assigned.
    service.imageToVideoSession = FFmpegKit.executeWithArguments(command.toTypedArray())
    val session = service.imageToVideoSession!!
    val returnCode = session.returnCode
    // Check task cancellation after execution
    scope.coroutineContext.ensureActive()

    if (returnCode.isValueSuccess) {
        playlistData.apply {
            // replaceAfterLast swaps everything after the last dot, so "slides/a.jpg" becomes
            // "slides/a.mp4". A path with no dot is left as it is.
            slideFilePath =
                playlistData.slideFilePath.replaceAfterLast(".", "mp4") // swap extension
            filename = playlistData.filename?.replaceAfterLast(".", "mp4")
            RoomManager.getInstance().updateImageTypeToVideo(this)
            if (file.exists()) {
                file.delete()
            }
        }
        Log.d("FFmpeg", "Video created successfully at $outputPath")
        return true
    } else {
        Log.e("FFmpeg", "Failed: ${returnCode.value}")
        Log.e("FFmpeg", "Logs: ${session.allLogsAsString}")
        return false
    }
}
