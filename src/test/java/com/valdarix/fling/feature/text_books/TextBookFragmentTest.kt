/*
 * Robolectric tests that drive the book reader end to end. Each test starts MainActivity, or
 * reuses it, and navigates to the text-book destination with bookId "lighthouse" plus optional
 * arguments. It waits until an expected paragraph opening is visible, then acts through clicks,
 * synthetic touches, scrolls and direct calls. It checks visible texts, view state, stored
 * preferences, fragment tags and back-stack destinations. The helpers share the lazily filled
 * activity field, and every wait advances the paused main looper through idle(), so posted and
 * delayed work runs. Class setup points the fling.data system property at the example folder; one
 * test points it at a temporary copy and then restores it by calling data().
 */
package com.valdarix.fling.feature.text_books

import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.MediaItem
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.valdarix.fling.FlingApp
import com.valdarix.fling.FlingParams
import com.valdarix.fling.MainActivity
import com.valdarix.fling.R
import com.valdarix.fling.Screens
import com.valdarix.fling.TestAudio
import com.valdarix.fling.closeStarted
import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.domain.data.RewardType
import com.valdarix.fling.domain.usecase.EpisodeProgress
import com.valdarix.fling.event.LeaveBookEvent
import com.valdarix.fling.feature.RecsTestSupport.book
import com.valdarix.fling.startMainActivity
import com.valdarix.fling.stub.billing.StoreBilling
import com.valdarix.fling.ui.audio.PlaylistFragment
import com.valdarix.fling.utils.getAttrColor
import java.io.File
import java.lang.ref.WeakReference
import java.time.Duration
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog

/** The reader on the README's example book (examples/reader-data: three chapters). */
@RunWith(RobolectricTestRunner::class)
@Config(application = FlingApp::class)
class TextBookFragmentTest {
    @After
    fun close() = closeStarted()

    /**
     * Class-wide setup: the property is set once before the first test and cleared after the last,
     * so every test reads the example data unless it overrides the property itself.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun data() {
            // A relative File resolves against the working directory, so these tests must run from
            // the module root, where examples/reader-data is.
            System.setProperty("fling.data", File("examples/reader-data").absolutePath)
        }

        @AfterClass @JvmStatic
        fun clear() {
            System.clearProperty("fling.data")
        }
    }

    /**
     * Filled by open() on first use; a helper that touches it before open() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity

    /**
     * Moves the paused main looper's clock forward by ms (default 100) and runs whatever falls
     * due, so postDelayed work and animations advance without real waiting.
     */
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Polls up to 100 rounds, each idling 100 ms of looper time and then sleeping 50 ms of real
     * time for background threads. That bounds the wait at about 10 s of looper time and 5 s of
     * wall time, after which it fails and lists the visible texts.
     */
    private fun until(what: String, check: () -> Boolean) {
        repeat(100) {
            idle()
            // An exception inside check, such as a !! on a view or fragment that does not exist
            // yet, counts as "not ready" rather than failing the test.
            if (runCatching(check).getOrDefault(false)) return
            Thread.sleep(50)
        }
        error("timed out waiting for $what; texts: ${texts()}")
    }

    private fun texts() = Screens.visibleTexts(activity.window.decorView)

    /**
     * The !! turns a missing id into a NullPointerException at the call site instead of later.
     */
    private fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!

    /**
     * The reader is a child of the nav host, the primary navigation fragment. single() throws when
     * no TextBookFragment is attached or more than one is, and inside until() that only means "not
     * yet".
     */
    private fun reader() = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments
        .filterIsInstance<TextBookFragment>().single()

