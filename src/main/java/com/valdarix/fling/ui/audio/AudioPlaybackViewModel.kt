/*
 * Runs audio playback for one book at a time on top of AudioPlayerManager. playBook reads the book
 * from the local database and builds one URI per chapter; a chapter gets a null URI when it is
 * locked or has no audio. It hands these URIs to the manager and then seeks to the saved place. A
 * 500 ms loop refreshes the UI, spends free time, saves the bookmark and runs the sleep timer. The
 * manager calls onChapterEnded at the end of a chapter. The lock state is recomputed on playBook,
 * on balance changes and on book purchases, and canPlay blocks play while it is set.
 */
package com.valdarix.fling.ui.audio

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.SystemClock
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import com.valdarix.fling.R
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.domain.data.BookWithBookmark
import com.valdarix.fling.domain.data.EpisodeId
import com.valdarix.fling.domain.data.RewardType
import com.valdarix.fling.domain.data.TimeBalance
import com.valdarix.fling.domain.manager.AudioPlayerManager
import com.valdarix.fling.domain.manager.DailyChallengeManager
import com.valdarix.fling.domain.manager.FlingRemoteConfig
import com.valdarix.fling.domain.manager.FlingTimeBalanceManager
import com.valdarix.fling.domain.usecase.ContentUnlocker
import com.valdarix.fling.domain.usecase.EpisodeProgress
import com.valdarix.fling.event.BookBoughtEvent
import com.valdarix.fling.feature.auto_close_dialogs.postCloseAllDialogs
import com.valdarix.fling.feature.billing.RevenueCatRepository
import com.valdarix.fling.feature.cdn.ContentUriResolver
import com.valdarix.fling.feature.download.UnifiedDownloadManager
import com.valdarix.fling.feature.gifts.GiftManager
import com.valdarix.fling.feature.recommendations_after_book.RecommendedBooks
import com.valdarix.fling.firerepository.pdo.BookPdo
import com.valdarix.fling.localdb.FlingLocalDb
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.Serializable
import javax.inject.Inject
import kotlin.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/** A narrator of a book's audio. */
data class Voice(val id: String, val name: String) : Serializable

/**
 * The playback shared by the full and the mini player (activity-scoped): the book and chapter playing in
 * [AudioPlayerManager], the controls, timeline, speed, sleep timer and voices, and the free-time gate: an unbought book
 * without premium spends the time balance while it plays, and with no time left its chapters need unlocking (buying).
 */
