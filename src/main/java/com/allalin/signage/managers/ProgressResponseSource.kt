package com.allalin.signage.managers

import java.io.IOException

import okio.Buffer
import okio.ForwardingSource
import okio.Source

/**
 * Progress Response Source
 * Source used by the ProgressResponseBody for tracking bytes read in a download
 * @param source Super parameter (required)
 * @param body The response body the progress is tracked on.
 */
class ProgressResponseSource(
    source: Source,
    private val body:
    PlaylistService.ProgressResponseBody
) :
    ForwardingSource(source) {
    /**
     * Total number of bytes that have been read.
     */
    var totalBytesRead: Long = 0
    /**
     * Overridden method from ForwardingSource
     *
     * @param sink      The sink.
     * @param byteCount The number of bytes to read
     * @return -1 if the we have reached the end of the stream, the bytes read otherwise.
     * @throws IOException
     */
    @Throws(IOException::class)
    override fun read(sink: Buffer, byteCount: Long): Long {
        // Read!
        val bytesRead = super.read(sink, byteCount)
        // Add total bytes read
        totalBytesRead += if (bytesRead == -1L) 0 else bytesRead
        // Update the progress listener
        body.progressListener.update(totalBytesRead, body.responseBody.contentLength(), bytesRead == -1L)
        return bytesRead
    }
}
