/*
 * Boots the app under Robolectric, closes the splash, and lets a second of looper time pass. It
 * then checks that FlingApp is the application and that the library's "My books" text is shown.
 */
package com.valdarix.fling

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = FlingApp::class)
class AppStartTest {
    @After
    fun close() = closeStarted()

    @Test
    fun mainActivityStartsWithTheApplicationAndItsNavHost() {
        val activity = startAndCloseSplash()
        // Lets navigation and the first frames run before the window's texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(activity.application is FlingApp)
        assertTrue("My books" in Screens.visibleTexts(activity.window.decorView))
    }
}