    /** Starts the app (unless started) and opens the reader on the example book. */
    private fun open(vararg args: Pair<String, Any>, shows: String) {
        // The activity starts only once per test; later calls in the same test navigate again on
        // the same activity.
        if (!::activity.isInitialized) activity = startMainActivity()
        // bundleOf puts the pairs in order, so a bookId passed in args replaces the default
        // "lighthouse", as the series test does with "fox".
        activity.findNavController(R.id.nav_host_fragment).navigate(R.id.nav_text_book, bundleOf("bookId" to "lighthouse", *args))
        // startsWith lets shows be just the opening words of a longer paragraph.
        until(shows) { texts().any { it.startsWith(shows) } }
        idle(800) // the reader's own scroll to the saved place
    }

    /** Taps Read on the book's page (the playlist dialog) that is open. */
    private fun readFromTheBooksPage() {
        // The book's page is the PlaylistFragment child of the nav host. first throws
        // NoSuchElementException if the page is not attached yet, which is why callers idle before
        // calling this.
        val page = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments.first { it is PlaylistFragment }
        (page as DialogFragment).dialog!!.requireViewById<View>(R.id.book_read_button).performClick()
    }

    private fun leave() {
        // Going through the dispatcher runs the reader's own back callbacks, as a system back
        // press would.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    private fun tap(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    /** A tap on the text list at [fraction] of the screen's height. */
    private fun tapText(fraction: Float) {
        val list = view<RecyclerView>(R.id.text_recycler)
        // y is computed from the decor view's height but dispatched in the list's own coordinates;
        // for example, 0.9 on an 800 px window gives y = 720.
        val y = activity.window.decorView.height * fraction
        val at = SystemClock.uptimeMillis()
        // A DOWN and an UP at the same point, 50 ms apart, read as a single tap rather than a drag
        // or a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100f, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 100f, y, 0))
        // 500 ms of looper time lets a page scroll or bar animation started by the tap finish.
        idle(500)
    }

    @Test
    fun opensAtTheChapterTapsPageAndToggleTheBarsAndTheInstructionShowsOnce() {
        // numberChapter is zero-based: 1 opens the second of three chapters, labelled 66% because
        // 2/3 is cut to a whole number.
        open("numberChapter" to 1, shows = "It did not rise with the swell")
        assertTrue(texts().toString(), "Chapter 2 of 3 · 66%" in texts())
        assertEquals(View.VISIBLE, view<View>(R.id.tap_instruction).visibility)
        tap(R.id.instr_close_button)
        assertEquals(View.GONE, view<View>(R.id.tap_instruction).visibility)
        leave()

        // The instruction closed once stays hidden on a later opening, even of another chapter.
        open("numberChapter" to 0, shows = "The wind came off the sea")
        assertEquals(View.GONE, view<View>(R.id.tap_instruction).visibility)
        val list = view<RecyclerView>(R.id.text_recycler)
        // A tap low on the screen pages forward, a tap high pages back to the top, and a tap in
        // the middle hides both bars and then shows them again.
        tapText(0.9f)
        assertTrue(list.computeVerticalScrollOffset() > 0)
        tapText(0.15f)
        assertEquals(0, list.computeVerticalScrollOffset())
        tapText(0.5f)
        assertFalse(view<View>(R.id.text_tabbar).isShown)
        assertFalse(view<View>(R.id.toolbar).isShown)
        tapText(0.5f)
        assertTrue(view<View>(R.id.text_tabbar).isShown)
    }

    @Test
    fun sizeFontAndModeAreAppliedAndKept() {
        open(shows = "The wind came off the sea")
        tap(R.id.instr_close_button)
        tap(R.id.tab_font)
        assertTrue(view<View>(R.id.font_size_picker).isShown)
        val seekBar = view<SeekBar>(R.id.font_seekbar)
        // Calls the listener directly with fromUser = true, as a user drag would, at progress 100;
        // after reopening, the paragraph is expected at 25 sp.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 100, true)
        tap(R.id.chipFontClassic)
        tap(R.id.tab_mode)
        val inverted = activity.getAttrColor(R.attr.bgScreenReadingInverted)
        // Reading mode replaces the root's background with the theme's inverted reading color.
        assertEquals(inverted, (view<View>(R.id.root_layout).background as ColorDrawable).color)
        leave()

        open(shows = "The wind came off the sea")
        val list = view<RecyclerView>(R.id.text_recycler)
        // Only attached rows are children, so this depends on the first paragraph being on screen,
        // which it is right after opening chapter 1.
        val paragraph = (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<TextView>()
            .first { it.text.startsWith("The wind came") }
        // textSize is in pixels, so 25 sp is converted with scaledDensity, with 0.5 px of
        // tolerance.
        assertEquals(25f * activity.resources.displayMetrics.scaledDensity, paragraph.textSize, 0.5f)
        assertEquals(100, view<SeekBar>(R.id.font_seekbar).progress)
        assertEquals(inverted, (view<View>(R.id.root_layout).background as ColorDrawable).color)
        // The chosen font is also kept in the reader's AppLocalStorage, not only in the view.
        assertEquals(com.valdarix.fling.feature.text_books.data.TextReaderFonts.CLASSIC.id, reader().appLocalStorage.savedFontReader.id)
    }

    @Test
    fun theChapterListJumpsToATappedChapter() {
        open(shows = "The wind came off the sea")
        tap(R.id.tab_episodes)
        val episodes = view<RecyclerView>(R.id.episodes_recycler)
        // Adapter position 4 is the third chapter's row: two button rows come first, so the
        // chapters sit at positions 2, 3 and 4.
        episodes.scrollToPosition(4)
        // scrollToPosition only requests a layout, so the test waits until the view holder exists.
        until("the chapter list") { episodes.findViewHolderForAdapterPosition(4) != null }
        assertTrue(texts().toString(), "Chapter 3" in texts())
        episodes.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        until("chapter 3") { texts().any { it.startsWith("The storm blew itself out") } }

        // A list of another length than the one before it inserts or removes the rows past the shorter one.
        var rows = 0
        // A detached second adapter, used only to watch the notifications its episodes setter
        // sends.
        val other = TextEpisodesAdapter(reader(), false, null)
        other.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { rows += itemCount }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { rows -= itemCount }
        })
        other.episodes = reader().episodesAdapter!!.episodes
        // From no rows to the reader's five entries arrives as five insertions; cutting the list
        // to three then removes two, which leaves 3.
        assertEquals(5, rows)
        other.episodes = other.episodes.take(3)
        assertEquals(3, rows)
        // The adapter check changes nothing on screen: the reader is still at the end of chapter
        // 3.
        assertTrue("Chapter 3 of 3 · 100%" in texts())

        // Offline, a chapter that is not downloaded does not open: the offline message shows instead.
        val connectivity = activity.getSystemService(android.net.ConnectivityManager::class.java)
        // Every registered network callback is told that its network was lost, so the app treats
        // the device as offline.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(org.robolectric.shadows.ShadowNetwork.newInstance(1)) }
        idle()
        tap(R.id.tab_episodes)
        episodes.scrollToPosition(2)
        until("the chapter list") { episodes.findViewHolderForAdapterPosition(2) != null }
        // Position 2 is chapter 1, which is not downloaded.
        episodes.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        until("the offline message") { activity.getString(R.string.playback_offline) in texts() }
        // The reader stays on the chapter it was showing.
        assertTrue("Chapter 3 of 3 · 100%" in texts())
    }

