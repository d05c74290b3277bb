/*
 * Drives the text reader, and loadBook must run first. loadBook sets the book id, waits for the
 * book in the local database if needed, publishes the book and its chapter list, works out where
 * to start, and opens that chapter through goToChapter. goToChapter reads the chapter's text
 * through the download manager, splits it into TextSection blocks and caches them per chapter.
 * saveProgress keeps the reading place in lastSavedChapter and lastSavedProgress, and only
 * checkProgressAndSaveBookmark writes it to storage. init registers for network changes and the
 * event bus, onCleared unregisters both, and the chapter's end block depends on the time balance
 * and premium.
 */
package com.valdarix.fling.feature.text_books

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.valdarix.fling.abtest.FreeSubGroup
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.SessionTick
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.domain.data.BookWithBookmark
import com.valdarix.fling.domain.data.EpisodeId
import com.valdarix.fling.domain.data.PlaySessionType
import com.valdarix.fling.domain.data.RewardType
import com.valdarix.fling.domain.data.TimeBalance
import com.valdarix.fling.domain.data.toTime
import com.valdarix.fling.domain.manager.AudioPlayerManager
import com.valdarix.fling.domain.manager.DailyChallengeManager
import com.valdarix.fling.domain.manager.FlingRemoteConfig
import com.valdarix.fling.domain.manager.FlingTimeBalanceManager
import com.valdarix.fling.domain.usecase.BookSeriesUi
import com.valdarix.fling.domain.usecase.CoinTransactionUseCase
import com.valdarix.fling.domain.usecase.ContentUnlocker
import com.valdarix.fling.domain.usecase.EpisodeProgress
import com.valdarix.fling.event.BookBoughtEvent
import com.valdarix.fling.feature.billing.RevenueCatRepository
import com.valdarix.fling.feature.blackfriday.usecase.EventOfferMode
import com.valdarix.fling.feature.buy_book.BuyBookPage
import com.valdarix.fling.feature.download.BookDownloadUiState
import com.valdarix.fling.feature.download.UnifiedDownloadManager
import com.valdarix.fling.feature.purplePaywall.usecase.PurplePaywallOfferMode
import com.valdarix.fling.feature.purplePaywall.usecase.flexibleIfAllowedMode
import com.valdarix.fling.feature.text_books.data.TextEpisodeUi
import com.valdarix.fling.feature.text_books.data.TextReaderFonts
import com.valdarix.fling.firerepository.pdo.BookPdo
import com.valdarix.fling.localdb.FlingLocalDb
import com.valdarix.fling.localdb.LocalDbDataType
import com.valdarix.fling.repository.UserDataStore
import com.valdarix.fling.repository.firebase.FirebaseBookRepo
import com.valdarix.fling.ui.data.JourneyImageUi
import com.valdarix.fling.utils.bytesToFormattedSize
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The text reader's state: the book and its chapters from the local content database, the chapter texts from
 * the content server, the reading place (progress and bookmark, kept in [AppLocalStorage]), the reader's
 * settings, the free time balance, the network state and the chapters' downloads.
 */
