/*
 * Robolectric tests that play a stored book through MainActivity's audio player and check three
 * things: its controls, the buy-book sheet when no listening time is left, and chapter unlocking
 * with crystals. start() writes a WAV into the data folder, stores book "b1" with two chapters in
 * the local database, starts the activity past the splash and builds the player before any test
 * plays. stop() releases that player and closes the started activity. Tests reach the player
 * through openPlaylist(), tap views, then call idle or idleUntil before reading the view model,
 * the sheet's labels or the fragment managers. The book is stored before the lazy controller is
 * first touched, so the activity starts with it already in the database.
 */
package com.valdarix.fling.ui.audio

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.valdarix.fling.FlingApp
import com.valdarix.fling.FlingParams
import com.valdarix.fling.MainActivity
import com.valdarix.fling.R
import com.valdarix.fling.TestAudio
import com.valdarix.fling.closeStarted
import com.valdarix.fling.startAndCloseSplash
import com.valdarix.fling.TestAudio.idle
import com.valdarix.fling.TestAudio.idleUntil
import com.valdarix.fling.domain.manager.AudioPlayerManager
import com.valdarix.fling.feature.ads.WatchAdEntryPoint
import com.valdarix.fling.firerepository.pdo.BookPdo
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/** The player on a book whose chapters are served WAVs (made here) opened from the playlist. */
@RunWith(RobolectricTestRunner::class)
@Config(application = FlingApp::class)
@LazyApplication(LazyApplication.LazyLoad.ON) // the app starts on the data folder that start() sets
class PlayerTest {
    /**
     * Built on first access, inside start(). JUnit makes a new test-class instance for each test,
     * so each test drives its own activity.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java) }
    private val activity get() = controller.get()
    /**
     * Scoped to the activity, so each read returns the same AudioPlaybackViewModel instance for
     * this activity, the one the assertions poll.
     */
    private val vm get() = ViewModelProvider(activity)[AudioPlaybackViewModel::class.java]
    /**
     * All label reads and clicks below look views up under this player sheet, and requireViewById
     * throws if the id is not inside it.
     */
    private val sheet get() = activity.binding.playerSheet

    @Before
    fun start() {
        val dir = TestAudio.dataDir()
        TestAudio.wav(File(dir, "audio/long.wav"), 400)
        // Chapter ids become c0 and c1 with titles Part 1 and Part 2. Index 1 is the chapter that
        // row 1 of the chapter list must start.
        val chapters = listOf("audio/long.wav", "audio/ch2.wav").mapIndexed { i, audio ->
            mapOf("id" to "c$i", "title" to "Part ${i + 1}", "audio" to audio)
        }
        (org.robolectric.RuntimeEnvironment.getApplication() as FlingApp).localDbSync.flingLocalDb
            .updateBook("en", BookPdo("b1", mapOf("locale" to "en", "title" to "Night Road", "chapters" to chapters)))
        startAndCloseSplash(controller)
        // The app builds its player on first use; built here, it settles before a test plays. Built at the first tap
        // after another test's player had played in this JVM, it released its audio track just after turning ready
        // and stayed buffering: its renderer had read 65 s ahead, which the loader counted as a full buffer.
        activity.player.mediaPlayer
        idle(1000)
    }

    @After
    fun stop() {
        // Releases the player that start() built, whether or not the test played it.
        activity.player.mediaPlayer.release()
        closeStarted()
    }

    private fun text(id: Int) = sheet.requireViewById<TextView>(id).text.toString()
    /**
     * Returns performClick's result, after calling idle(1000) so work posted by the click has run
     * before the next check.
     */
    private fun click(id: Int) = sheet.requireViewById<View>(id).performClick().also { idle(1000) }
    /**
     * Turns an "mm:ss" label into seconds: "01:05" gives 1 * 60 + 5 = 65. Only the first two
     * fields are read, so an "h:mm:ss" label would be misread.
     */
    private fun seconds(label: String) = label.split(':').let { it[0].toInt() * 60 + it[1].toInt() }

