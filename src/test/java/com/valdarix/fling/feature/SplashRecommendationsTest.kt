package com.valdarix.fling.feature

import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import com.valdarix.fling.FlingApp
import com.valdarix.fling.MainActivity
import com.valdarix.fling.R
import com.valdarix.fling.Screens
import com.valdarix.fling.feature.RecsTestSupport.book
import com.valdarix.fling.feature.RecsTestSupport.waitFor
import com.valdarix.fling.ui.audio.AudioPlaybackViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = FlingApp::class)
class SplashRecommendationsTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        book("first", "First Of Series", "rating" to 4.0, "seriesId" to "s1", "seriesIndex" to 1)
        book("top", "Top Book", "rating" to 4.9, "seriesId" to "s1", "seriesIndex" to 2, "description" to "Best of all")
        book("other", "Other Book", "rating" to 4.5, "isNew" to true)
    }

    private val nav get() = activity.findNavController(R.id.nav_host_fragment)

    /** Opens the dialog destination as the start command does and waits for its book. */
    private fun open(destination: Int, title: String, vararg args: Pair<String, Any?>): DialogFragment {
        nav.navigate(destination, bundleOf(*args))
        var dialog: DialogFragment? = null
        waitFor(title) {
            dialog = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments
                .filterIsInstance<DialogFragment>().lastOrNull()
            dialog?.view?.let { title in Screens.visibleTexts(it) } == true
        }
        return dialog!!
    }

    private fun DialogFragment.tap(id: Int) = requireView().requireViewById<View>(id).performClick()

    @Test
    fun splashShowsTheBestRatedBookAndListensOrCloses() {
        val splash = open(R.id.nav_splash_recommendations, "Top Book")
        assertTrue(Screens.visibleTexts(splash.requireView()).containsAll(listOf("4.9", "2 of 2", "Best of all", "Listen", "Read")))
        splash.tap(R.id.bookPlayButton)
        waitFor("player") { !splash.isAdded }
        assertEquals("top", ViewModelProvider(activity)[AudioPlaybackViewModel::class.java].bookId)

        val closed = open(R.id.nav_splash_recommendations, "Top Book")
        closed.tap(R.id.closeButton)
        waitFor("closed") { !closed.isAdded }
    }

    @Test
    fun notFitOffersAnotherBookInsteadOfThePrevious() {
        val sheet = open(R.id.nav_recommend_not_fit, "Other Book", "prevBookId" to "top")
        val texts = Screens.visibleTexts(sheet.requireView())
        assertTrue(texts.containsAll(listOf("New", "4.5", "Listen", "Read")))
        assertFalse("Top Book" in texts)
    }
}
