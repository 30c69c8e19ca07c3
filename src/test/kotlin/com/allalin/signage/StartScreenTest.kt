package com.allalin.signage

import android.os.Looper
import android.widget.TextView
import com.allalin.signage.managers.AppPreference
import com.allalin.signage.ui.activity.MainActivityStatic
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartScreenTest {
    @Test
    fun startScreenShowsNotBound() {
        val activity = Robolectric.buildActivity(MainActivityStatic::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Welcome", activity.findViewById<TextView>(R.id.welcomeTxtV).text.toString())
        assertEquals(
            "This screen is not bound to a playlist yet",
            activity.findViewById<TextView>(R.id.screenNotBoundTxt).text.toString()
        )
        assertEquals(
            "https://dev.signage-host.example/p/qwerty1/items",
            AppPreference(RuntimeEnvironment.getApplication()).getPlaylistUrl()
        )
    }
}
