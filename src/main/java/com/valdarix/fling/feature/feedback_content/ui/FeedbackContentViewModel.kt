/*
 * Holds the content-feedback sheet's state: the reason chips for one book, the typed comment, and
 * the state flow the sheet renders. loadBook must run first; it sets the book id and the chip list
 * that later calls read and rewrite. Chip toggles replace items and emit Success again. sendReview
 * takes a snapshot of everything, stores it off the main thread, logs it, and then switches the
 * state to Thanks.
 */
package com.valdarix.fling.feature.feedback_content.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdarix.fling.R
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.repository.UserDataStore
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The application context is injected so the reason strings can be read without holding a view or
 * an activity.
 */
@HiltViewModel
class FeedbackContentViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val analytics: SwissKnifeAnalytics,
    private val store: UserDataStore,
) : ViewModel() {

    /**
     * Starts at Loading and stays there until loadBook runs for the first time.
     */
    private val _uiState = MutableStateFlow<FeedbackContentUiState>(FeedbackContentUiState.Loading)
    val uiState: StateFlow<FeedbackContentUiState> = _uiState

    /**
     * Null until loadBook runs; analytics events sent earlier carry a null book_id.
     */
    private var bookId: String? = null
    private var items = emptyList<ItemFeedback>()
    /**
     * Only a plain field, never part of the UI state, so the comment survives recomposition only
     * as long as this ViewModel does.
     */
    private var comment = ""

    /** The reasons for a like or a dislike; loaded once per book, so a re-created sheet keeps its state. */
    fun loadBook(bookId: String, isLike: Boolean) {
        // Calling again with the same id changes nothing, even if isLike differs; the first call's
        // reason list stays.
        if (this.bookId == bookId) return
        this.bookId = bookId
        val reasons = if (isLike) R.array.feedback_content_like_reasons else R.array.feedback_content_dislike_reasons
        // Every reason starts unticked because ItemFeedback defaults isChecked to false.
        items = context.resources.getStringArray(reasons).map { ItemFeedback(it) }
        _uiState.value = FeedbackContentUiState.Success(items)
    }

    fun reportEventViewed(isLike: Boolean) {
        analytics.log(AnalyticsEvent("Feedback_Content_Viewed", mapOf("book_id" to bookId, "is_like" to isLike)))
    }

    fun updateComment(comment: String) {
        this.comment = comment
    }

    fun updateSelectedVariants(itemFeedback: ItemFeedback) {
        // Matches chips by title alone: the chip passed in replaces every item with the same
        // title, and a title not in the list changes nothing. Success is still emitted either way.
        items = items.map { if (it.title == itemFeedback.title) itemFeedback else it }
        _uiState.value = FeedbackContentUiState.Success(items)
    }

    /** Sends the ticked reasons and the comment with where the user was (-1: not given), then thanks. */
    fun sendReview(isLike: Boolean, episodeNumber: Int, bookType: String, audioProgressSec: Int, textProgressPercent: Int) {
        // The map is built before the coroutine starts, so edits made after this call do not
        // change what is stored. For example, chips A (ticked) and B (unticked) send variants
        // ["A"].
        val feedback = mapOf(
            "bookId" to bookId, "isLike" to isLike, "variants" to items.filter { it.isChecked }.map { it.title },
            "comment" to comment, "episodeNumber" to episodeNumber, "bookType" to bookType,
            "audioProgressSec" to audioProgressSec, "textProgressPercent" to textProgressPercent,
        )
        // The steps run in order. If store.append throws, the sent event is not logged and the
        // state does not move to Thanks.
        viewModelScope.launch {
            withContext(Dispatchers.IO) { store.append("feedback_content", feedback) }
            analytics.log(AnalyticsEvent("Feedback_Content_Sent", mapOf("book_id" to bookId, "is_like" to isLike)))
            _uiState.value = FeedbackContentUiState.Thanks
        }
    }
}
