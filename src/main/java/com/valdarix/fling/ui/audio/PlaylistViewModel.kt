/*
 * Holds one book's playlist state for the screen. loadBook reads the book and its reader bookmark
 * from local storage and fills bookModel, episodeProgress and chapters. The chapter list is
 * rebuilt from the last loaded book whenever the download manager reports an update, and the whole
 * book is reloaded when a BookBoughtEvent arrives. The download and remove methods turn chapter
 * indices into that book's audio content ids for the download manager. The network flag comes from
 * a ConnectivityManager callback that the screen switches on and off through
 * setListenerConnectionState, and onCleared releases that callback and the EventBus registration.
 */
package com.valdarix.fling.ui.audio

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.domain.data.BookWithBookmark
import com.valdarix.fling.domain.data.EpisodeId
import com.valdarix.fling.domain.data.TimeBalance
import com.valdarix.fling.domain.manager.AudioPlayerManager
import com.valdarix.fling.domain.manager.FlingRemoteConfig
import com.valdarix.fling.domain.manager.FlingTimeBalanceManager
import com.valdarix.fling.domain.manager.SimpleState
import com.valdarix.fling.domain.usecase.ContentUnlocker
import com.valdarix.fling.domain.usecase.EpisodeProgress
import com.valdarix.fling.event.BookBoughtEvent
import com.valdarix.fling.feature.auto_close_dialogs.postCloseAllDialogs
import com.valdarix.fling.feature.billing.RevenueCatRepository
import com.valdarix.fling.feature.download.UnifiedDownloadManager
import com.valdarix.fling.firerepository.pdo.BookPdo
import com.valdarix.fling.localdb.FlingLocalDb
import com.valdarix.fling.ui.data.BookChapter
import com.valdarix.fling.ui.data.BookChapters
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/** One book's chapter list for the playlist: the book, its chapters with their downloads, the playing chapter. */
@HiltViewModel
class PlaylistViewModel @Inject constructor(
    @ApplicationContext context: Context,
    private val localDb: FlingLocalDb,
    private val storage: AppLocalStorage,
    private val downloads: UnifiedDownloadManager,
    private val timeBalanceManager: FlingTimeBalanceManager,
    private val analytics: SwissKnifeAnalytics,
    private val remoteConfig: FlingRemoteConfig,
    private val billing: RevenueCatRepository,
    audioManager: AudioPlayerManager,
    val contentUnlocker: ContentUnlocker,
) : ViewModel() {
    /**
     * The last book loadBook found. Until it is set, chapter refreshes, downloads and the bought
     * event do nothing.
     */
    private var book: BookPdo? = null

    val bookModel = MutableLiveData<BookWithBookmark?>()
    val chapters = MutableLiveData<BookChapters?>()
    val episodeProgress = MutableLiveData<EpisodeProgress?>()
    val canPlayPremiumBooks: LiveData<Boolean> = billing.isPremium.asLiveData()
    val networkConnected = MutableLiveData(true)
    /**
     * Null until the audio manager has a book and a chapter index of 0 or more. The progress slot
     * is always 0f here.
     */
    val bookPlayingState: LiveData<SimpleState?> =
        combine(audioManager.chapterIndex, audioManager.isPlaying) { index, playing ->
            audioManager.bookId?.takeIf { index >= 0 }?.let { SimpleState(it, index, 0f, playing) }
        }.asLiveData()

    val timeBalance: TimeBalance get() = timeBalanceManager.timeBalance
    /**
     * Falls back to the first chapter when no bookmark is loaded.
     */
    val activeEpisodeIndex: Int get() = episodeProgress.value?.chapterIndex ?: 0
    /**
     * Only an explicit false counts as offline.
     */
    val isNetworkConnected: Boolean get() = networkConnected.value != false
    /**
     * False before chapters load. An empty chapter list counts as all downloaded, because all() is
     * true on an empty list.
     */
    val isAllBookDownloaded: Boolean get() = chapters.value?.list?.all { it.isDownloaded } == true
    val isDiscount: Boolean get() = remoteConfig.isWheelDiscountEnabled

    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // ConnectivityManager calls these off the main thread, so postValue is used instead of
        // setting value.
        override fun onAvailable(network: Network) = networkConnected.postValue(true)
        override fun onLost(network: Network) = networkConnected.postValue(false)
    }

    init {
        // Each download update rebuilds the chapter list to pick up new downloaded flags.
        viewModelScope.launch { downloads.updates.collect { refreshChapters() } }
        // Needed for onEvent to receive BookBoughtEvent; onCleared undoes it.
        EventBus.getDefault().register(this)
    }

    /** A bought book is loaded again, bought. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BookBoughtEvent) {
        // Reloading reads the bought flag and lock states afresh.
        book?.let { loadBook(it.id) }
    }

    fun loadBook(bookId: String) {
        // An unknown id returns early and keeps the previous book's state.
        val pdo = localDb.getBook(bookId) ?: return
        book = pdo
        val bookmark = storage.getReaderBookmark(bookId)
        bookModel.value = BookWithBookmark.from(pdo, bookmark, isBought = billing.isBookBought(bookId))
        // The reader bookmark serves directly as the playlist's progress.
        episodeProgress.value = bookmark
        refreshChapters()
    }

    fun refreshProgress(bookId: String) {
        episodeProgress.value = storage.getReaderBookmark(bookId)
    }

    private fun refreshChapters() {
        val pdo = book ?: return
        // Chapters without an audio content id count as not downloaded. Each chapter's lock state
        // is read from local storage.
        chapters.value = BookChapters(pdo.chapters.map { chapter ->
            val isDownloaded = chapter.audioContentId?.let(downloads::isDownloaded) == true
            BookChapter(pdo.id, chapter, isDownloaded, storage.isChapterLocked(pdo.id, chapter))
        })
    }

    /** Follows the network state while [listen]. */
    fun setListenerConnectionState(listen: Boolean) {
        if (listen) {
            // Seeds the flag from the current network before any callback arrives. With no network
            // info at all, it assumes connected.
            networkConnected.value = connectivity?.activeNetworkInfo?.isConnected ?: true
            connectivity?.registerDefaultNetworkCallback(networkCallback)
        } else {
            connectivity?.unregisterNetworkCallback(networkCallback)
        }
    }

    override fun onCleared() {
        // Wrapped because unregistering a callback that is not registered throws
        // IllegalArgumentException.
        runCatching { connectivity?.unregisterNetworkCallback(networkCallback) }
        EventBus.getDefault().unregister(this)
    }

    /**
     * With no indices, this returns every chapter of the loaded book. Otherwise it returns
     * chapters whose index field is among the indices given. Chapters without audio drop out, so
     * downloadEpisode on a text-only chapter does nothing.
     */
    private fun audioIds(vararg index: Int) =
        book?.chapters.orEmpty().filter { index.isEmpty() || it.index in index }.mapNotNull { it.audioContentId }

    /**
     * Looks the chapter up by list position. An index outside the list answers false.
     */
    fun checkEpisodeDownloaded(episodeId: EpisodeId): Boolean =
        chapters.value?.list?.getOrNull(episodeId.episodeIndex)?.isDownloaded == true

    fun hasAnyOtherDownloadedChapters(): Boolean = chapters.value?.list?.any { it.isDownloaded } == true

    /**
     * Sums audioSize over every chapter, whether downloaded or not.
     */
    fun hasEnoughSpace(): Boolean = downloads.hasEnoughSpace(book?.chapters.orEmpty().sumOf { it.audioSize })

    fun downloadEpisode(episodeIndex: Int) = audioIds(episodeIndex).forEach(downloads::download)

    fun downloadAllBook() = audioIds().forEach(downloads::download)

    /**
     * Removes only ids not yet downloaded, so finished chapters are kept.
     */
    fun cancelDownloadingBook() = audioIds().filterNot(downloads::isDownloaded).forEach(downloads::remove)

    fun removeAllBook(bookId: String) = audioIds().forEach(downloads::remove)

    fun removeEpisode(episodeId: EpisodeId) = audioIds(episodeId.episodeIndex).forEach(downloads::remove)

    /** Spends crystals on the chapter and keeps it unlocked; with too few, [contentUnlocker] asks for more. */
    fun unlockEpisode(episodeId: EpisodeId) {
        // The block runs only once the price is paid. Reloading the book then rebuilds the
        // chapters with the new lock state.
        contentUnlocker.unlock(AudioPlaybackViewModel.EPISODE_UNLOCK_PRICE) {
            storage.unlockChapter(episodeId.bookId, episodeId.episodeIndex)
            loadBook(episodeId.bookId)
        }
    }

    /**
     * The episode value is passed through as given and may be null.
     */
    fun reportEventOfflineDownloadClicked(bookId: String, isAllBook: Boolean, episodeIndex: Int?) = analytics.log(
        AnalyticsEvent("Offline_Download_Clicked", mapOf("book_id" to bookId, "all_book" to isAllBook, "episode" to episodeIndex))
    )

    fun reportEventOfflineRemoveClicked(bookId: String, isAllBook: Boolean, episodeIndex: Int) = analytics.log(
        AnalyticsEvent("Offline_Remove_Clicked", mapOf("book_id" to bookId, "all_book" to isAllBook, "episode" to episodeIndex))
    )

    fun reportEventOpenBook(bookId: String) =
        analytics.log(AnalyticsEvent("Playlist_Open_Book", mapOf("book_id" to bookId)))

    fun closeAllDialog() = postCloseAllDialogs()
}