    @Test @Config(qualifiers = "h360dp") // a screen shorter than half the chapter
    fun theReadChaptersRowInTheChapterListFollowsTheReading() {
        open(shows = "The wind came off the sea")
        tap(R.id.tab_episodes)
        val episodes = view<RecyclerView>(R.id.episodes_recycler)
        until("the chapter list") { episodes.findViewHolderForAdapterPosition(2) != null }
        // the first chapter's row comes after the two button rows
        fun bar() = episodes.findViewHolderForAdapterPosition(2)!!.itemView.requireViewById<SeekBar>(R.id.chapter_audio_seekbar).progress
        val text = view<RecyclerView>(R.id.text_recycler)
        // Scrolling one screen height lands strictly inside the chapter, because the screen is
        // shorter than half of it.
        text.scrollBy(0, text.height)
        idle(500)
        assertTrue(bar() in 1..99)
        text.scrollToPosition(text.adapter!!.itemCount - 1)
        idle(500)
        // Reaching the last item counts as the chapter fully read.
        assertEquals(100, bar())
    }

    @Test
    fun aReaderLeftForAnotherKeepsNoneOfItsViews() {
        open(shows = "The wind came off the sea")
        // A weak reference lets the test see whether anything still holds the first reader's view
        // after a second reader replaces it.
        val left = WeakReference(reader().requireView())
        tap(R.id.tab_episodes)
        tap(R.id.book_header)
        idle(1000)
        readFromTheBooksPage()
        // reader() throws while two readers overlap or none is attached; until() treats that as
        // not yet.
        until("the book's second reader") { reader().view.let { it != null && it !== left.get() } }
        // Several collections with idles between them, because a single System.gc() call does not
        // guarantee a collection.
        repeat(10) {
            System.gc()
            idle()
        }
        assertNull(left.get())
    }

