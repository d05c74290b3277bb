/*
 * Plays two generated WAV chapters through AudioPlayerManager, which is wired to a media3
 * DownloadManager and SimpleCache in the app's cache folder. It checks the playback position
 * against the main looper's clock: five seconds of play, a thirty-second seek, then a pause that
 * holds the position. The position advances only as much as TestAudio.idle lets the clock run.
 */
package com.valdarix.fling

import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.DownloadManager
import com.valdarix.fling.TestAudio.idle
import com.valdarix.fling.TestAudio.idleUntil
import com.valdarix.fling.domain.manager.AudioPlayerManager
import com.valdarix.fling.feature.cdn.ContentUriResolver
import com.valdarix.fling.feature.download.UnifiedDownloadManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File

/** The served chapter audio plays in the media3 ExoPlayer, at the pace of the main looper's clock. */
@RunWith(RobolectricTestRunner::class)
@Config(application = FlingApp::class)
class AudioPlayerManagerTest {
    @Test @LazyApplication(LazyApplication.LazyLoad.ON) // the app starts on the data folder set below
    fun servedChapterPlaysOnTheLoopersClockSeeksAndPauses() {
        // Writes the WAV files and sets fling.data before getApplication, which with lazy loading
        // is when the app is created.
        TestAudio.dataDir()
        val context = RuntimeEnvironment.getApplication()
        val db = StandaloneDatabaseProvider(context)
        val cache = SimpleCache(File(context.cacheDir, "downloads"), NoOpCacheEvictor(), db)
        // Runnable::run as the executor runs the manager's background work on the calling thread.
        val downloads = DownloadManager(context, db, cache, DefaultHttpDataSource.Factory(), Runnable::run)
        val manager = AudioPlayerManager(context, UnifiedDownloadManager(context, ContentUriResolver(), downloads, cache))
        val resolver = ContentUriResolver()

        // Index 1 selects the second chapter file, which chapterIndex then reports.
        manager.load("b1", listOf(resolver.resolve("audio/ch1.wav"), resolver.resolve("audio/ch2.wav")), 1, 0)
        manager.play()
        idleUntil { manager.player.isPlaying }
        assertEquals(1, manager.chapterIndex.value)
        val start = manager.player.currentPosition
        idle(5000)
        // A 700 ms tolerance, because the player's threads run in real time beside the stepped
        // clock.
        assertEquals(start + 5000.0, manager.player.currentPosition.toDouble(), 700.0)

        manager.seekBy(30_000)
        idleUntil { manager.player.isPlaying }
        // 35 s is the 5 s played plus the 30 s seek; the wider tolerance covers the time the seek
        // takes to reload.
        assertEquals(start + 35_000.0, manager.player.currentPosition.toDouble(), 1000.0)

        manager.pause()
        idle(1000) // the playback thread takes the pause on its next step
        val paused = manager.player.currentPosition
        idle(2000)
        assertEquals(paused, manager.player.currentPosition)
        // Releasing the player stops its threads so they do not run on into later tests.
        manager.player.release()
    }
}
