/*
 * Seeds the local database of the running test app with books, categories and authors, and gives
 * the feature tests shared helpers for waiting and touch input. Every helper advances the paused
 * Robolectric main looper itself, so queued UI work and posted callbacks run before it returns.
 * waitFor also sleeps the real thread between polls, so work on other threads can progress while
 * the looper clock moves.
 */
package com.valdarix.fling.feature

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.RuntimeEnvironment
import com.valdarix.fling.FlingApp
import com.valdarix.fling.firerepository.pdo.AuthorPdo
import com.valdarix.fling.firerepository.pdo.BookPdo
import com.valdarix.fling.firerepository.pdo.CategoryPdo
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Test helpers: the user's books in the local database, waiting for background loads, touches. */
object RecsTestSupport {
    /**
     * Looked up on each access rather than cached, so each test reaches the database of the
     * application it is running with.
     */
    private val db get() = (RuntimeEnvironment.getApplication() as FlingApp).localDbSync.flingLocalDb

    /**
     * Every book gets locale "en", the given title and one minimal chapter; map + keeps the right
     * side on equal keys, so a field passed in fields, e.g. "title", replaces the default.
     */
    fun book(id: String, title: String, vararg fields: Pair<String, Any?>) = db.updateBook(
        "en", BookPdo(id, mapOf("locale" to "en", "title" to title, "chapters" to listOf(mapOf("id" to "c", "title" to "1", "text" to "t", "audio" to "a"))) + fields)
    )

    fun category(id: String, name: String) = db.updateCategory("en", CategoryPdo(id, mapOf("name" to name)))
    fun author(id: String, name: String) = db.updateAuthor("en", AuthorPdo(id, mapOf("name" to name)))

    /**
     * Polls up to 200 times, each round advancing the looper clock by 20 ms and then sleeping 10
     * ms, so it gives up after 4 s of looper time; cond is checked only after idling, so even a
     * condition already true costs one round.
     */
    fun waitFor(what: String, cond: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (cond()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** A finger drag across [v] from its centre by (dx, dy), in steps. */
    fun drag(v: View, dx: Float, dy: Float) {
        // Touch coordinates are relative to the view, so its centre is half its width and height.
        val x = v.width / 2f
        val y = v.height / 2f
        fun send(action: Int, fx: Float, fy: Float) {
            val t = SystemClock.uptimeMillis()
            // Down time and event time are both "now" for each event, and the meta state is 0.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, fx, fy, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
        send(MotionEvent.ACTION_DOWN, x, y)
        // Ten moves at tenths of the way: with dx = 100 the x offsets are 10, 20, … 100, so the
        // last move already reaches the point where the up event lands.
        for (i in 1..10) send(MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10)
        send(MotionEvent.ACTION_UP, x + dx, y + dy)
        // A final second of looper time lets animations started by the release run to their end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Clicks the Compose element under [root] that holds [text]. */
    fun clickComposeText(root: View, text: String) {
        // True if this node or any descendant has a text exactly equal to text, not merely
        // containing it.
        fun holds(n: SemanticsNode): Boolean =
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true || n.children.any(::holds)
        // Children are searched first, so the deepest clickable node whose subtree holds the text
        // wins over a clickable ancestor.
        fun find(n: SemanticsNode): SemanticsNode? =
            n.children.firstNotNullOfOrNull(::find) ?: n.takeIf { it.config.getOrNull(SemanticsActions.OnClick) != null && holds(it) }
        // Collects the Compose roots in the view tree; the search stops at a ViewRootForTest and
        // does not look inside it.
        fun roots(v: View): List<ViewRootForTest> = when (v) {
            is ViewRootForTest -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
            else -> emptyList()
        }
        val node = roots(root).firstNotNullOfOrNull { find(it.semanticsOwner.unmergedRootSemanticsNode) }
            ?: throw AssertionError("no clickable '$text'")
        // Runs the click action directly on the semantics node instead of dispatching touches,
        // then drains the main looper so its effects show.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