    @Test
    fun progressIsSavedOnLeavingAndRestoredOnReopening() {
        open(shows = "The wind came off the sea")
        tap(R.id.instr_close_button)
        val list = view<RecyclerView>(R.id.text_recycler)
        // Scrolls to the chapter's last item, so the saved place on leaving is far from the top.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        idle(500)
        leave()
        // Reopening without numberChapter must show a later paragraph, which proves the reader
        // restored the saved place rather than opening at the top.
        open(shows = "Then she saw the second light")
        val first = (view<RecyclerView>(R.id.text_recycler).layoutManager as androidx.recyclerview.widget.LinearLayoutManager)
            .findFirstVisibleItemPosition()
        assertTrue("reopened at item $first", first > 0)
    }

    @Test
    fun nextAndPreviousChapterAndTheBuyBookSheetWithoutTime() {
        open(shows = "The wind came off the sea")
        tap(R.id.instr_close_button)
        val list = view<RecyclerView>(R.id.text_recycler)
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        idle(500)
        tap(R.id.btn_next_chapter)
        until("chapter 2") { texts().any { it.startsWith("It did not rise with the swell") } }
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        idle(500)
        tap(R.id.btn_prev_chapter)
        until("chapter 1") { texts().any { it.startsWith("The wind came off the sea") } }

        // No free time left, an unbought book, no premium: "no minutes left" and its offer instead of the next chapter.
        reader().timeBalanceManager.takeTimeIfAnyCheckHasMore(Int.MAX_VALUE)
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        idle(500)
        // At the chapter's end the go-ad-free offer replaces the next-chapter button; tapping it
        // adds the paywall tagged "offer for ads" under the reader.
        tap(R.id.btn_go_ad_free)
        assertNotNull(reader().childFragmentManager.findFragmentByTag("offer for ads"))
        // The offer does not move the reader on from chapter 1.
        assertTrue("Chapter 1 of 3 · 33%" in texts())
    }

    /** Taps the first chapter's download button in the chapter list; gives the list. */
    private fun downloadFirstChapter(): View {
        tap(R.id.tab_episodes)
        val episodes = view<RecyclerView>(R.id.episodes_recycler)
        // Waits for the first download button to be laid out; findViewById returns the first match
        // in the list, which is the first chapter's row.
        until("the chapter list") { episodes.findViewById<View>(R.id.chapter_download_button) != null }
        episodes.findViewById<View>(R.id.chapter_download_button)!!.performClick()
        idle(500)
        return episodes
    }

