/*
 * Posts the same FragmentCommandEvent twice and checks that MainActivity runs each one on its
 * supportFragmentManager, and that showSingle adds only one fragment under the tag "Congrats".
 */
package com.valdarix.fling

import android.os.Looper
import androidx.fragment.app.DialogFragment
import com.valdarix.fling.event.FragmentCommandEvent
import com.valdarix.fling.utils.showSingle
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = FlingApp::class)
class MainActivityTest {
    @After
    fun close() = closeStarted()

    @Test
    fun aFragmentCommandRunsOnTheActivitysFragmentManagerAndShowSingleShowsOncePerTag() {
        val fm = startAndCloseSplash().supportFragmentManager
        // Each command calls showSingle with the same tag, so the second one finds the first
        // dialog already added.
        repeat(2) { EventBus.getDefault().post(FragmentCommandEvent { DialogFragment().showSingle(it, "Congrats") }) }
        // Runs the posted events and the fragment transactions before the fragments are counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, fm.fragments.count { it.tag == "Congrats" })
    }
}
