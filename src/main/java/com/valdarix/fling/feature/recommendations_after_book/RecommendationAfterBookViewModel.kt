/*
 * Holds the recommendations for the book named in the screen's arguments, and turns page actions
 * into a startBook request for the host dialog. The list is computed once, off the main thread,
 * when the view model is created. startListening and startReading look up a page by position in
 * that list, so they do nothing before it arrives or for a position out of range. The top-level
 * helpers build analytics events about the finished book, the recommended book, the page and the
 * reason.
 */
package com.valdarix.fling.feature.recommendations_after_book

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.domain.data.BookWithBookmark
import com.valdarix.fling.feature.auto_close_dialogs.postCloseAllDialogs
import com.valdarix.fling.feature.recommendations_after_book.models.ReasonBook
import com.valdarix.fling.feature.recommendations_after_book.models.RecommendationBook
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@HiltViewModel
class RecommendationAfterBookViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    recommended: RecommendedBooks,
    private val analytics: SwissKnifeAnalytics,
) : ViewModel() {

    /** The finished book. */
    val bookId: String = savedStateHandle["bookId"] ?: ""

    private val _recommendedBooks = MutableLiveData<List<RecommendationBook>>()
    val recommendedBooks: LiveData<List<RecommendationBook>> = _recommendedBooks

    /** A recommended book to start: its id and whether to read it (else listen). The host dialog carries it out. */
    val startBook = MutableLiveData<Pair<String, Boolean>>()

    init {
        // postValue is needed because this runs on the IO dispatcher. afterBook returns an empty
        // list when the book is not in the local database, which includes the empty id given when
        // the argument is missing.
        viewModelScope.launch(Dispatchers.IO) { _recommendedBooks.postValue(recommended.afterBook(bookId)) }
    }

    fun startListening(position: Int) {
        recommendedBooks.value?.getOrNull(position)?.let { startBook.value = it.book.id to false }
    }

    fun startReading(position: Int) {
        recommendedBooks.value?.getOrNull(position)?.let { startBook.value = it.book.id to true }
    }

    fun reportEventOpenBook(bookId: String) {
        // book_id is always the finished book; the argument is the recommended book opened from a
        // page.
        analytics.log(AnalyticsEvent("Recommendation_Book_Opened", mapOf("book_id" to this.bookId, "recommended_book_id" to bookId)))
    }

    fun closeAllDialog() = postCloseAllDialogs()
}

/**
 * Logs one event with the finished and recommended book ids, the page position, the reason's enum
 * name and whether the user last read rather than listened.
 */
fun reportEvent(
    analytics: SwissKnifeAnalytics,
    event: String,
    bookId: String,
    recommendedBookId: String,
    position: Int,
    recommendedBookReason: ReasonBook,
    lastRead: Boolean,
) = analytics.log(
    AnalyticsEvent(
        event, mapOf(
            "book_id" to bookId, "recommended_book_id" to recommendedBookId, "position" to position,
            "reason" to recommendedBookReason.name, "last_read" to lastRead,
        )
    )
)

/**
 * Only builds the event; the caller has to log it.
 */
fun BookWithBookmark.logRecommendationBook() =
    AnalyticsEvent("Recommendation_Content_Warnings_Opened", mapOf("book_id" to id))