    /**
     * The buy-book sheet lives in the reader's child fragment manager; the cast throws if no
     * fragment has that tag.
     */
    private fun offer() = reader().childFragmentManager.findFragmentByTag("BuyBookDialog") as DialogFragment

    @Test
    fun unpaidAChaptersDownloadOffersUnlimitedAccessAndDownloadsNothing() {
        open(shows = "The wind came off the sea")
        val episodes = downloadFirstChapter()
        // The sheet draws in its own dialog window, so its texts are read there and not from the
        // activity.
        assertTrue("Download with unlimited access" in Screens.visibleTexts(offer().dialog!!.window!!.decorView))
        idle(1000)
        // After a second of idling, the row still offers download and shows no remove button, so
        // nothing was fetched.
        assertTrue(episodes.findViewById<View>(R.id.chapter_download_button)!!.isShown)
        assertFalse(episodes.findViewById<View>(R.id.chapter_remove_button)!!.isShown)
    }

    @Test
    fun aSubscriberDownloadsAChapterFromTheList() {
        // A static flag on the billing stub; the finally clears it so the tests after this one run
        // unpaid.
        StoreBilling.paidForTests = true
        try {
            open(shows = "The wind came off the sea")
            downloadFirstChapter()
            // The first download tap only opens the sheet; buying premium from it and then tapping
            // download again starts a real download.
            offer().dialog!!.findViewById<View>(R.id.layout_book_not_sale)!!.findViewById<View>(R.id.buy_premium_button)!!.performClick()
            idle(500)
            val episodes = downloadFirstChapter()
            until("the download") { episodes.findViewById<View>(R.id.chapter_remove_button)!!.isShown }
        } finally {
            StoreBilling.paidForTests = false
        }
    }

    @Test
    fun theLastChapterOfASeriesBookOffersTheNextBookAndOpensIt() {
        // All three chapters reuse the lighthouse texts, so both added books read like the example
        // book.
        val chapters = (1..3).map { mapOf("id" to "f$it", "title" to "Part $it", "text" to "books/lighthouse/$it.txt") }
        // Both books share series s1, with indices 1 and 2, so "owl" follows "fox".
        book("fox", "The Fox", "chapters" to chapters, "seriesId" to "s1", "seriesIndex" to 1)
        book("owl", "The Owl", "chapters" to chapters, "seriesId" to "s1", "seriesIndex" to 2)
        // bookId "fox" overrides the default; chapter index 2 is the book's last chapter.
        open("bookId" to "fox", "numberChapter" to 2, shows = "The storm blew itself out")
        val list = view<RecyclerView>(R.id.text_recycler)
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        idle(500)
        // The end of the series book's last chapter names the next book and its number in the
        // series.
        assertTrue(texts().toString(), "The Owl" in texts() && "Book 2" in texts())
        tap(R.id.btn_next_book)
        until("the next book") { reader().arguments?.getString("bookId") == "owl" && texts().any { it.startsWith("The wind came off the sea") } }
    }

    @Test @Config(qualifiers = "h360dp") // a screen shorter than half the chapter
    fun thePlayersPlaceOpensTheReaderThereAndTheReadersIsHandedBackByTheBookPagesRead() {
        // half way through chapter 2, as the player saves it (0..100)
        AppLocalStorage(org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("appStorage", 0))
            .saveReaderBookmark(EpisodeProgress("lighthouse", 1, 50f))
        // With no numberChapter given, the reader opens at the bookmark: 50% of the chapter at
        // index 1.
        open(shows = "She wrote it in the log")
        val list = view<RecyclerView>(R.id.text_recycler)
        val first = (list.layoutManager as androidx.recyclerview.widget.LinearLayoutManager).findFirstVisibleItemPosition()
        assertEquals(5, first) // the block half way through the chapter's ten
        tap(R.id.instr_close_button)
        leave()
        // the reader's place: the end of chapter 1
        open("numberChapter" to 0, shows = "The wind came off the sea")
        // Ends the reader's own place at the last item of chapter 1.
        view<RecyclerView>(R.id.text_recycler).let { it.scrollToPosition(it.adapter!!.itemCount - 1) }
        idle(500)
        leave()
        val nav = activity.findNavController(R.id.nav_host_fragment)
        // Opening the book page directly and tapping Read must hand over the reader's place, not
        // the player's, as a progress argument of 1.
        nav.navigate(R.id.nav_book, bundleOf("bookId" to "lighthouse"))
        idle(1000)
        readFromTheBooksPage()
        idle()
        assertEquals(1f, nav.currentBackStackEntry!!.arguments!!.getFloat("progress"), 0.01f)
    }

