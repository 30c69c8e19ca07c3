package com.allalin.signage.ui.activity

import com.allalin.signage.model.PlaylistData

/**
 * Maps a playlist entry to its slide file path.
 */
internal object PlayerErrorSlidePathTwo :
    (PlaylistData) -> CharSequence {
    override fun invoke(it: PlaylistData): CharSequence {
        return it.slideFilePath
    }
}
