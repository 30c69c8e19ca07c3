/*
 * Function object mapping a playlist item to its slide file path.
 */
package com.allalin.signage.ui.activity

import com.allalin.signage.model.PlaylistData

internal object SlideFilePath :
    (PlaylistData) -> CharSequence {
    override fun invoke(item: PlaylistData): CharSequence {
        return item.slideFilePath
    }
}
