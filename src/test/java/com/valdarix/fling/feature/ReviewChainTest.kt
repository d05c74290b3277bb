/*
 * Drives the end-of-book flow through real dialogs: a book review dialog whose dismissal opens the
 * app review dialog, whose own dismissal marks the hand-off. The test points the app at a fresh
 * data folder before launching it, checks the review written to book_reviews.jsonl, and checks
 * that the app review manager offers its prompt only once.
 */
package com.valdarix.fling.feature

import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import com.valdarix.fling.FlingApp
import com.valdarix.fling.R
import com.valdarix.fling.closeStarted
import com.valdarix.fling.startAndCloseSplash
import com.valdarix.fling.feature.RecsTestSupport.waitFor
import com.valdarix.fling.feature.appreview.AppReviewDialog
import com.valdarix.fling.feature.appreview.AppReviewManager
import com.valdarix.fling.ui.review.ReviewDialog
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@Config(application = FlingApp::class)
class ReviewChainTest {
    /**
     * Finishes whatever the test started, after each test.
     */
    @After
    fun close() = closeStarted()

    /** Leaving a finished book as the reader does: the book review, then the app review, then what follows. */
    @Test @LazyApplication(LazyApplication.LazyLoad.ON) // the app starts on the data folder set below
    fun bookReviewIsSavedAndHandsOverToTheAppReviewAskedOnce() {
        // The property is set before startAndCloseSplash, so the lazily loaded app reads this
        // folder when it is created.
        val dataDir = Files.createTempDirectory("fling-data").toFile()
        System.setProperty("fling.data", dataDir.path)
        val activity = startAndCloseSplash()
        val fm = activity.supportFragmentManager
        // The first onTextPlayerLeaving(true) on this manager supplies the app review dialog's
        // argument; the !! fails the test if nothing is returned.
        val manager = AppReviewManager(activity)
        var handedOver = false
        ReviewDialog.newInstance("b1").apply {
            // Set before show, so the chain is already in place when the user sends the review.
            setOnDismissListener {
                AppReviewDialog.newInstance(manager.onTextPlayerLeaving(true)!!, "b1", 4)
                    .apply { setOnDismissListener { handedOver = true } }
                    .show(fm, "App Review")
            }
        }.show(fm, ReviewDialog.KEY)
        // The dialog's view is created later on the looper, so the test waits for it before
        // touching its widgets.
        waitFor("book review") { fm.findFragmentByTag(ReviewDialog.KEY)?.view != null }
        val review = fm.findFragmentByTag(ReviewDialog.KEY)!!.requireView()
        review.requireViewById<RatingBar>(R.id.ratingBar).rating = 4f
        review.requireViewById<EditText>(R.id.etReview).setText("Great ending")
        review.requireViewById<View>(R.id.btnSend).performClick()

        // single() requires exactly one line: one send must write exactly one review record.
        val saved = JSONObject(File(dataDir, "book_reviews.jsonl").readLines().single())
        // The three fields joined into one string are checked in a single assertion, e.g. "b1 4
        // Great ending".
        assertEquals("b1 4 Great ending", "${saved.getString("bookId")} ${saved.getInt("rating")} ${saved.getString("comment")}")
        waitFor("app review") { fm.findFragmentByTag("App Review")?.view != null }
        fm.findFragmentByTag("App Review")!!.requireView().requireViewById<View>(R.id.btnRate).performClick()
        waitFor("hand-off") { handedOver }
        // A second call returns null because the app review was already asked once.
        assertNull(manager.onTextPlayerLeaving(true))
    }
}
