/*
 * Process-wide mutable playlist and media ids, each "unknown" until assigned.
 */
package com.allalin.signage.managers

object CurrentMediaInfo {
    var playlistId: String = "unknown"
    var mediaId: String = "unknown"
}
