/*
 * Stores each playlist slide as a Room row, mapping some properties to differently named columns,
 * with runtime-only state kept outside the table.
 */
package com.allalin.signage.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = "PlaylistData")
data class PlaylistData(
    @PrimaryKey
    val id: String,
    var contentType: Int,
    @ColumnInfo(name = "localURL")
    var slideFilePath: String = "",
    val autoReplayVideo: Boolean,
    @ColumnInfo(name = "intervalTime")
    var interval: Int,
    @ColumnInfo(name = "playlistOrder")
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
    @ColumnInfo(name = "isPlayingFile")
    var currentPlayingFile: Boolean = false
) {
    @Ignore
    var allowToShow = false
    @Ignore
    var message: String? = null
    @Ignore
    var progress = 0
    @Ignore
    var status = "Pending"
    @Ignore
    var originalIndex = -1
}

/**
 * Keeps slides that are allowed to show and not corrupted, preserving order; an empty list yields
 * an empty list.
 */
fun List<PlaylistData>.getShownList() = filterNot { it.corrupted || !it.allowToShow }.toList()
