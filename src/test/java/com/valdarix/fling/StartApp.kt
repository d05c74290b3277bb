package com.valdarix.fling

import android.os.Looper
import android.view.View
import com.valdarix.fling.ui.splash.SplashRecommendationsDialog
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The start of tests that look at the library or open other screens: starts MainActivity (by [controller]) and, as a
 * user does, closes the splash recommendation that it opens over the library with the splash's close button.
 */
fun startAndCloseSplash(controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java)): MainActivity {
    val activity = controller.setup().get()
    val splash = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments
        .single { it is SplashRecommendationsDialog }
    splash.requireView().requireViewById<View>(R.id.closeButton).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    check(!splash.isAdded) { "the splash did not close" }
    return activity
}
