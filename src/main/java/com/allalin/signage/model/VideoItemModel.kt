package com.allalin.signage.model

/**
 * The playlist, new file path and content type of a slide whose file FFmpeg has just replaced.
 */
class VideoItemModel {
    /**
     * Fields start as empty strings or 0 and are set one by one after construction.
     */
    var playlistID: String = ""
    var slideFilePath: String = ""
    var contentType: Int = 0
}