@HiltViewModel
class TextBookViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val localDb: FlingLocalDb,
    private val storage: AppLocalStorage,
    private val timeBalanceManager: FlingTimeBalanceManager,
    private val analytics: SwissKnifeAnalytics,
    private val remoteConfig: FlingRemoteConfig,
    private val downloadManager: UnifiedDownloadManager,
    private val bookRepo: FirebaseBookRepo,
    private val billing: RevenueCatRepository,
    coins: CoinTransactionUseCase,
    audioPlayer: AudioPlayerManager,
    private val userData: UserDataStore,
    val contentUnlocker: ContentUnlocker,
    private val dailyChallenge: DailyChallengeManager,
) : ViewModel() {

    /**
     * Empty until loadBook sets it; the bookmark, completed-chapter, bought-state and analytics
     * calls all use it.
     */
    private var bookId = ""
    /**
     * Null until loadBook finds the book; goToChapter, the series lookup and the download helpers
     * do nothing while it is null.
     */
    private var bookPdo: BookPdo? = null

    val bookModel = MutableLiveData<BookWithBookmark>()
    val chapters = MutableLiveData<List<TextEpisodeUi>>()
    /**
     * goToChapter sets this before the text arrives, so it can name a chapter whose text is still
     * loading.
     */
    val currentChapter = MutableLiveData<Int>()
    /** The chapter and progress (0..1) to open the book at. */
    val startingProgress = MutableLiveData<Pair<Int, Float>>()
    /** The current chapter's text blocks. */
    val resultItemsList = MutableLiveData<List<TextSection>>()
    /** The text blocks of each chapter loaded so far. */
    val allChaptersWithText = mutableMapOf<Int, List<TextSection>>()
    val loadingContentState = MutableLiveData(true)
    /**
     * With no collector, emitted messages are dropped. With a collector, up to four wait in the
     * buffer before emit suspends; the same holds for events.
     */
    private val _errorMessage = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val errorMessage: SharedFlow<String> = _errorMessage
    /** Anything that ends a chapter's loading other than its text (a failure). */
    val events = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val images = MutableLiveData<List<JourneyImageUi>>(emptyList())

    /**
     * Several gates below treat any value other than true as no premium, including before the
     * billing state has arrived.
     */
    val canPlayPremiumBooks: LiveData<Boolean> = billing.isPremium.asLiveData()
    val networkConnected = MutableLiveData<Boolean>()
    val bookEnded = MutableLiveData(false)
    val showReview = MutableLiveData(false)
    val isTimerRunning = MutableLiveData(true)
    /**
     * Shows the rewards balance exactly when premium is false; it has no value until the premium
     * state arrives.
     */
    val visibleRewardsBalance: LiveData<Boolean> = MediatorLiveData<Boolean>().apply { addSource(canPlayPremiumBooks) { value = !it } }
    val pendingReward: LiveData<RewardType> = dailyChallenge.pendingReward
    val crystalCounter: LiveData<Int> = coins.balance.asLiveData()
    /** The chapters' offline downloads, for the chapter list. */
    val bookDownloadState = MediatorLiveData<BookDownloadUiState>().apply {
        // Recomputed whenever any of the three sources changes. Chapters not loaded yet give an
        // empty id list, and an unknown network state counts as offline.
        val update = { _: Any? ->
            value = downloadManager.bookState(chapters.value.orEmpty().map { it.contentId }, networkConnected.value == true)
        }
        addSource(chapters, update)
        addSource(networkConnected, update)
        addSource(downloadManager.updates.asLiveData(), update)
    }
    val playingBookInBackground = MutableLiveData<BookWithBookmark?>()
    val playPercentLive = MutableLiveData(0f)
    /** Whether the app's audio player plays (or buffers to play). */
    val playInPauseFlow: StateFlow<MediaPlaybackState> =
        combine(audioPlayer.isPlaying, audioPlayer.isLoading) { playing, loading -> MediaPlaybackState(playing || loading) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, MediaPlaybackState(false))
    val buyBookForRemoveBanner = MutableLiveData(false)

    /**
     * Screen flags kept across view recreation; only wasChaptersCreated is reset here, by
     * updateWasChaptersCreatedDefault.
     */
    var wasChaptersCreated = false
    var progressWasOpened = false
    var startedEventLogged = false
    val wasBackPress = false

    /**
     * Both settings read and write AppLocalStorage on every access, so nothing is cached in the
     * view model.
     */
    var readerInverted: Boolean
        get() = storage.readerInverted
        set(value) {
            storage.readerInverted = value
        }
    var instructionClosed: Boolean
        get() = storage.readerInstructionClosed
        set(value) {
            storage.readerInstructionClosed = value
        }
    val newFontSize: Int get() = storage.getFontSize()
    val savedFontFromLocalStorage: TextReaderFonts get() = storage.savedFontReader

    /**
     * The reading place last set by loadBook or saveProgress; lastSavedProgress runs from 0 to 1.
     */
    var lastSavedChapter = 0
        private set
    var lastSavedProgress = 0f
        private set
    /**
     * Incremented by addTimeSpent and cleared by resetTimeSpent; the caller sets the pace of the
     * ticks.
     */
    var timeSpent = 0
        private set
    /**
     * Ticks since the last scroll or tap; addTimeWithoutScroll stops the timer at 60.
     */
    private var timeWithoutScroll = 0
    val isEnablePauseReader = true
    /**
     * Null when the last index reported was negative or came with no view.
     */
    var lastItemPosition: Int? = null
        private set
    /**
     * Created with the current time and 0; updateCurrentSession replaces it.
     */
    var currentSession = SessionTick(System.currentTimeMillis(), 0)
        private set
    /**
     * Chapters whose end block is reported visible right now, kept by updateVisibleEndChapter.
     * Being a set, a chapter reported visible twice is held once.
     */
    private val chapterEndSeen = mutableSetOf<Int>()
    private var nativeAdsEnabled = false
    /**
     * Native ads apply only when they are enabled and premium is not true.
     */
    val isNativeAdsNotPremiumActive: Boolean get() = nativeAdsEnabled && canPlayPremiumBooks.value != true

    val timeBalance: TimeBalance get() = timeBalanceManager.timeBalance

    /**
     * May be null; then networkConnected is set once to false and no callback is registered.
     */
    private val connectivity = appContext.getSystemService(ConnectivityManager::class.java)
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // postValue is needed because network callbacks are not delivered on the main thread.
        override fun onAvailable(network: Network) = networkConnected.postValue(true)
        override fun onLost(network: Network) = networkConnected.postValue(false)
    }

    init {
        // Sets the value synchronously, so observers have a network state before the callback's
        // first report arrives.
        @Suppress("DEPRECATION")
        networkConnected.value = connectivity?.activeNetworkInfo?.isConnected == true
        connectivity?.registerDefaultNetworkCallback(networkCallback)
        // Needed for onEvent(BookBoughtEvent). It is matched by the unregister in onCleared,
        // without which the bus would keep a reference to this view model.
        EventBus.getDefault().register(this)
        // The chapter's end (its buttons or "no minutes left") follows the time balance running out or refilled.
        viewModelScope.launch {
            // Only a switch between some time left and none gets through. Reassigning the same
            // list makes its observers rebuild the formatted list, whose end block depends on the
            // balance.
            timeBalanceManager.timeBalanceFlow.map { it.toTime() <= 0 }.distinctUntilChanged()
                .collect { resultItemsList.value?.let { resultItemsList.value = it } }
        }
    }

    override fun onCleared() {
        connectivity?.unregisterNetworkCallback(networkCallback)
        EventBus.getDefault().unregister(this)
    }

    /** A bought book is read again from the store's owned products. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BookBoughtEvent) {
        // Only the bought flag is refreshed; nothing happens before loadBook has set bookModel.
        bookModel.value = bookModel.value?.copy(isBought = billing.isBookBought(bookId))
    }

    /**
     * Loads the book and its chapters and opens [numberChapter] (none given: the bookmark's chapter) at
     * [progress], at 0 when [fromStart], else at the bookmark's progress when it is that chapter's.
     */
    fun loadBook(bookId: String, numberChapter: Int, context: Context, fromStart: Boolean, chapterDownloaded: Boolean, progress: Float) {
        // Set before the coroutine starts, so calls made while the book loads already use the new
        // id.
        this.bookId = bookId
        // A book missing from the database is waited for: up to 10 seconds for the next Books
        // sync, then it is read again. Other kinds of update do not end the wait.
        viewModelScope.launch {
            // A book not synced yet is waited for, until the next books' sync.
            val book = withContext(Dispatchers.IO) { localDb.getBook(bookId) }
                ?: withTimeoutOrNull(10_000) { localDb.dataUpdated.first { it == LocalDbDataType.Books }; localDb.getBook(bookId) }
            // With no book, the screen is told through errorMessage and events, and no book or
            // chapter state is set.
            if (book == null) {
                _errorMessage.emit("No book $bookId")
                events.emit(Unit)
                return@launch
            }
            bookPdo = book
            val bookmark = storage.getReaderBookmark(bookId)
            // The bought flag comes from the billing repository's owned products.
            bookModel.value = BookWithBookmark.from(book, bookmark, isBought = billing.isBookBought(bookId))
            val completed = storage.getCompletedChapters(bookId)
            // One row per chapter of the book, marked completed from the stored set; a chapter
            // without a text content id gets an empty one.
            chapters.value = book.chapters.map { chapter ->
                TextEpisodeUi(
                    EpisodeId(bookId, chapter.index), chapter.title, chapter.textContentId.orEmpty(),
                    chapter.textSize.bytesToFormattedSize(), true, 0, false, chapter.index in completed, chapter.textSize,
                )
            }
            // A named chapter uses fromStart, then a given progress, then the bookmark only when
            // it is for that chapter; a negative numberChapter takes the bookmark as it is. For
            // example, chapter 3 with no progress and a bookmark at chapter 3 with 40 gives (3,
            // 0.4); a bookmark at chapter 2 gives (3, 0); chapter -1 with that bookmark gives (2,
            // 0.4).
            val start = when {
                numberChapter >= 0 -> numberChapter to when {
                    fromStart -> 0f
                    progress > 0f -> progress
                    bookmark?.chapterIndex == numberChapter -> bookmark.chapterProgress / 100
                    else -> 0f
                }
                bookmark != null -> bookmark.chapterIndex to bookmark.chapterProgress / 100
                else -> 0 to 0f
            }.let { (chapter, p) -> chapter.coerceIn(0, maxOf(0, book.chapters.size - 1)) to p }
            // The start chapter was clamped to the book above: chapter 12 of a 10-chapter book
            // becomes 9, and a book with no chapters gives 0, which goToChapter then ignores. The
            // progress is not clamped.
            lastSavedChapter = start.first
            lastSavedProgress = start.second
            startingProgress.value = start
            goToChapter(start.first, context)
        }
    }

    /** Opens [chapter]: loads its text unless it is the one shown. */
    fun goToChapter(chapter: Int, context: Context) {
        val book = bookPdo ?: return
        val content = book.chapters.getOrNull(chapter) ?: return
        // Returns early only when this chapter is already current and some text is already
        // published.
        if (currentChapter.value == chapter && resultItemsList.value != null) return
        // Set before loading, so a later call for another chapter wins: an older load still caches
        // its text but does not publish it.
        currentChapter.value = chapter
        changeLoadingState(true)
        viewModelScope.launch {
            // A chapter loaded before comes from the cache; otherwise its text is read through the
            // download manager on the IO dispatcher.
            val sections = allChaptersWithText[chapter] ?: runCatching {
                // Each non-blank line, trimmed, becomes a block after two heading blocks: the
                // 1-based chapter label at index 0 and the title at index 1. For example, chapter
                // 0 with text "A\n\n B " gives the label, the title, A and B, with ids 0 to 3.
                withContext(Dispatchers.IO) { downloadManager.readText(content.textContentId.orEmpty()) }
            }.map { text ->
                val paragraphs = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
                (listOf(context.getString(com.valdarix.fling.R.string.text_episode_number, chapter + 1), content.title) + paragraphs)
                    .mapIndexed { i, line -> TextSection(i, line, isChapterString = i == 0, isTitle = i == 1) }
            }.getOrElse {
                // On failure the error is logged and shown, events tells the screen that loading
                // ended, and nothing is cached.
                Log.e("TextBookViewModel", "chapter $chapter of $bookId", it)
                _errorMessage.emit("Could not load chapter ${chapter + 1}")
                events.emit(Unit)
                return@launch
            }
            allChaptersWithText[chapter] = sections
            if (currentChapter.value == chapter) resultItemsList.value = sections
        }
    }

    /**
     * With no current chapter these count from 0. Out-of-range targets are ignored by goToChapter,
     * so next at the last chapter and prev at the first do nothing.
     */
    fun goToNextChapter(context: Context) = goToChapter((currentChapter.value ?: 0) + 1, context)

    fun goToPrevChapter(context: Context) = goToChapter((currentChapter.value ?: 0) - 1, context)

    /** The text blocks followed by the chapter's end: its buttons, or "no minutes left"; the series' next book last. */
    fun getFormattedList(items: List<TextSection>): List<Any> {
        // For example, chapter 0 of 3 with time left gives the chapter's images if any, then the
        // text, then ChapterEndItem(0, false, true). On the last chapter of a book in a series,
        // NextBookItem follows.
        val chapter = currentChapter.value ?: 0
        // With no chapter list the book counts as one chapter, so chapter 0 is the last.
        val lastChapter = (chapters.value?.size ?: 1) - 1
        // No time left applies only to a user without premium (including unknown premium) reading
        // an unbought book.
        val noTimeLeft = timeBalance.toTime() <= 0 && canPlayPremiumBooks.value != true && bookModel.value?.isBought != true
        val end = if (noTimeLeft) NoMinutesLeftItem else ChapterEndItem(chapter, chapter > 0, chapter < lastChapter)
        val nextBook = nextSeriesBook()?.takeIf { chapter == lastChapter }?.let(::NextBookItem)
        val chapterImages = images.value.orEmpty().filter { it.chapter == chapter }.takeIf { it.isNotEmpty() }
        return listOfNotNull(chapterImages?.let(::ChapterImagesItem)) + items + listOfNotNull(end, nextBook)
    }

    /** The next book of this book's series: the book of its "seriesId" (same locale) with the next "seriesIndex". */
    private fun nextSeriesBook(): BookSeriesUi? {
        val book = bookPdo ?: return null
        val series = book.fields["seriesId"] ?: return null
        // Example: series books at indexes 1, 2 and 4 with this book at 1 give the one at 2. A
        // missing seriesIndex counts as 0, and the last book of a series has no next one.
        val next = localDb.getBooks(book.locale).filter { it.fields["seriesId"] == series && seriesIndex(it) > seriesIndex(book) }
            .minByOrNull(::seriesIndex) ?: return null
        return BookSeriesUi(next.id, seriesIndex(next), next.title, billing.isBookBought(next.id))
    }

    private fun seriesIndex(b: BookPdo) = (b.fields["seriesIndex"] as Number? ?: 0).toInt()

    /** The block shown for a saved [progress] (0..1) of a chapter of [itemCount] blocks. */
    fun findNearestBlock(itemCount: Int, progress: Float): Int =
        (progress * itemCount).toInt().coerceIn(0, maxOf(0, itemCount - 1))

    fun changeLoadingState(isLoading: Boolean) {
        loadingContentState.value = isLoading
    }

    /**
     * Keeps the reading place in memory only and shows it as a percent, so 0.25 shows 25.
     * bookFinished true marks the book ended; false never clears it.
     */
    fun saveProgress(chapter: Int, progress: Float, bookFinished: Boolean) {
        lastSavedChapter = chapter
        lastSavedProgress = progress
        playPercentLive.value = progress * 100
        if (bookFinished) changeBookEnded(true)
    }

    /** Saves the bookmark: the chapter and progress (0..1) shown last, unless given; stored as 0..100, as the player's. */
    fun checkProgressAndSaveBookmark(chapter: Int = lastSavedChapter, progress: Float = lastSavedProgress) {
        // Nothing is saved before the book has loaded. A progress of 0.4 is stored as 40, the
        // scale loadBook divides by 100 on reading.
        if (bookModel.value == null) return
        storage.saveReaderBookmark(EpisodeProgress(bookId, chapter, progress * 100))
    }

    fun saveBookEndedBookmark() {
        // Marks the last chapter as fully read; with no chapter list, that is chapter 0.
        checkProgressAndSaveBookmark((chapters.value?.size ?: 1) - 1, 1f)
    }

    fun changeBookEnded(ended: Boolean) {
        bookEnded.value = ended
    }

    /** True when the current chapter is the book's last. */
    fun checkChangeBookEnded(): Boolean = (currentChapter.value ?: 0) >= (chapters.value?.size ?: 1) - 1

    /**
     * Reads the stored set on each call, so it reflects saveCompleteEpisode at once.
     */
    fun checkCompletedEpisode(chapter: Int): Boolean = chapter in storage.getCompletedChapters(bookId)

    fun saveCompleteEpisode(episodeId: EpisodeId) {
        storage.addCompletedChapter(episodeId.bookId, episodeId.episodeIndex)
        // Replaces the row with a copy, so the chapter list's observers see the change.
        chapters.value = chapters.value?.map { if (it.id == episodeId) it.copy(isCompleted = true) else it }
    }

    /** Counts the finished chapter; the first ever is reported. */
    fun checkAndCompleteFirstEpisode() {
        // The counter is kept in AppLocalStorage and shared by all books, so the event is logged
        // only when the stored count reaches 1.
        storage.textEpisodesFinished += 1
        if (storage.textEpisodesFinished == 1) {
            analytics.log(AnalyticsEvent("Reader_First_Episode_Completed", mapOf("book_id" to bookId)))
        }
    }

    fun updateVisibleEndChapter(chapter: Int, visible: Boolean) {
        if (visible) chapterEndSeen += chapter else chapterEndSeen -= chapter
    }

    fun checkEndCurrentChapterWasVisible(): Boolean = (currentChapter.value ?: 0) in chapterEndSeen

    fun setLastVisibleItem(index: Int, view: View?) {
        lastItemPosition = index.takeIf { it >= 0 && view != null }
    }

    fun changeShowReview(show: Boolean) {
        showReview.value = show
    }

    /** A finished book asks for its review while the user has none of it. */
    fun loadReviews(bookId: String) {
        // True when no stored review has this bookId, which includes having no reviews at all.
        showReview.value = userData.read("book_reviews").none { it.optString("bookId") == bookId }
    }

    fun changeTimerRunning(running: Boolean) {
        isTimerRunning.value = running
    }

    /** A minute without scrolling or tapping stops the timer: the reader is away. */
    fun addTimeWithoutScroll() {
        // Each call is one tick. The timer stops on the 60th tick and on every later one until
        // resetTimeWithoutScroll; nothing here restarts it.
        if (++timeWithoutScroll >= 60) changeTimerRunning(false)
    }

    fun resetTimeWithoutScroll() {
        timeWithoutScroll = 0
    }

    fun addTimeSpent() {
        timeSpent++
    }

    fun resetTimeSpent() {
        timeSpent = 0
    }

    fun onReadingStarted() {
        // Holds the book while reading runs and null while it is paused.
        playingBookInBackground.value = bookModel.value
    }

    fun onReadingPaused() {
        playingBookInBackground.value = null
    }

    fun changePlayPause(isPlaying: Boolean) {
        // Only true acts: the audio player playing pauses the reader's background state. false
        // changes nothing.
        if (isPlaying) onReadingPaused()
    }

    fun updateCurrentSession(tick: SessionTick) {
        currentSession = tick
    }

    fun checkBookType(): PlaySessionType = PlaySessionType.Text

    fun onProgressUpdate(book: BookWithBookmark, episode: Int, sessionUpdate: SessionTick, percent: Float) {
        analytics.log(
            AnalyticsEvent(
                "Reader_Session_Progress",
                mapOf("book_id" to book.id, "item" to episode, "seconds" to sessionUpdate.seconds, "percent" to percent),
            )
        )
    }

    /** With no time left for an unbought book and no premium, nothing is charged: the timer stops. */
    fun checkTimeIsUp(bookId: String) {
        // Stops the timer when the balance is at or below zero and premium is not true; it never
        // restarts it.
        if (timeBalance.toTime() <= 0 && canPlayPremiumBooks.value != true) changeTimerRunning(false)
    }

    fun updateBalanceNow() {
        timeBalanceManager.takeTimeIfAnyCheckHasMore(0)
    }

    fun saveNewFontSize(progress: Int) {
        storage.setFontSize(progress)
    }

    fun changeReaderFont(font: TextReaderFonts) {
        storage.savedFontReader = font
    }

    fun saveInstructionClosed(closed: Boolean) {
        instructionClosed = closed
    }

    /** The remote setting "reader_native_ads". */
    fun isNativeAdsAbTestEnabled(): Boolean = remoteConfig.remoteConfig.getString("reader_native_ads") == "true"

    fun setNativeAdsEnabled(enabled: Boolean) {
        nativeAdsEnabled = enabled
    }

    fun updateNativeAdsEnabled(enabled: Boolean) {
        analytics.log(AnalyticsEvent("Reader_Native_Ads", mapOf("enabled" to enabled)))
    }

    fun isWheelDiscountEnableForOffer(): Boolean = remoteConfig.isWheelDiscountEnabled

    /** "Go ad-free" at a chapter's end: the offer of the user's group, picked as the buy-book sheet picks it. */
    fun onClickGoAdFree(
        blackFriday: (String, EventOfferMode, String?) -> Unit,
        christmas: (String, EventOfferMode, String?) -> Unit,
        buyBook: (String, String, String, BuyBookPage, String?, Boolean) -> Unit,
        removeAdsFlow: (String, Int, String?) -> Unit,
        purple: (String, PurplePaywallOfferMode, String?) -> Unit,
        removeAds: (String, Boolean, String) -> Unit,
    ) {
        // Each offer group maps to one callback, always with source no_time_left. The purple
        // groups get their mode from flexibleIfAllowedMode, so WeeklyDiscountSellBooksV2purple
        // gets Flexible and WeeklyV3 gets Single. Any group not listed falls through to removeAds.
        val source = "no_time_left"
        when (val group = remoteConfig.abTests.freeSubGroup.value) {
            FreeSubGroup.WeeklySellBooksBlackFriday -> blackFriday(source, EventOfferMode.BlackFridayWithBook, bookId)
            FreeSubGroup.WeeklySellBooksChristmas -> christmas(source, EventOfferMode.ChristmasWithBook, bookId)
            FreeSubGroup.WeeklyDiscountSellbooks ->
                buyBook("reader", "reader", source, BuyBookPage.ChooseOption, bookId, isWheelDiscountEnableForOffer())
            FreeSubGroup.WeeklyYearlySubV1, FreeSubGroup.WeeklyDiscountQuarterly -> removeAdsFlow(source, 1, null)
            FreeSubGroup.WeeklyV2purple, FreeSubGroup.WeeklyV2Toggle, FreeSubGroup.WeeklyDiscountSellBooksV2purple,
            FreeSubGroup.WeeklyV3, FreeSubGroup.WeeklyBlackFriday2025, FreeSubGroup.WeeklyChristmas2025,
            FreeSubGroup.WeeklyQuarterlyV2Purple, FreeSubGroup.WeeklyQuarterlyV2PurpleToggle,
            -> purple(source, group.flexibleIfAllowedMode(), bookId)
            else -> removeAds("reader", isWheelDiscountEnableForOffer(), source)
        }
    }

    fun updateBuyBookForRemoveBanner(isBought: Boolean) {
        buyBookForRemoveBanner.value = isBought
    }

    /**
     * False when there is no next series book.
     */
    fun nextBookIsBought(): Boolean = nextSeriesBook()?.isBought == true

    fun updateOneSignalTags(episodeId: EpisodeId) {
        // Only writes the tags to the log here.
        Log.d("PushTags", "last_read_book=${episodeId.bookId} last_read_episode=${episodeId.episodeIndex}")
    }

    fun loadImages(bookId: String) {
        // Replaces the whole image list when the load returns.
        viewModelScope.launch { images.value = bookRepo.loadImages(bookId) }
    }

    fun unlockActiveJourneyImage(image: JourneyImageUi) {
        // Only the local list changes: the image with the same id is marked unlocked.
        images.value = images.value?.map { if (it.id == image.id) it.copy(isLocked = false) else it }
    }

    fun unlockNextEpisode(episodeId: EpisodeId) {
        // Only reports the unlock; no state changes here.
        analytics.log(AnalyticsEvent("Reader_Episode_Unlock", mapOf("book_id" to episodeId.bookId, "episode" to episodeId.episodeIndex)))
    }

    fun resetPendingReward() = dailyChallenge.resetPendingReward()

    fun updateWasChaptersCreatedDefault() {
        wasChaptersCreated = false
    }

    fun reportEventOpenBook(bookId: String) =
        analytics.log(AnalyticsEvent("Reader_Open_Book_Page", mapOf("book_id" to bookId)))

    /**
     * episode stays null unless a chapter is given.
     */
    fun reportEventOfflineRemoveClicked(bookId: String, removeAll: Boolean, numberChapter: Int? = null) =
        analytics.log(AnalyticsEvent("Offline_Remove_Clicked", mapOf("book_id" to bookId, "all" to removeAll, "episode" to numberChapter)))

    fun reportEventOfflineDownloadClicked(source: String, id: String, eventButton: Boolean) =
        analytics.log(AnalyticsEvent("Offline_Download_Clicked", mapOf("source" to source, "book_id" to id, "button" to eventButton)))

    /**
     * Null when the book is not loaded, the index is out of range or the chapter has no text
     * content id.
     */
    private fun contentId(index: Int) = bookPdo?.chapters?.getOrNull(index)?.textContentId

    /**
     * A chapter without a content id counts as not downloaded.
     */
    fun checkEpisodeDownloaded(index: Int): Boolean = contentId(index)?.let(downloadManager::isDownloaded) == true

    /**
     * False before loadBook; true for a loaded book with no chapters, since all over an empty list
     * is true.
     */
    fun isAllBookDownloaded(): Boolean = bookPdo?.chapters?.all { checkEpisodeDownloaded(it.index) } == true

    /**
     * Leaves the current chapter out of the check.
     */
    fun hasAnyOtherDownloadedChapters(): Boolean =
        bookPdo?.chapters?.any { it.index != currentChapter.value && checkEpisodeDownloaded(it.index) } == true

    /**
     * An unknown book size is checked as 0 bytes.
     */
    fun hasEnoughSpace(): Boolean = downloadManager.hasEnoughSpace(bookModel.value?.bookDownloadSize ?: 0)

    fun downloadEpisode(index: Int) {
        contentId(index)?.let(downloadManager::download)
    }

    fun downloadAllBook() {
        // Starts one download per chapter; downloadEpisode skips chapters without text.
        bookPdo?.chapters?.forEach { downloadEpisode(it.index) }
    }

    fun cancelDownloadingBook() {
        // Acts on every chapter's content id, not only on those currently downloading.
        bookPdo?.chapters?.mapNotNull { it.textContentId }?.forEach(downloadManager::cancel)
    }

    fun removeEpisode(episodeId: EpisodeId) {
        contentId(episodeId.episodeIndex)?.let(downloadManager::remove)
    }

    fun removeAllBook() {
        bookPdo?.chapters?.mapNotNull { it.textContentId }?.forEach(downloadManager::remove)
    }
}
