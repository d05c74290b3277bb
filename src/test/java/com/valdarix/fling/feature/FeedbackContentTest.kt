/*
 * Drives the content feedback flow from its start dialog. Each test points fling.data at a fresh
 * temporary folder, starts MainActivity, opens FeedbackContentStartDialog, answers like, and waits
 * for the FeedbackContent sheet. Sending writes one JSON line to feedback_content.jsonl in that
 * folder. The tests read that line back and check the book, the like, the ticked variants, the
 * comment and the progress fields.
 */
package com.valdarix.fling.feature

import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.valdarix.fling.FlingApp
import com.valdarix.fling.MainActivity
import com.valdarix.fling.R
import com.valdarix.fling.closeStarted
import com.valdarix.fling.startAndCloseSplash
import com.valdarix.fling.feature.RecsTestSupport.waitFor
import com.valdarix.fling.feature.feedback_content.ui.FeedbackContentStartDialog
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@Config(application = FlingApp::class)
@LazyApplication(LazyApplication.LazyLoad.ON) // the app starts on the data folder that start() sets
class FeedbackContentTest {
    @After
    fun close() = closeStarted()

    /**
     * JUnit makes a new instance for each test, so each test gets its own folder and the single()
     * read below sees only its own line.
     */
    private val dataDir: File = Files.createTempDirectory("fling-data").toFile()
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // Set before startAndCloseSplash, because the lazily loaded app is created then and reads
        // this folder.
        System.setProperty("fling.data", dataDir.path)
        activity = startAndCloseSplash()
    }

    /** Opens the start dialog as the player does, answers like, and returns the feedback sheet's view. */
    private fun openSheet(): View {
        // The secondPointer value 75 comes back as audioProgressSec in the stored line.
        FeedbackContentStartDialog.newInstance("b1", position = 2, sourceFrom = "audio", secondPointer = 75)
            .show(activity.supportFragmentManager, "FeedbackContentStart")
        // waitFor polls until the dialog has created its view.
        waitFor("start dialog") { activity.supportFragmentManager.findFragmentByTag("FeedbackContentStart")?.view != null }
        activity.supportFragmentManager.findFragmentByTag("FeedbackContentStart")!!.requireView()
            .requireViewById<View>(R.id.btnLike).performClick()
        var sheet: View? = null
        waitFor("sheet") {
            sheet = (activity.supportFragmentManager.findFragmentByTag("FeedbackContent") as DialogFragment?)?.view
            // The sheet counts as open only once its content block is shown, not merely when its
            // view exists.
            sheet?.requireViewById<View>(R.id.blockContent)?.isShown == true
        }
        return sheet!!
    }

    private fun sent(sheet: View): JSONObject {
        sheet.requireViewById<View>(R.id.btnSendReview).performClick()
        waitFor("thanks") { sheet.requireViewById<View>(R.id.blockThanks).isShown }
        // single() fails unless the file holds exactly one line.
        return JSONObject(File(dataDir, "feedback_content.jsonl").readLines().single())
    }

    @Test
    fun sendingFeedbackStoresTheTickedReasonsAndCommentThenThanks() {
        val sheet = openSheet()
        RecsTestSupport.clickComposeText(sheet, "Characters")
        sheet.requireViewById<EditText>(R.id.etReview).setText("Loved the leads")
        val feedback = sent(sheet)
        assertEquals("b1", feedback.getString("bookId"))
        assertEquals(true, feedback.getBoolean("isLike"))
        assertEquals("[\"Characters\"]", feedback.getJSONArray("variants").toString())
        assertEquals("Loved the leads", feedback.getString("comment"))
        assertEquals(75, feedback.getInt("audioProgressSec"))
        // With an audio source the text progress is stored as -1.
        assertEquals(-1, feedback.getInt("textProgressPercent"))
    }

    @Test
    fun sendingWithNothingTickedOrTypedIsSentAsIs() {
        val feedback = sent(openSheet())
        assertEquals(0, feedback.getJSONArray("variants").length())
        // An empty comment is stored as an empty string, not left out.
        assertEquals("", feedback.getString("comment"))
    }
}