@HiltViewModel
class AudioPlaybackViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val manager: AudioPlayerManager,
    private val localDb: FlingLocalDb,
    private val resolver: ContentUriResolver,
    private val downloads: UnifiedDownloadManager,
    private val storage: AppLocalStorage,
    private val timeBalanceManager: FlingTimeBalanceManager,
    private val billing: RevenueCatRepository,
    private val analytics: SwissKnifeAnalytics,
    private val giftManager: GiftManager,
    private val remoteConfig: FlingRemoteConfig,
    val contentUnlocker: ContentUnlocker,
    private val dailyChallenge: DailyChallengeManager,
    private val recommendedBooks: RecommendedBooks,
) : ViewModel() {

    data class UiState(val episodeId: EpisodeId?, val episodeDescription: CharSequence)
    data class ButtonsState(
        val showPrevButton: Boolean,
        val showNextButton: Boolean,
        val showLoadingProgress: Boolean,
        val showPauseButton: Boolean,
    )
    data class TimelineState(val start: CharSequence, val end: CharSequence, val progress: Int)

    sealed class SleepTimerState {
        object Idle : SleepTimerState()
        data class Active(val remainingTimeMs: Long) : SleepTimerState()
    }

    interface Controls {
        fun play()
        fun pause()
        /** [progress] in 0..100 of the chapter. */
        fun seekTo(progress: Int)
        fun next(ms: Int)
        fun prev(ms: Int)
    }

    /**
     * Null until playBook finds the book; tick, saveBookmark and onChapterEnded do nothing while
     * it is null.
     */
    var bookId: String? = null
        private set
    private var bookPdo: BookPdo? = null
    /**
     * Analytics source: playBook and setAnalyticSource replace it, and reportEventOpenBook reads
     * it.
     */
    private var source = "player"
    private var autoUnlockPopupEnabled = true

    val book = MutableLiveData<BookWithBookmark?>()
    val recommendationBook = MutableLiveData<BookWithBookmark?>()
    val uiState = MutableLiveData(UiState(null, ""))
    val buttonsState = MutableLiveData(ButtonsState(false, false, false, false))
    val timelineState = MutableLiveData(TimelineState("00:00", "00:00", 0))
    val playSpeedX100 = MutableLiveData(100)
    val sleepTime = MutableLiveData<SleepTimerState>(SleepTimerState.Idle)
    val isPremium: LiveData<Boolean> = billing.isPremium.asLiveData()
    val premiumProduct = MutableLiveData(billing.premiumProduct)
    /**
     * A non-null value means the book is locked; it holds EPISODE_UNLOCK_PRICE, and canPlay
     * refuses to play unless the user has premium.
     */
    val activeUnlockCrystalPrice = MutableLiveData<Int?>(null)
    val timeCount: LiveData<TimeBalance> = timeBalanceManager.timeBalanceFlow.asLiveData()
    val timeBalance: TimeBalance get() = timeBalanceManager.timeBalance
    val pendingReward: LiveData<RewardType> = dailyChallenge.pendingReward
    /**
     * Exposed as Flow so only this class emits, by casting back. With one buffer slot tryEmit does
     * not suspend, and with no collector the value is dropped because there is no replay.
     */
    val showReview: Flow<Boolean> = MutableSharedFlow(extraBufferCapacity = 1)
    val showRecommendations: Flow<Unit> = MutableSharedFlow(extraBufferCapacity = 1)
    val networkConnected = MutableLiveData(true)
    /**
     * The error collector in init sets this by casting back to MutableLiveData.
     */
    val errorMessage: LiveData<String> = MutableLiveData()
    val isPlayingState: LiveData<Boolean> = manager.isPlaying.asLiveData()
    val fullPlayerUiState = MutableLiveData(false)
    val visibleRewardsBalance: LiveData<Boolean> = isPremium.map { !it }

    /** The chapter's progress, 0..1. */
    val currentProgress: Float?
        get() = manager.player.duration.takeIf { it > 0 && it != C.TIME_UNSET }
            ?.let { manager.player.currentPosition.toFloat() / it }

    /**
     * The deadline uses the elapsedRealtime clock, so changing the wall clock does not move the
     * timer.
     */
    private var sleepDeadlineMs: Long? = null
    /**
     * Set in end-of-chapter mode; tick then shows the chapter's remaining time instead of counting
     * down to a deadline.
     */
    private var sleepAtEpisodeEnd = false

    val controls = object : Controls {
        override fun play() {
            // While the book is locked without premium, play() returns silently.
            if (!canPlay()) return
            manager.play()
        }

        override fun pause() = manager.pause()

        override fun seekTo(progress: Int) {
            // Does nothing until the duration is known. For example, a duration of 600000 ms at
            // progress 25 seeks to 150000 ms.
            val duration = manager.player.duration.takeIf { it > 0 } ?: return
            manager.player.seekTo(duration * progress / 100)
            updateTimeline()
        }

        /** Forward [ms] in the chapter; from its last [ms] on to the next chapter. */
        override fun next(ms: Int) {
            val player = manager.player
            // For example, with a duration of 300000 ms, a position of 295000 ms and ms = 10000,
            // the target passes the end and the player moves to the next chapter; with no next
            // chapter, the jump goes to manager.seekBy.
            if (player.duration > 0 && player.currentPosition + ms >= player.duration && player.hasNextMediaItem()) {
                player.seekToNextMediaItem()
            } else {
                manager.seekBy(ms.toLong())
            }
            updateTimeline()
        }

        /** Back [ms] in the chapter; at its start, to the previous chapter. */
        override fun prev(ms: Int) {
            val player = manager.player
            // Within the first second of a chapter, prev moves to the previous chapter if there is
            // one; otherwise it seeks back ms.
            if (player.currentPosition < 1000 && player.hasPreviousMediaItem()) {
                player.seekToPreviousMediaItem()
            } else {
                manager.seekBy(-ms.toLong())
            }
            updateTimeline()
        }
    }

    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    /**
     * The callbacks use postValue because they may arrive off the main thread.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = networkConnected.postValue(true)
        override fun onLost(network: Network) = networkConnected.postValue(false)
    }

    init {
        connectivity?.registerDefaultNetworkCallback(networkCallback)
        // This is the starting value until the callback first reports; it is true when the
        // connectivity service or network info is missing.
        networkConnected.value = connectivity?.activeNetworkInfo?.isConnected ?: true
        // The manager holds a reference to this method until onCleared sets it back to null.
        manager.onChapterEnded = ::onChapterEnded
        // The loop is cancelled with viewModelScope when the view model is cleared; before
        // playBook, each tick returns at once.
        viewModelScope.launch {
            while (true) {
                tick()
                delay(TICK_MS)
            }
        }
        viewModelScope.launch {
            // Null errors are skipped; viewModelScope runs on the main dispatcher, so setting
            // value here is allowed.
            manager.error.collect { it?.let { (errorMessage as MutableLiveData).value = it } }
        }
        // Each change in the time balance can lock or unlock the book.
        viewModelScope.launch { timeBalanceManager.timeBalanceFlow.collect { changeLockAfterPremiumChanged() } }
        // This registration is what makes onEvent receive BookBoughtEvent; onCleared removes it.
        EventBus.getDefault().register(this)
    }

    /** A bought book (the one playing or the recommended one) is read again from the store's owned products. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BookBoughtEvent) {
        // Only the isBought flag is refreshed; with no book loaded, the value stays null.
        book.value = book.value?.run { copy(isBought = billing.isBookBought(id)) }
        recommendationBook.value = recommendationBook.value?.run { copy(isBought = billing.isBookBought(id)) }
        changeLockAfterPremiumChanged()
    }

    override fun onCleared() {
        connectivity?.unregisterNetworkCallback(networkCallback)
        EventBus.getDefault().unregister(this)
        manager.onChapterEnded = null
    }

    /**
     * Starts [bookId] at [episodeIndex] (-1: the saved chapter and place), or at [chapterProgress] (0..1) of it. The
     * book's selected voice gives the audio where it has its own.
     */
    fun playBook(source: String, bookId: String, episodeIndex: Int = -1, chapterProgress: Float? = null) {
        // A book that is not in the local database leaves all state unchanged.
        val pdo = localDb.getBook(bookId) ?: return
        this.source = source
        this.bookId = bookId
        bookPdo = pdo
        val bookmark = storage.getReaderBookmark(bookId)
        book.value = BookWithBookmark.from(pdo, bookmark, isBought = billing.isBookBought(bookId))
            .copy(hasVoices = localDb.getVoices(bookId).isNotEmpty())
        // Picks the first other book of the same locale, by ascending id, that has at least one
        // audio chapter; it stays null when there is none.
        recommendationBook.value = localDb.getBooks(pdo.locale).firstOrNull { other ->
            other.id != bookId && other.chapters.any { it.audioContentId != null }
        }?.let(recommendedBooks.toBook(pdo.locale))
            ?.run { copy(bookmark = storage.getReaderBookmark(id), isBought = billing.isBookBought(id)) }
        // The chosen chapter is episodeIndex when it is 0 or more, otherwise the bookmarked
        // chapter, otherwise 0.
        val index = if (episodeIndex >= 0) episodeIndex else bookmark?.chapterIndex ?: 0
        // Bookmarks store a percent, so 40 becomes 0.4. With a bookmark at chapter 2 and 40%,
        // playBook with episodeIndex 2 resumes at 0.4, while episodeIndex 3 starts at 0.
        val progress = chapterProgress ?: bookmark?.takeIf { episodeIndex < 0 || it.chapterIndex == episodeIndex }
            ?.chapterProgress?.div(100f) ?: 0f
        // Reads the "audio" list of the selected voice. Entry i belongs to chapter index i, and a
        // missing or non-string entry falls back to the chapter's own audio.
        val voiceAudio = manager.selectedVoices[bookId]
            ?.let { id -> localDb.getVoices(bookId).firstOrNull { it.id == id } }
            ?.fields?.get("audio") as? List<*>
        // There is one entry per chapter, so the list index matches the chapter index; locked
        // chapters get null.
        val uris = pdo.chapters.map { chapter ->
            ((voiceAudio?.getOrNull(chapter.index) as? String) ?: chapter.audioContentId)
                ?.takeUnless { storage.isChapterLocked(bookId, chapter) }?.let(resolver::resolve)
        }
        // Loading starts at position 0 because the duration is not known yet; seekWhenReady moves
        // to the saved place later.
        manager.load(bookId, uris, index, 0)
        seekWhenReady(progress)
        // The lock is recomputed before the canPlay check, so a new book starts only when it is
        // unlocked or the user has premium.
        changeLockAfterPremiumChanged()
        if (canPlay()) manager.play()
        updateUi()
    }

    /** Moves to [progress] (0..1) of the chapter once its duration is known. */
    private fun seekWhenReady(progress: Float) {
        // At progress 0 no seek is needed.
        if (progress <= 0f) return
        viewModelScope.launch {
            // This polls every 50 ms while the duration is unknown, which includes C.TIME_UNSET
            // because that value is negative.
            while (manager.player.duration <= 0) delay(50)
            manager.player.seekTo((manager.player.duration * progress).toLong())
        }
    }

    private fun canPlay(): Boolean = activeUnlockCrystalPrice.value == null || billing.isPremium.value

    /**
     * The order is: refresh the UI, then spend time and save the bookmark only while playing, then
     * update the sleep timer.
     */
    private fun tick() {
        if (bookId == null) return
        updateUi()
        if (manager.player.isPlaying) {
            spendTime()
            saveBookmark()
        }
        val deadline = sleepDeadlineMs
        when {
            deadline != null -> {
                val left = deadline - SystemClock.elapsedRealtime()
                // When the deadline passes, playback pauses and the timer returns to Idle.
                if (left <= 0) {
                    manager.pause()
                    resetSleepTimer()
                } else {
                    sleepTime.value = SleepTimerState.Active(left)
                }
            }
            // Only the display is updated here; the actual pause comes from pauseAtEndOfMediaItems
            // and onChapterEnded.
            sleepAtEpisodeEnd -> sleepTime.value = SleepTimerState.Active(
                (manager.player.duration - manager.player.currentPosition).coerceAtLeast(0)
            )
        }
    }

    /**
     * Collects ticks of TICK_MS until they add up to one second of playback.
     */
    private var spentMs = 0L

    /** An unbought book without premium takes a second of free time per second played; at none it pauses. */
    private fun spendTime() {
        if (isBookBought() || billing.isPremium.value) return
        // Two 500 ms ticks reach 1000; one second is then taken and the counter goes back to 0.
        spentMs += TICK_MS
        if (spentMs < 1000) return
        spentMs -= 1000
        // Listened seconds go to the gift manager only while checkIfHasMore() returns true.
        if (timeBalanceManager.checkIfHasMore()) giftManager.increaseListenedSeconds(billing.isPremium.value)
        // When no second can be taken, playback pauses and the lock is recomputed, which can set
        // activeUnlockCrystalPrice.
        if (!timeBalanceManager.takeTimeIfAnyCheckHasMore(1)) {
            manager.pause()
            changeLockAfterPremiumChanged()
        }
    }

    private fun saveBookmark() {
        val id = bookId ?: return
        // A chapterIndex below 0 means no chapter is loaded, so nothing is saved.
        val chapter = manager.chapterIndex.value.takeIf { it >= 0 } ?: return
        // The bookmark stores a percent from 0 to 100, which playBook divides by 100 again.
        storage.saveReaderBookmark(EpisodeProgress(id, chapter, (currentProgress ?: 0f) * 100))
    }

    private fun updateUi() {
        val id = bookId
        val chapter = manager.chapterIndex.value
        val chapterPdo = bookPdo?.chapters?.getOrNull(chapter)
        // The episode id is null without a book or a loaded chapter. The description shows a
        // 1-based number, so index 0 is shown as chapter 1.
        uiState.value = UiState(
            id?.takeIf { chapter >= 0 }?.let { EpisodeId(it, chapter) },
            chapterPdo?.let { context.getString(R.string.player_episode_description, chapter + 1, it.title) }.orEmpty()
        )
        // The prev and next buttons show whenever any media is loaded, even on the first or last
        // chapter, since those controls fall back to seeking.
        val hasMedia = manager.player.mediaItemCount > 0
        buttonsState.value = ButtonsState(
            showPrevButton = hasMedia,
            showNextButton = hasMedia,
            showLoadingProgress = manager.isLoading.value,
            showPauseButton = manager.player.playWhenReady && manager.player.isPlaying,
        )
        updateTimeline()
    }

    private fun updateTimeline() {
        // An unknown duration counts as 0, and position is clamped to it. For example, a position
        // of 90000 ms and a duration of 360000 ms give "01:30", "06:00" and 25.
        val duration = manager.player.duration.takeIf { it > 0 } ?: 0L
        val position = manager.player.currentPosition.coerceAtMost(duration)
        timelineState.value = TimelineState(
            position.toClock(),
            duration.toClock(),
            if (duration > 0) (position * 100 / duration).toInt() else 0
        )
    }

    private fun onChapterEnded(chapterIndex: Int) {
        val id = bookId ?: return
        // The finished chapter is saved at 100%.
        storage.saveReaderBookmark(EpisodeProgress(id, chapterIndex, 100f))
        dailyChallenge.onEpisodeFinished()
        if (sleepAtEpisodeEnd) {
            manager.pause()
            resetSleepTimer()
        }
        // Catches the last chapter: with 10 chapters, index 9 or higher. Without a book, the limit
        // is -1, so any index counts.
        if (chapterIndex >= (bookPdo?.chapters?.size ?: 0) - 1) {
            (showReview as MutableSharedFlow).tryEmit(true)
            (showRecommendations as MutableSharedFlow).tryEmit(Unit)
        }
    }

    fun changeAutoUnlockPopupEnabled(enabled: Boolean) {
        autoUnlockPopupEnabled = enabled
    }

    fun setPlaybackSpeed(speedX100: Int) {
        playSpeedX100.value = speedX100
        // The speed is given in hundredths: 150 becomes 1.5.
        manager.setSpeed(speedX100 / 100f)
    }

    /** [Duration.INFINITE]: until the end of the chapter. */
    fun startSleepTimer(duration: Duration) {
        sleepAtEpisodeEnd = duration.isInfinite()
        // A 15-minute timer sets the deadline to elapsedRealtime + 900000; Duration.INFINITE
        // clears the deadline instead.
        sleepDeadlineMs = if (sleepAtEpisodeEnd) null else SystemClock.elapsedRealtime() + duration.inWholeMilliseconds
        // In end-of-chapter mode, the player pauses itself when the chapter changes.
        manager.player.pauseAtEndOfMediaItems = sleepAtEpisodeEnd
        // Ticks at once so the new timer state shows without waiting up to TICK_MS.
        tick()
    }

    fun resetSleepTimer() {
        sleepDeadlineMs = null
        sleepAtEpisodeEnd = false
        manager.player.pauseAtEndOfMediaItems = false
        sleepTime.value = SleepTimerState.Idle
    }

    /**
     * Without a book, this queries voices for an empty id.
     */
    fun voices(): List<Voice> = localDb.getVoices(bookId.orEmpty()).map { Voice(it.id, it.title) }

    /**
     * This is also true when no voice has been chosen for the book, because the stored id is then
     * null.
     */
    fun isVoiceChange(voice: Voice): Boolean = voice.id != manager.selectedVoices[bookId]

    fun hasAnyDownloadedEpisode(): Boolean = bookPdo?.chapters?.any { checkEpisodeDownloaded(it.index) } == true

    /** Plays the book on with [voice], from the same chapter and place. */
    fun setSelectedVoice(voice: Voice) {
        val id = bookId ?: return
        manager.selectedVoices[id] = voice.id
        // Reloads the book with its URIs rebuilt for the new voice, starting from the current
        // chapter and fraction.
        playBook(source, id, manager.chapterIndex.value, currentProgress)
    }

    fun setSelectedVoiceAndDeleteDownloads(voice: Voice) {
        // Only each chapter's own audio id is removed, not the audio paths listed under a voice.
        bookPdo?.chapters?.forEach { chapter -> chapter.audioContentId?.let(downloads::remove) }
        setSelectedVoice(voice)
    }

    /**
     * Whole seconds of the current position; null while no book is loaded.
     */
    fun getCurrentSec(): Long? = manager.player.currentPosition.takeIf { bookId != null }?.div(1000)

    fun isPlaying(): Boolean = manager.player.isPlaying

    val mediaPlayer: androidx.media3.common.Player get() = manager.player

    /**
     * Checks only the chapter's own audio id.
     */
    fun checkEpisodeDownloaded(episodeIndex: Int): Boolean =
        bookPdo?.chapters?.getOrNull(episodeIndex)?.audioContentId?.let(downloads::isDownloaded) == true

    fun isBookBought(): Boolean = book.value?.isBought == true

    fun isDiscount(): Boolean = remoteConfig.isWheelDiscountEnabled

    /** An unbought book without premium and without free time left needs its chapter unlocked (bought). */
    fun changeLockAfterPremiumChanged() {
        // For example, with a book loaded, 0 seconds of balance, the book not bought and no
        // premium, the price is set; any one of these failing clears it.
        val locked = bookId != null && timeBalance.seconds <= 0 && !isBookBought() && !billing.isPremium.value
        activeUnlockCrystalPrice.value = if (locked) EPISODE_UNLOCK_PRICE else null
    }

    /** The cross-promo card shows on pausing in the book's last chapter, when there is a book to recommend. */
    fun checkShowRecommendation(): Boolean =
        recommendationBook.value != null && manager.chapterIndex.value >= (bookPdo?.chapters?.size ?: 0) - 1

    fun setAnalyticSource(source: String) {
        this.source = source
    }

    fun updateStateFullPlayer(isFullPlayer: Boolean) {
        fullPlayerUiState.value = isFullPlayer
    }

    fun updatePlayerState(isVisible: Boolean) {
        if (isVisible) updateUi()
    }

    fun reportEventOpenBook(bookId: String?) =
        analytics.log(AnalyticsEvent("Player_Open_Book", mapOf("book_id" to bookId, "source" to source)))

    fun closeAllDialog() = postCloseAllDialogs()

    fun resetPendingReward() = dailyChallenge.resetPendingReward()

    fun stop() {
        // The bookmark is saved first, while the player still reports the current position.
        saveBookmark()
        manager.stop()
    }

    /**
     * Minutes are not split into hours: 3725000 ms becomes "62:05".
     */
    private fun Long.toClock(): String = "%02d:%02d".format(this / 60000, this / 1000 % 60)

    companion object {
        // spendTime counts seconds by adding this value on each tick.
        const val TICK_MS = 500L
        const val EPISODE_UNLOCK_PRICE = 5
    }
}
