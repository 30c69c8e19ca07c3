/*
 * Re-encodes a video to 1080 lines with FFmpegKit. It tries the MediaCodec hardware encoder first
 * and, if that fails while the scope is still active, falls back to libx264 software encoding.
 * Each blocking run is stored on the service as videoTranscodeSession. After a final cancellation
 * check, success renames the entry to its _new.mp4 path, saves it through RoomManager and deletes
 * the given file. Failure logs FFmpeg's output and returns false.
 */
package com.allalin.signage.managers

import android.util.Log

import com.allalin.signage.database.RoomManager
import com.allalin.signage.model.PlaylistData
import com.arthenica.ffmpegkit.FFmpegKit

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive

suspend fun downscaleVideoTo1080p(
    scope: CoroutineScope,
    inputPath: String,
    outputPath: String,
    service: PlaylistService,
    playlistData: PlaylistData,
    file: File,
): Boolean {
    scope.coroutineContext.ensureActive()
    // scale=-2:1080 keeps the aspect ratio with an even width, so 3840x2160 becomes 1920x1080 and
    // 1280x1024 becomes 1350x1080.
    val command = listOf(
        "-hwaccel", "mediacodec",
        "-i", inputPath,
        "-c:v", "h264_mediacodec",
        "-b:v", "6M",
        "-vf", "scale=-2:1080",
        "-y", outputPath
    )
    // --- FIRST TRY (Hardware) ---
    var session = FFmpegKit.executeWithArguments(command.toTypedArray())
    service.videoTranscodeSession = session
    // --- IF HARDWARE FAILED → USE SOFTWARE ---
    if (!session.returnCode.isValueSuccess && scope.isActive) {
        // The software path forces exactly 1920x1080 whatever the source aspect, and also encodes
        // AAC audio at a baseline profile, level 4.0.
        val softwareCommand = listOf(
            "-y",
            "-loglevel", "verbose",
            "-i", inputPath,
            "-c:v", "libx264",
            "-b:v", "2500k",
            "-vf", "scale=1920:1080",
            "-profile:v", "baseline",
            "-level:v","4.0",
            "-preset", "veryfast",
            "-c:a", "aac",
            "-b:a", "128k",
            outputPath
        )
        session = FFmpegKit.executeWithArguments(softwareCommand.toTypedArray())
        service.videoTranscodeSession = session
    }
    // Check task cancellation after execution
    scope.coroutineContext.ensureActive()
    if (session.returnCode.isValueSuccess) {
        playlistData.apply {
            // replace changes every ".mp4" in the path, so "clip.mp4" becomes "clip_new.mp4".
            slideFilePath = playlistData.slideFilePath.replace(".mp4", "_new.mp4")
            filename = playlistData.filename?.replace(".mp4", "_new.mp4")
            RoomManager.getInstance().updateImageTypeToVideo(this)
            if (file.exists()) {
                file.delete()
            }
        }

        Log.d("FFmpeg", "Downscaled successfully: $outputPath")
        return true
    } else {
        Log.e("FFmpeg", "Downscale failed: ${session.returnCode.value}")
        Log.e("FFmpeg", "Logs: ${session.allLogsAsString}")
        return false
    }
}
