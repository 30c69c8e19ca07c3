package com.allalin.signage.managers

import com.allalin.signage.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class DownloadProgressListener(private val urlMd5: String,private val service: PlaylistService) : PlaylistService.ProgressListener {
    override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {
        // contentLength is -1 when the server sent no length, and 0 for an empty body; then
        // progress is reported as -1. For 512 of 2048 bytes, 100*512/2048 gives 25.
        val progress = if (contentLength > 0L) {
            (100 * bytesRead / contentLength).toInt()
        } else {
            -1 // Indicate unknown progress
        }
        println("progressprogress $urlMd5  $progress")
        // UI state is updated on the main thread; the status is set to completed once done is true.
        service.serviceScope.launch(Dispatchers.Main) {
            ensureActive()
            service.updateProgress(urlMd5, progress)
            if (done) service.updateStatus(urlMd5, service.getString(R.string.download_completed))
        }
    }
}
