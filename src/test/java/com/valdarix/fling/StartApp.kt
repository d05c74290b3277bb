package com.valdarix.fling

import android.os.Bundle
import android.os.Looper
import android.view.View
import com.valdarix.fling.ui.splash.SplashRecommendationsDialog
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The activities that tests started. The EventBus is one for all the tests of a run, so a screen that a test leaves open
 * would answer a later test's events: [closeStarted] closes them (destroys them, dialogs too) as a test ends.
 */
private val started = mutableListOf<ActivityController<MainActivity>>()

/** Starts MainActivity by [controller] (restored from [saved] when given), to be closed by [closeStarted]. */
fun startMainActivity(
    controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java),
    saved: Bundle? = null,
): MainActivity =
    controller.also { started += it }.run { if (saved == null) setup() else setup(saved) }.get()

fun closeStarted() {
    started.forEach { it.close() }
    started.clear()
    shadowOf(Looper.getMainLooper()).idle() // what closing posts (Compose's last frame) runs before the next test
}

/**
 * The start of tests that look at the library or open other screens: starts MainActivity (by [controller]) and, as a
 * user does, closes the splash recommendation that it opens over the library with the splash's close button.
 */
fun startAndCloseSplash(controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java)): MainActivity {
    val activity = startMainActivity(controller)
    val splash = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments
        .single { it is SplashRecommendationsDialog }
    splash.requireView().requireViewById<View>(R.id.closeButton).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    check(!splash.isAdded) { "the splash did not close" }
    return activity
}
