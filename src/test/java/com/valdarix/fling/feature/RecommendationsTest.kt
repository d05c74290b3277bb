/*
 * Seeds a category, an author and four books through RecsTestSupport once the splash is closed,
 * then checks two recommendation pagers. The onboarding pager shows a book's stats, category,
 * description and content warnings, and it turns the page only on a horizontal drag. The
 * after-book dialog for the finished book "f" gives a different reason on each of its first three
 * pages. Its play button posts a PlayBookEvent and closes the dialog.
 */
package com.valdarix.fling.feature

import android.view.View
import androidx.navigation.findNavController
import androidx.viewpager2.widget.ViewPager2
import com.valdarix.fling.FlingApp
import com.valdarix.fling.MainActivity
import com.valdarix.fling.R
import com.valdarix.fling.closeStarted
import com.valdarix.fling.startAndCloseSplash
import com.valdarix.fling.Screens
import com.valdarix.fling.event.PlayBookEvent
import com.valdarix.fling.feature.RecsTestSupport.book
import com.valdarix.fling.feature.RecsTestSupport.drag
import com.valdarix.fling.feature.RecsTestSupport.waitFor
import com.valdarix.fling.feature.recommendations_after_book.RecommendationAfterBookDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = FlingApp::class)
class RecommendationsTest {
    @After
    fun close() = closeStarted()

    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = startAndCloseSplash()
        RecsTestSupport.category("c1", "Romance")
        RecsTestSupport.author("a1", "Jane Doe")
        // "f" is the finished book: first in series s1, by a1 and in c1, so "next" continues its
        // series and "same_author" shares its author and category.
        book("f", "Finished", "authorId" to "a1", "categoryIds" to listOf("c1"), "seriesId" to "s1", "seriesIndex" to 1)
        book("next", "Next In Series", "seriesId" to "s1", "seriesIndex" to 2, "rating" to 4.0)
        book("same_author", "By Jane", "authorId" to "a1", "rating" to 4.8, "viewCount" to 1500,
            "description" to "A long story", "spiceLevel" to 3, "categoryIds" to listOf("c1"),
            "contentWarnings" to mapOf("triggers" to listOf("Violence"), "endings" to listOf("Happy ending")))
        // "hot" has neither the series nor the author of "f"; only its view count and rating set
        // it apart.
        book("hot", "Hot Book", "viewCount" to 90000, "rating" to 4.5)
    }

    private fun texts(v: View) = Screens.visibleTexts(v)

    private fun pager(v: View) = v.requireViewById<ViewPager2>(R.id.recommendationsPager)

    @Test
    fun onboardingPagerShowsTheRecommendedBooksFromTheDatabase() {
        activity.findNavController(R.id.nav_host_fragment).navigate(R.id.nav_onboarding_recommendations)
        val root = activity.window.decorView
        waitFor("first page") { "By Jane" in texts(root) }
        // "1.5K" is the viewCount of 1500 as displayed, and "4.8" is the rating of "same_author".
        assertTrue(texts(root).containsAll(listOf("4.8", "1.5K", "Romance", "Listen", "Read", "A long story")))
        // The warnings are shown only after this click.
        root.requireViewById<View>(R.id.contentWarnings).performClick()
        assertTrue(texts(root).containsAll(listOf("Violence", "Happy ending")))

        val info = root.requireViewById<View>(R.id.bookInfo)
        // A mostly vertical drag of 200 px leaves the pager on page 0; the horizontal 250 px drag
        // that follows moves it to page 1.
        drag(info, 0f, -200f)
        assertEquals(0, pager(root).currentItem)
        drag(info, -250f, 0f)
        assertEquals(1, pager(root).currentItem)
    }

    @Test
    fun afterBookPagerTellsWhyEachBookIsRecommendedAndStartsIt() {
        // Collects the PlayBookEvents posted on the default EventBus while the subscriber is
        // registered.
        val started = ArrayList<PlayBookEvent>()
        val subscriber = object {
            @Subscribe fun on(e: PlayBookEvent) { started += e }
        }
        EventBus.getDefault().register(subscriber)
        val dialog = RecommendationAfterBookDialog.newInstance("f", showToast = false, isLastRead = false)
        dialog.show(activity.supportFragmentManager, "RecommendationsAfterBook")
        waitFor("dialog pages") { dialog.view?.let { pager(it).adapter != null } == true }
        val root = dialog.requireView()
        listOf("Continue the series", "More from Jane Doe", "You may also like").forEachIndexed { page, why ->
            pager(root).setCurrentItem(page, false)
            waitFor(why) { why in texts(root) }
        }
        // After the loop the resumed page fragment is the last one set, page 2, "You may also
        // like".
        val page = dialog.childFragmentManager.fragments.first { it.isResumed }
        page.requireView().requireViewById<View>(R.id.bookPlayButton).performClick()
        waitFor("player start") { started.isNotEmpty() }
        // That page offers "hot", and its play button posts exactly one event, for that book.
        assertEquals("hot", started.single().bookId)
        assertTrue(!dialog.isAdded)
        // The default EventBus serves every test in the run, so the subscriber is removed before
        // the test ends.
        EventBus.getDefault().unregister(subscriber)
    }
}
