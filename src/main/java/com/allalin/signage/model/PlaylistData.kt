package com.allalin.signage.model

data class PlaylistData(
    val id: String,
    var contentType: Int,
    var slideFilePath: String = "",
    val autoReplayVideo: Boolean,
    var interval: Int,
    var orderIndex: Int = 0,
    var slideContentUrl: String = "",
    var filename: String? = null,
    val fromDate: String? = null,
    val toDate: String? = null,
    val fromTime: String? = null,
    val toTime: String? = null,
    val days: String? = null,
    var corrupted: Boolean = false,
    val playListID: String,
    var currentPlayingFile: Boolean = false
) {
    /**
     * Starts false, so a slide stays out of getShownList until something sets this to true.
     */
    var allowToShow = false
    var message: String? = null
    var progress = 0
    var status = "Pending"
    var originalIndex = -1
}

/**
 * Keeps only slides that are not corrupted and have allowToShow set; an empty input or all-hidden
 * list gives an empty result.
 */
fun List<PlaylistData>.getShownList() = filterNot { it.corrupted || !it.allowToShow }.toList()
