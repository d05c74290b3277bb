/*
 * Loads one recommended book on the IO dispatcher by passing the saved "prevBookId" argument to
 * recommended.splash, and posts it to bookModel. It also mirrors the billing premium flow into
 * canPlayPremiumBooks. canNotStartBook combines those two values with the current time balance.
 * The top-level functions only build AnalyticsEvent values, which callers pass to analytics.log.
 * The not-fit events also read prev_book_id from the dialog's own arguments.
 */
package com.valdarix.fling.ui.splash

import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.domain.data.BookWithBookmark
import com.valdarix.fling.domain.data.TimeBalance
import com.valdarix.fling.domain.data.toTime
import com.valdarix.fling.domain.manager.FlingRemoteConfig
import com.valdarix.fling.domain.manager.FlingTimeBalanceManager
import com.valdarix.fling.feature.auto_close_dialogs.postCloseAllDialogs
import com.valdarix.fling.feature.billing.RevenueCatRepository
import com.valdarix.fling.feature.recommendations_after_book.RecommendedBooks
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The one book recommended at start, or in place of the book that did not fit (argument "prevBookId"). */
@HiltViewModel
class SplashRecommendationsViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    recommended: RecommendedBooks,
    billing: RevenueCatRepository,
    private val timeBalanceManager: FlingTimeBalanceManager,
    private val remoteConfig: FlingRemoteConfig,
    private val analytics: SwissKnifeAnalytics,
) : ViewModel() {

    /**
     * Not read or written here; as view model fields these timing values survive configuration
     * changes for the screen that sets them.
     */
    var startTimeLoadingBooksSplash = 0L
    var endTimeLoadingBooksSplash = 0L
    /**
     * Starts false and is never changed in this class.
     */
    var viewLogged = false

    private val _bookModel = MutableLiveData<BookWithBookmark?>()

    /** The book, or null when none could be found. */
    val bookModel: LiveData<BookWithBookmark?> = _bookModel

    /**
     * Has no value until billing.isPremium first emits; canNotStartBook treats that null like
     * false, so with a zero balance and an unbought book it reports true before premium is known.
     */
    val canPlayPremiumBooks = MutableLiveData<Boolean>()

    /**
     * Read from the manager on each access, so canNotStartBook always sees the current balance.
     */
    val timeBalance: TimeBalance get() = timeBalanceManager.timeBalance

    init {
        // Runs on viewModelScope's main dispatcher, so setting value directly is allowed;
        // collection ends when the view model is cleared.
        viewModelScope.launch { billing.isPremium.collect { canPlayPremiumBooks.value = it } }
        // On IO, so postValue is needed; bookModel holds no value until this finishes, and holds
        // null if no book is found.
        viewModelScope.launch(Dispatchers.IO) { _bookModel.postValue(recommended.splash(savedStateHandle["prevBookId"])) }
    }

    /** No free time left, the book not bought and no premium: the book must be bought first. */
    fun canNotStartBook() =
        timeBalance.toTime() <= 0 && bookModel.value?.isBought != true && canPlayPremiumBooks.value != true

    fun isWheelDiscountEnableForOffer() = remoteConfig.isWheelDiscountEnabled

    /**
     * book_id goes into the map as given, null included.
     */
    fun reportEventOpenBook(bookId: String?) =
        analytics.log(AnalyticsEvent("Splash_Recommendation_Book_Opened", mapOf("book_id" to bookId)))

    fun closeAllDialog() = postCloseAllDialogs()
}

/**
 * These builders only create events and log nothing themselves.
 */
fun splashRecommendationClose(bookId: String?) = AnalyticsEvent("Splash_Recommendation_Closed", mapOf("book_id" to bookId))

fun splashRecommendationStart(bookId: String) = AnalyticsEvent("Splash_Recommendation_Started", mapOf("book_id" to bookId))

/**
 * screen is the dialog class's simple name, so renaming that class changes the logged value.
 */
fun splashRecommendationShown(book: BookWithBookmark, dialog: Fragment) =
    AnalyticsEvent("Splash_Recommendation_Shown", mapOf("book_id" to book.id, "screen" to dialog.javaClass.simpleName))

fun contentWarningsOpened(book: BookWithBookmark) =
    AnalyticsEvent("Splash_Content_Warnings_Opened", mapOf("book_id" to book.id))

/**
 * durationMs is logged unchanged; the caller computes it.
 */
fun loadBooksRecommend(bookId: String?, durationMs: Long) =
    AnalyticsEvent("Splash_Recommendation_Loaded", mapOf("book_id" to bookId, "duration_ms" to durationMs))

/** The not-fit sheet's events name the offered book and the one it replaces. */
private fun notFitEvent(name: String, dialog: Fragment, book: BookWithBookmark) =
    AnalyticsEvent(name, mapOf("book_id" to book.id, "prev_book_id" to dialog.arguments?.getString("prevBookId")))

/**
 * These four events differ only in name; prev_book_id is null when the dialog has no arguments or
 * no such key.
 */
fun viewLogAction(dialog: Fragment, book: BookWithBookmark) = notFitEvent("Book_Recommendation_Viewed", dialog, book)

fun closeLogAction(dialog: Fragment, book: BookWithBookmark) = notFitEvent("Book_Recommendation_Closed", dialog, book)

fun bookPlayLogAction(dialog: Fragment, book: BookWithBookmark) = notFitEvent("Book_Recommendation_Play_Clicked", dialog, book)

fun bookReadLogAction(dialog: Fragment, book: BookWithBookmark) = notFitEvent("Book_Recommendation_Read_Clicked", dialog, book)