    @Test @LazyApplication(LazyApplication.LazyLoad.ON) // the app starts on the data folder set below
    fun outOfTimeWithTheWheelDiscountOnTheBuyBookSheetOffersTheDiscountedPlan() {
        // A temporary copy of the example data, with a remote config that enables the wheel
        // discount and selects a paywall version.
        val data = java.nio.file.Files.createTempDirectory("reader").toFile()
        File("examples/reader-data").copyRecursively(data)
        File(data, "remote_config.json").writeText("""{"wheel_discount_enabled": true, "ab_paywall_version": "weekly_discount_sellbooks"}""")
        // This takes effect because the application loads lazily, after this line, when open()
        // starts the activity.
        System.setProperty("fling.data", data.path)
        try {
            open(shows = "The wind came off the sea")
            tap(R.id.instr_close_button)
            reader().timeBalanceManager.takeTimeIfAnyCheckHasMore(Int.MAX_VALUE)
            tap(R.id.tab_episodes)
            val episodes = view<RecyclerView>(R.id.episodes_recycler)
            until("the chapter list") { episodes.findViewHolderForAdapterPosition(2) != null }
            // Tapping chapter 1 with no time left opens the buy-book sheet instead of the chapter.
            episodes.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
            idle(500)
            val sheet = reader().childFragmentManager.findFragmentByTag("BuyBookDialog") as DialogFragment
            sheet.dialog!!.requireViewById<View>(R.id.layout_choice_option).requireViewById<View>(R.id.btn_go_ad_free).performClick()
            idle()
            // The paywall opened from the sheet is a child of the sheet, not of the reader.
            val paywall = sheet.childFragmentManager.findFragmentByTag("offer for ads") as DialogFragment
            val shown = Screens.visibleTexts(paywall.dialog!!.window!!.decorView)
            // the week's price struck through beside the discount's
            assertTrue(shown.toString(), "\$9.99" in shown && shown.any { it.endsWith("\$4.99 / week") })
        } finally {
            // Re-running the class setup points fling.data back at the example folder for the
            // tests that follow.
            data()
        }
    }

    @Test
    fun theCrystalCounterOpensTheGiftsAndTheBookHeaderTheBooksPage() {
        open(shows = "The wind came off the sea")
        val nav = activity.findNavController(R.id.nav_host_fragment)
        tap(R.id.book_crystal_counter)
        assertEquals(R.id.nav_gifts, nav.currentDestination?.id)
        // Popping the gifts destination returns to the reader, which then has to redraw its text
        // before the next tap.
        nav.popBackStack()
        until("the reader again") { texts().any { it.startsWith("The wind came off the sea") } }
        tap(R.id.tab_episodes)
        tap(R.id.book_header)
        assertEquals(R.id.nav_book, nav.currentDestination?.id)
    }

