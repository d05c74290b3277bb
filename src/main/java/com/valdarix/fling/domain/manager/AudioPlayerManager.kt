package com.valdarix.fling.domain.manager

import android.content.Context
import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.valdarix.fling.feature.download.UnifiedDownloadManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The app's one audio player: the media3 ExoPlayer playing a book's chapters as a playlist, one media item per chapter
 * with audio (its media id is the chapter index). It reads through the download cache, so a downloaded chapter plays
 * from the cache and any other from the content server.
 */
@OptIn(UnstableApi::class)
@Singleton
class AudioPlayerManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val downloads: UnifiedDownloadManager,
) {
    val player: ExoPlayer by lazy {
        val dataSource = CacheDataSource.Factory()
            .setCache(downloads.cache)
            .setUpstreamDataSourceFactory(DefaultDataSource.Factory(context))
            .setCacheWriteDataSinkFactory(null)
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSource))
            .setAudioAttributes(
                AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).setUsage(C.USAGE_MEDIA).build(),
                true
            )
            .build()
            .also { it.addListener(listener) }
    }

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading
    private val _chapterIndex = MutableStateFlow(-1)
    val chapterIndex: StateFlow<Int> = _chapterIndex
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    /** Called when a chapter plays to its end. */
    var onChapterEnded: ((chapterIndex: Int) -> Unit)? = null

    var bookId: String? = null
        private set

    /** The voice chosen for a book (book id to voice id), for as long as the app runs. */
    val selectedVoices = mutableMapOf<String, String>()

    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            _isPlaying.value = player.isPlaying
            _isLoading.value = player.playbackState == Player.STATE_BUFFERING && player.playWhenReady
            _chapterIndex.value = player.currentMediaItem?.mediaId?.toIntOrNull() ?: -1
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                player.getMediaItemAt(player.previousMediaItemIndex.coerceAtLeast(0)).mediaId.toIntOrNull()
                    ?.let { onChapterEnded?.invoke(it) }
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) onChapterEnded?.invoke(_chapterIndex.value)
        }

        override fun onPlayerError(error: PlaybackException) {
            _error.value = error.message ?: error.errorCodeName
        }
    }

    /** Loads the chapters ([uris] by chapter index, null where a chapter has no audio) at [chapterIndex] and [positionMs]. */
    fun load(bookId: String, uris: List<Uri?>, chapterIndex: Int, positionMs: Long) {
        this.bookId = bookId
        _error.value = null
        val items = uris.mapIndexedNotNull { index, uri ->
            uri?.let { MediaItem.Builder().setUri(it).setMediaId(index.toString()).build() }
        }
        val start = items.indexOfFirst { it.mediaId.toInt() >= chapterIndex }.coerceAtLeast(0)
        player.setMediaItems(items, start, positionMs)
        player.prepare()
    }

    fun play() {
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
        if (player.playbackState == Player.STATE_ENDED) player.seekTo(0, 0)
        player.play()
    }

    fun pause() = player.pause()

    fun stop() = player.stop()

    /** Moves by [deltaMs] within the chapter, kept inside it. */
    fun seekBy(deltaMs: Long) {
        val duration = player.duration.takeIf { it != C.TIME_UNSET } ?: Long.MAX_VALUE
        player.seekTo((player.currentPosition + deltaMs).coerceIn(0, duration))
    }

    fun seekToChapter(chapterIndex: Int) {
        val item = (0 until player.mediaItemCount).firstOrNull { player.getMediaItemAt(it).mediaId.toInt() == chapterIndex }
            ?: return
        player.seekTo(item, 0)
    }

    fun setSpeed(speed: Float) = player.setPlaybackSpeed(speed)
}
