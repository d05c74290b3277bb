/*
 * Tests chapter downloads in the library: single and whole-book downloads, cancelling
 * mid-transfer, a failure reported by toast, and the library's remove-all button. Chapters are
 * served by a local content server over a temporary folder, and their ids are full URIs to that
 * server; one test adds a slow HTTP server so that a transfer is still running when cancelled.
 * Each test starts the app, takes the library collection fragment and reaches the download manager
 * through its view model, then polls the manager's state while advancing the main looper.
 */
package com.valdarix.fling.feature.download

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.sun.net.httpserver.HttpServer
import com.valdarix.fling.FlingApp
import com.valdarix.fling.R
import com.valdarix.fling.closeStarted
import com.valdarix.fling.startAndCloseSplash
import com.valdarix.fling.Screens
import com.valdarix.fling.feature.cdn.LocalContentServer
import com.valdarix.fling.feature.library.books.details.LibraryBooksCollectionFragment
import com.valdarix.fling.feature.library.books.details.LibraryBooksCollectionViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = FlingApp::class)
class DownloadsTest {
    @After
    fun close() = closeStarted()

    /**
     * Chapter one is 11 bytes, the size the remove-all label shows; chapter two is 12 000 bytes.
     */
    private val data = Files.createTempDirectory("fling-content").toFile().apply {
        File(this, "b1").mkdirs()
        File(this, "b1/1.txt").writeText("Chapter one")
        File(this, "b1/2.txt").writeText("Chapter two ".repeat(1000))
    }
    // content ids as full URIs of a content server of this test's own (ContentUriResolver keeps them as they are)
    private val server = LocalContentServer.start(data)
    private val one = server + "b1/1.txt"
    private val two = server + "b1/2.txt"
    private lateinit var fragment: LibraryBooksCollectionFragment
    private lateinit var downloads: UnifiedDownloadManager

    @Before
    fun startTheApp() {
        val activity = startAndCloseSplash()
        // The library collection is expected as the single fragment under the navigation host once
        // the splash is closed.
        fragment = (activity.supportFragmentManager.primaryNavigationFragment as NavHostFragment)
            .childFragmentManager.fragments.single() as LibraryBooksCollectionFragment
        // Taken from the fragment's own view model, so the test drives the manager the screen
        // observes.
        downloads = ViewModelProvider(fragment)[LibraryBooksCollectionViewModel::class.java].downloads
    }

    /**
     * Up to seconds × 20 rounds of 50 ms looper time plus a 50 ms sleep, e.g. 200 rounds for the
     * default 10 seconds.
     */
    private fun await(seconds: Int = 10, done: () -> Boolean) {
        repeat(seconds * 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(50)
        }
        error("timed out")
    }

    @Test
    fun oneChapterIsDownloadedReadOfflineAndRemoved() {
        downloads.download(one)
        await { downloads.isDownloaded(one) }
        assertTrue(downloads.bookState(listOf(one)) is BookDownloadUiState.Downloaded)
        assertTrue(one in downloads.cache.keys)
        // With the source file deleted, the text can only come from the downloaded copy.
        File(data, "b1/1.txt").delete()
        assertEquals("Chapter one", downloads.readText(one))

        downloads.remove(one)
        // Removal completes later, so the test waits for Idle before checking the cache.
        await { downloads.bookState(listOf(one)) is BookDownloadUiState.Idle }
        assertFalse(one in downloads.cache.keys)
    }

    @Test
    fun wholeBookIsDownloadedThenRemoved() {
        listOf(one, two).forEach(downloads::download)
        await { downloads.bookState(listOf(one, two)) is BookDownloadUiState.Downloaded }
        listOf(one, two).forEach(downloads::remove)
        await { downloads.bookState(listOf(one, two)) is BookDownloadUiState.Idle }
        assertTrue(downloads.cache.keys.isEmpty())
    }

    @Test
    fun cancellingTheBookKeepsFinishedChaptersAndDropsTheRunningOne() {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        val slow = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                ex.sendResponseHeaders(200, 10_000)
                runCatching { repeat(100) { ex.responseBody.write(ByteArray(100)); ex.responseBody.flush(); Thread.sleep(200) } }
                ex.close()
            }
            start()
        }
        val running = "http://127.0.0.1:${slow.address.port}/b1/3.txt"
        val book = listOf(one, running)
        book.forEach(downloads::download)
        // Waits until chapter one is finished and the slow chapter has received some bytes.
        await { downloads.isDownloaded(one) && downloads.chapterState(running).progress > 0 }
        val state = downloads.bookState(book) as BookDownloadUiState.Downloading
        // With one of two chapters done and the other partly through, the book progress is
        // expected between one half and 0.99.
        assertTrue(state.isAllBookDownloading && state.bookProgress in 0.5f..0.99f)

        // Cancelling every chapter keeps the finished one, so the book turns Partial with only
        // chapter one cached.
        book.forEach(downloads::cancel)
        await { downloads.bookState(book) is BookDownloadUiState.Partial }
        assertEquals(setOf(one), downloads.cache.keys)
        // stop(0) closes the slow server without waiting for open exchanges.
        slow.stop(0)
    }

    @Test
    fun aChapterTheServerLacksEndsInAFailureShownToTheUser() {
        // No file exists at this path in the content folder, so the server cannot serve it.
        val missing = server + "b1/9.txt"
        downloads.download(missing)
        // The failure toast is given up to 20 s.
        await(seconds = 20) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(fragment.getString(R.string.offline_mode_download_failed), ShadowToast.getTextOfLatestToast())
        // After the failure the chapter is neither downloading nor completed and can be downloaded
        // again.
        assertTrue(downloads.chapterState(missing).let { !it.isDownloading && !it.isCompleted && it.isCanDownloading })
    }

    @Test
    fun theLibraryRemovesAllDownloadsAfterConfirmingAndHidesItsButton() {
        val button = fragment.requireView().findViewById<View>(R.id.btn_remove_all_downloads)!!
        // Hidden while nothing is downloaded.
        assertFalse(button.isVisible)
        downloads.download(one)
        await { button.isVisible }
        // 11 B is the size of chapter one's file.
        assertTrue("Remove all downloads (11 B)" in Screens.visibleTexts(button))

        // Returns the node itself if clickable, otherwise the first clickable descendant in child
        // order.
        fun clickable(node: SemanticsNode): SemanticsNode? =
            node.takeIf { SemanticsActions.OnClick in it.config } ?: node.children.firstNotNullOfOrNull(::clickable)
        // The button holds its Compose content as its first child; the click action is invoked on
        // that content's semantics node.
        val compose = (button as ViewGroup).getChildAt(0) as ViewRootForTest
        clickable(compose.semanticsOwner.unmergedRootSemanticsNode)!!.config[SemanticsActions.OnClick].action!!()
        // Removing everything asks for confirmation in an alert dialog first.
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // the button also hides while the removal runs: wait for the cache to empty, then it stays hidden
        await { downloads.cache.keys.isEmpty() }
        await { !button.isVisible }
    }
}