    @Test
    fun leavingTheBookPopsTheReaderAndPostsLeaveBookEvent() {
        val events = mutableListOf<LeaveBookEvent>()
        // An anonymous object with a @Subscribe method, which EventBus finds by its annotation
        // when the object registers.
        val subscriber = object {
            @Subscribe
            fun on(event: LeaveBookEvent) {
                events += event
            }
        }
        EventBus.getDefault().register(subscriber)
        try {
            open("numberChapter" to 2, shows = "The storm blew itself out")
            tap(R.id.instr_close_button)
            leave()
            // Exactly one event, carrying the book and the zero-based chapter 2 it was left at.
            assertEquals(listOf("lighthouse" to 2), events.map { it.bookId to it.chapterNumber })
            // Leaving the reader pops back to the library.
            assertEquals(R.id.nav_library, activity.findNavController(R.id.nav_host_fragment).currentDestination?.id)
        } finally {
            EventBus.getDefault().unregister(subscriber)
        }
    }

    @Test
    fun theThirdChapterFinishedInADayAddsTheChallengesCrystalsAndShowsTheReward() {
        open(shows = "The wind came off the sea")
        tap(R.id.instr_close_button)
        val list = view<RecyclerView>(R.id.text_recycler)
        // Reads crystals straight from the app's "appStorage" preferences, or 10 when the key is
        // absent.
        val crystals = { activity.getSharedPreferences("appStorage", 0).getInt("crystals", 10) }
        // Finishes chapters 1 and 2 and moves on each time, so finishing the third chapter below
        // is the third chapter finished that day.
        for (next in listOf("It did not rise with the swell", "The storm blew itself out")) {
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            idle(500)
            tap(R.id.btn_next_chapter)
            until(next) { texts().any { it.startsWith(next) } }
        }
        val before = crystals()
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        idle(500)
        assertEquals(before + RewardType.DailyChallenge.crystals, crystals())
        val reward = activity.getString(R.string.crystal_reward_text, RewardType.DailyChallenge.crystals)
        // Only dialogs still showing count, since earlier dialogs may still be in the shadow's
        // list.
        val shown = ShadowDialog.getShownDialogs().filter { it.isShowing }
        assertTrue(shown.any { it.findViewById<TextView>(android.R.id.message)?.text.toString() == reward })
    }

    @Test
    fun playingAudioPausesTheReadingSession() {
        open(shows = "The wind came off the sea")
        // The reader-scoped ViewModel; its playingBookInBackground is non-null while a reading
        // session runs.
        val session = ViewModelProvider(reader())[TextBookViewModel::class.java].playingBookInBackground
        until("the reading session") { session.value != null }
        val wav = File("target/reader-audio.wav").absoluteFile.also { TestAudio.wav(it, 60) }
        // Playing through the activity's own player is what ends the reading session.
        activity.player.mediaPlayer.run { setMediaItem(MediaItem.fromUri(Uri.fromFile(wav))); prepare(); play() }
        until("the session paused") { session.value == null }
        assertEquals(View.GONE, view<View>(R.id.tap_instruction).visibility)
        // Releasing the player stops it from outliving the test.
        activity.player.mediaPlayer.release()
    }

    @Test
    fun addedMinutesAtTheNoMinutesBlockBringNextChapterBack() {
        open(shows = "The wind came off the sea")
        tap(R.id.instr_close_button)
        reader().timeBalanceManager.takeTimeIfAnyCheckHasMore(Int.MAX_VALUE)
        val list = view<RecyclerView>(R.id.text_recycler)
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        idle(500)
        // Getting more minutes at the block brings back the next-chapter button.
        tap(R.id.btn_get_more_mins)
        until("Next chapter") { view<View>(R.id.btn_next_chapter).isShown }
    }