    /**
     * Finds the list dialog by the tag it was shown under and clicks row item with no row view and
     * id 0. The cast fails if nothing is shown under that tag.
     */
    private fun pick(tag: String, item: Int) {
        val dialog = (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
        dialog.listView.performItemClick(null, item, 0)
        idle(1000)
    }

    /**
     * Navigates to the book screen for "b1" and returns the PlaylistFragment found among the nav
     * host's children. first() throws if it has not been shown yet.
     */
    private fun openPlaylist(): DialogFragment {
        activity.findNavController(R.id.nav_host_fragment).navigate(R.id.nav_book, bundleOf("bookId" to "b1"))
        idle(1000)
        return activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments
            .first { it is PlaylistFragment } as DialogFragment
    }

    /**
     * One playing run for the player's controls: play from the playlist, timeline, skips, mini player, sleep timer,
     * speed, the chapter list.
     */
    @Test
    fun playlistPlaysTheBookAndThePlayersControlsAct() {
        // another book with audio: the player's recommended book, with its rating (checked here, in the one playing run)
        (org.robolectric.RuntimeEnvironment.getApplication() as FlingApp).localDbSync.flingLocalDb.updateBook("en", BookPdo("b2",
            mapOf("locale" to "en", "title" to "Day Road", "rating" to 4.7, "chapters" to listOf(mapOf("id" to "d", "title" to "1", "audio" to "audio/ch2.wav")))))
        // The play button lives in the playlist dialog's view, not in the player sheet.
        openPlaylist().dialog!!.requireViewById<View>(R.id.book_play_button).performClick()
        idleUntil { vm.isPlaying() }
        // Only b2 has a rating, 4.7, so this shows that the recommendation carries b2's rating.
        assertEquals(4.7, vm.recommendationBook.value!!.rating, 0.0)
        assertFalse(activity.player.isMiniPlayer())
        assertEquals("Night Road", text(R.id.player_audio_title))
        // Later positions are checked against this start rather than zero, so the test holds
        // wherever playback began.
        val start = vm.getCurrentSec()!!
        idle(4000)
        assertTrue(sheet.requireViewById<View>(R.id.audio_pause_button).isShown)
        // The label shows whole seconds, hence the 1.5 s tolerance around start + 4.
        assertEquals(start + 4.0, seconds(text(R.id.audio_seekbar_start)).toDouble(), 1.5)
        // the seconds listened count for the gifts
        val player = activity.supportFragmentManager.findFragmentById(R.id.player_sheet) as AudioPlayerFragment
        // The fragment in the player_sheet container is the player, and its gift progress must
        // have grown from the seconds just played.
        assertTrue(player.giftManager.unreceivedBonus.progress > 0f)

        // skips 30 s forward and back
        click(R.id.audio_player_forward_button)
        // 4 s played, one more during click's idle, then 30 s forward: start + 4 + 1 + 30 = start
        // + 35, within 2 s.
        assertEquals(start + 35.0, seconds(text(R.id.audio_seekbar_start)).toDouble(), 2.0)
        click(R.id.audio_player_backward_button)
        // Another second of idle, then 30 s back: start + 35 + 1 - 30 = start + 6.
        assertEquals(start + 6.0, seconds(text(R.id.audio_seekbar_start)).toDouble(), 2.0)

        // the mini player and back
        click(R.id.audio_player_collapse_button)
        assertTrue(activity.player.isMiniPlayer())
        // Tapping the collapsed sheet itself expands it again.
        sheet.performClick()
        idle(1000)
        assertFalse(activity.player.isMiniPlayer())

        // pause and play again
        click(R.id.audio_pause_button)
        assertTrue(sheet.requireViewById<View>(R.id.audio_play_button).isShown)
        click(R.id.audio_play_button)
        idleUntil { vm.isPlaying() }

        // the sleep timer counts down and pauses at its end
        click(R.id.audio_player_sleep_timer_button)
        // The dialog was shown under the tag "sleep timer select". The row index is that of the
        // 5-minute entry in MINUTES.
        pick("sleep timer select", SleepTimerDialog.MINUTES.indexOf(5))
        // One second after picking, the countdown on the button's second line reads 04:5x.
        assertTrue(text(R.id.audio_player_sleep_timer_button).contains("\n04:5"))
        // 301 s is the 5 minutes and one second more, so the timer has run out.
        idle(301_000)
        assertFalse(vm.isPlaying())
        assertEquals(AudioPlaybackViewModel.SleepTimerState.Idle, vm.sleepTime.value)
        assertTrue(sheet.requireViewById<View>(R.id.audio_play_button).isShown)
        val paused = text(R.id.audio_seekbar_start)
        idle(3000)
        // The position label standing still over 3 s shows that playback itself stopped, not only
        // the button state.
        assertEquals(paused, text(R.id.audio_seekbar_start))

        // speed: the label and the player
        click(R.id.audio_player_speed_button)
        // The entry 150 is expected to label the button "1.5x" and set the player's speed to 1.5.
        pick("speed select", PlaySpeedDialog.SPEEDS.indexOf(150))
        assertEquals("1.5x", text(R.id.audio_player_speed_button))
        // The view model's manager field is private, so reflection reads it. Renaming that field
        // breaks this line.
        val manager = AudioPlaybackViewModel::class.java.getDeclaredField("manager").apply { isAccessible = true }
        assertEquals(1.5f, (manager.get(vm) as AudioPlayerManager).player.playbackParameters.speed)

        // the chapter list: a chapter's row plays it; Close closes the list
        click(R.id.audio_player_chapters_button)
        // This chapter list is a child of the player sheet fragment under the tag "playlist". It
        // is not the book screen's playlist returned by openPlaylist().
        val list = activity.supportFragmentManager.findFragmentById(R.id.player_sheet)!!.childFragmentManager
            .findFragmentByTag("playlist") as DialogFragment
        // Row 1 is the second chapter, so the wait below looks for episode index 1 playing.
        list.dialog!!.requireViewById<RecyclerView>(R.id.playlist_book_chapter_list).getChildAt(1).performClick()
        idleUntil { vm.uiState.value?.episodeId?.episodeIndex == 1 && vm.isPlaying() }
        list.dialog!!.requireViewById<View>(R.id.playlist_fragment_close_button).performClick()
        idle(1000)
        assertFalse(list.isAdded)
        File(FlingParams.localDbPath).delete() // the data folder's database without the added book
    }

    @Test
    fun noTimeLeftOnAnUnboughtBookOpensTheBuyBookSheet() {
        // Reads the TimeBalanceManager through a Hilt entry point, since this test class is not
        // injected.
        val time = EntryPointAccessors.fromApplication(activity, WatchAdEntryPoint::class.java).timeBalanceManager()
        // Takes the whole balance in whole seconds, so no listening time is left before play is
        // tapped.
        time.takeTimeIfAnyCheckHasMore(time.timeBalance.seconds.toInt())
        val playlist = openPlaylist()
        playlist.dialog!!.requireViewById<View>(R.id.book_play_button).performClick()
        idle(1000)
        // The buy-book sheet opens as a child of the playlist under the tag "BuyBookDialog", and
        // nothing plays.
        assertNotNull(playlist.childFragmentManager.findFragmentByTag("BuyBookDialog"))
        assertFalse(vm.isPlaying())
    }

    @Test
    fun aLockedChapterIsUnlockedForItsPriceThenPlaysAndWithTooFewCrystalsTheOfferShows() {
        // Rewrites the b1 that start() stored, now with three chapters that are all locked.
        val chapters = listOf("audio/long.wav", "audio/ch1.wav", "audio/ch2.wav").mapIndexed { i, audio ->
            mapOf("id" to "c$i", "title" to "Part ${i + 1}", "audio" to audio, "locked" to true)
        }
        (org.robolectric.RuntimeEnvironment.getApplication() as FlingApp).localDbSync.flingLocalDb
            .updateBook("en", BookPdo("b1", mapOf("locale" to "en", "title" to "Night Road", "chapters" to chapters)))
        val playlist = openPlaylist()
        val list = playlist.dialog!!.requireViewById<RecyclerView>(R.id.playlist_book_chapter_list)
        fun tap(row: Int, id: Int) = list.getChildAt(row).requireViewById<View>(id).performClick().also { idle(1000) }
        // Reads crystals straight from the "appStorage" preferences. 10 is the default when none
        // are stored, and the asserts below start from it.
        val crystals = { activity.getSharedPreferences("appStorage", 0).getInt("crystals", 10) }
        list.getChildAt(1).performClick()
        idle(1000)
        // Tapping a locked row starts nothing, so no episode is set.
        assertEquals(null, vm.uiState.value?.episodeId)
        tap(1, R.id.playlist_episode_unlock)
        // One unlock spends exactly EPISODE_UNLOCK_PRICE of the 10 crystals.
        assertEquals(10 - AudioPlaybackViewModel.EPISODE_UNLOCK_PRICE, crystals())
        assertFalse(list.getChildAt(1).requireViewById<View>(R.id.playlist_episode_locked).isShown)
        list.getChildAt(1).performClick()
        // Once unlocked, the same row plays as chapter index 1.
        idleUntil { vm.uiState.value?.episodeId?.episodeIndex == 1 && vm.isPlaying() }

        tap(2, R.id.playlist_episode_unlock)
        tap(0, R.id.playlist_episode_unlock)
        // After the taps on rows 2 and 0, no crystals remain and row 0 stays locked. So its unlock
        // was refused, and the BuyCrystals offer appears in the playlist's parent manager.
        assertEquals(0, crystals())
        assertNotNull(playlist.parentFragmentManager.findFragmentByTag("BuyCrystals"))
        assertTrue(list.getChildAt(0).requireViewById<View>(R.id.playlist_episode_locked).isShown)
    }
}
