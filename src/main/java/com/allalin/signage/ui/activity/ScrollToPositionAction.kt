/*
 * Wraps the activity so a position callback smoothly scrolls its list.
 */
package com.allalin.signage.ui.activity

class ScrollToPositionAction(private val activity: MainActivityStatic) : (Int) -> Unit {
    override fun invoke(position: Int) {
        activity.recyclerview.smoothScrollToPosition(position)
    }
}
