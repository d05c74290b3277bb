/*
 * Checks the recommendation dialogs against a content store of three books written before the app
 * starts: the start-up splash that shows the best-rated book, and the not-fit sheet that offers
 * another book. A class-level setup writes content_store.json and sets fling.data; before each
 * test the app's sync must have stored all three books before the main activity starts. Dialogs
 * are read from the navigation host's child fragment manager and recognised by their visible
 * texts.
 */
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
import com.valdarix.fling.closeStarted
import com.valdarix.fling.feature.RecsTestSupport.waitFor
import com.valdarix.fling.startMainActivity
import com.valdarix.fling.ui.audio.AudioPlaybackViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@Config(application = FlingApp::class)
class SplashRecommendationsTest {
    @After
    fun close() = closeStarted()

    companion object {
        // Builds one "id": {...} JSON member with locale en, updatedAt 1 and one chapter; fields
        // is raw JSON placed after the chapters and a comma, so it must be key-value pairs with no
        // leading comma.
        private fun book(id: String, title: String, fields: String) = """"$id": {"locale": "en", "title": "$title", "updatedAt": 1,
            "chapters": [{"id": "$id-1", "title": "1", "text": "t", "audio": "a"}], $fields}"""

        @BeforeClass @JvmStatic
        fun contentStore() {
            val data = Files.createTempDirectory("fling-data").toFile()
            // "top" has the highest rating, 4.9, and is index 2 in series s1 beside "first" at
            // index 1, which matches the splash's "2 of 2"; "other" is the only book flagged new.
            File(data, "content_store.json").writeText("""{"books": {${book("first", "First Of Series", "\"rating\": 4.0, \"seriesId\": \"s1\", \"seriesIndex\": 1")},
                ${book("top", "Top Book", "\"rating\": 4.9, \"seriesId\": \"s1\", \"seriesIndex\": 2, \"description\": \"Best of all\"")},
                ${book("other", "Other Book", "\"rating\": 4.5, \"isNew\": true")}}}""")
            System.setProperty("fling.data", data.path)
        }

        @AfterClass @JvmStatic
        fun clear() {
            // Cleared after the whole class, so later test classes do not inherit this folder.
            System.clearProperty("fling.data")
        }
    }

    private lateinit var activity: MainActivity

    /** The app's start on the content store, once its books are synced. */
    @Before
    fun start() {
        // The activity starts only after the sync has stored all three en books, so the splash can
        // choose among them.
        waitFor("the sync") { (RuntimeEnvironment.getApplication() as FlingApp).localDbSync.flingLocalDb.getBooks("en").size == 3 }
        activity = startMainActivity()
    }

    /**
     * Read on each use, since a new activity is started before every test.
     */
    private val nav get() = activity.findNavController(R.id.nav_host_fragment)

    /** The dialog on top once it shows [title]. */
    private fun shown(title: String): DialogFragment {
        var dialog: DialogFragment? = null
        // The last dialog fragment is re-read on each poll, so a dialog added during the wait is
        // still found; it only counts once its view shows the title.
        waitFor(title) {
            dialog = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments
                .filterIsInstance<DialogFragment>().lastOrNull()
            dialog?.view?.let { title in Screens.visibleTexts(it) } == true
        }
        // waitFor returns only when the condition held, so dialog is set here.
        return dialog!!
    }

    /** Opens the dialog destination as the start command does and waits for its book. */
    private fun open(destination: Int, title: String, vararg args: Pair<String, Any?>): DialogFragment {
        // bundleOf turns the pairs into the destination's arguments, e.g. "prevBookId" to "top".
        nav.navigate(destination, bundleOf(*args))
        return shown(title)
    }

    private fun DialogFragment.tap(id: Int) = requireView().requireViewById<View>(id).performClick()

    @Test
    fun theStartShowsTheSplashWithTheBestRatedBookWhichListensOrCloses() {
        // No navigation here: the splash appears on its own at start.
        val splash = shown("Top Book")
        assertTrue(Screens.visibleTexts(splash.requireView()).containsAll(listOf("4.9", "2 of 2", "Best of all", "Listen", "Read")))
        splash.tap(R.id.bookPlayButton)
        // The splash leaving the fragment manager marks that the player took over.
        waitFor("player") { !splash.isAdded }
        // The playback view model is scoped to the activity, so the test reads the book id the
        // player was given.
        assertEquals("top", ViewModelProvider(activity)[AudioPlaybackViewModel::class.java].bookId)

        // Reopened through navigation, so the close button is tried on a fresh dialog.
        val closed = open(R.id.nav_splash_recommendations, "Top Book")
        closed.tap(R.id.closeButton)
        waitFor("closed") { !closed.isAdded }
    }

    @Test
    fun notFitOffersAnotherBookInsteadOfThePrevious() {
        // With "top" as the previous book the sheet must offer a different one; the test expects
        // "other", the new book rated 4.5.
        val sheet = open(R.id.nav_recommend_not_fit, "Other Book", "prevBookId" to "top")
        val texts = Screens.visibleTexts(sheet.requireView())
        assertTrue(texts.containsAll(listOf("New", "4.5", "Listen", "Read")))
        assertFalse("Top Book" in texts)
    }
}