    @Test
    fun aReviewedBookIsNotAskedAgain() {
        // The review log is deleted before the test and again at the end, so a review from another
        // run cannot mark the book as reviewed.
        val reviews = File("examples/reader-data/book_reviews.jsonl").apply { delete() }
        fun finishAndLeave(): DialogFragment? {
            open("numberChapter" to 2, "fromStart" to true, shows = "The storm blew itself out")
            if (view<View>(R.id.tap_instruction).isShown) tap(R.id.instr_close_button)
            view<RecyclerView>(R.id.text_recycler).run { scrollToPosition(adapter!!.itemCount - 1) }
            idle(500)
            leave()
            // The review dialog is tagged "Review" on the activity's fragment manager; null means
            // it was not offered.
            return activity.supportFragmentManager.findFragmentByTag("Review") as DialogFragment?
        }
        try {
            val review = finishAndLeave()!!.requireView()
            review.requireViewById<RatingBar>(R.id.ratingBar).rating = 4f
            review.requireViewById<View>(R.id.btnSend).performClick()
            idle()
            // After a 4-star review is sent, finishing the book again offers no review.
            assertNull(finishAndLeave())
        } finally {
            reviews.delete()
        }
    }

    @Test
    fun afterTheFinishedBookTheRecommendedTextOnlyBookOffersRead() {
        // A one-chapter book with no audio, added so there is a book to recommend.
        book("sea-tales", "Sea Tales", "chapters" to listOf(mapOf("id" to "s1", "title" to "1", "text" to "t")))
        open("numberChapter" to 2, shows = "The storm blew itself out")
        tap(R.id.instr_close_button)
        val list = view<RecyclerView>(R.id.text_recycler)
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        idle(500)
        leave()
        val fm = activity.supportFragmentManager
        until("the book review") { fm.findFragmentByTag("Review") != null }
        (fm.findFragmentByTag("Review") as DialogFragment).dismiss()
        idle()
        (fm.findFragmentByTag("App Review") as DialogFragment?)?.dismiss()
        val page = { fm.findFragmentByTag("RecommendationsAfterBook")?.view?.findViewById<View>(R.id.bookReadButton) }
        until("the recommendations") { page() != null }
        assertTrue(page()!!.isShown)
        File(FlingParams.localDbPath).delete() // the example's database without the added book
    }

    @Test
    fun aChaptersImagesShowLargeAndAsThumbnailsAndALockedOneUnlocks() {
        // A temporary copy of the content store, with two images added to chapter 0, the second
        // one locked.
        val store = File.createTempFile("content_store", ".json").apply { deleteOnExit() }
        store.writeText(JSONObject(File("examples/reader-data/content_store.json").readText()).put("books/lighthouse/images",
            JSONObject("""{"i1": {"chapter": 0, "image": "img/keeper.png"}, "i2": {"chapter": 0, "image": "img/storm.png", "locked": true}}""")).toString())
        // Points the Firestore stub at the copy for every later read.
        FirebaseFirestore.documentsFile = store
        // again until it holds, in case the app's start-up sync was still reading the example's file
        until("the images in the store") { FirebaseFirestore.getInstance().run { reload(); !collection("books/lighthouse/images").get().result.isEmpty() } }
        open(shows = "The Storm")
        until("two thumbnails") { view<ViewGroup>(R.id.journey_image_thumbnails).childCount == 2 }
        tap(R.id.instr_close_button)
        tap(R.id.tab_episodes) // with the chapter list open, a tap on the large image opens it full screen
        fun large(): String? {
            // Taps the large image and returns the id of the full-screen dialog that opens,
            // dismissing it at once, or null when none opens.
            tap(R.id.journey_image_main)
            val dialog = reader().childFragmentManager.findFragmentByTag("FullScreenImage") as DialogFragment? ?: return null
            dialog.dismissNow()
            return dialog.requireArguments().getString("imageId")
        }
        assertEquals("img/keeper.png", large())
        view<ViewGroup>(R.id.journey_image_thumbnails).getChildAt(1).performClick()
        idle()
        assertTrue(view<View>(R.id.journey_image_locked).isShown)
        // A locked image does not open full screen.
        assertEquals(null, large())
        tap(R.id.btn_unlock_image)
        until("the unlocked image") { !view<View>(R.id.journey_image_locked).isShown }
        assertEquals("img/storm.png", large())
    }
}
