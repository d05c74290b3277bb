/*
 * Models the three screens of the content-feedback sheet: loading, the reason list, and the
 * thank-you state.
 */
package com.valdarix.fling.feature.feedback_content.ui

sealed class FeedbackContentUiState {
    object Loading : FeedbackContentUiState()
    data class Success(val items: List<ItemFeedback>) : FeedbackContentUiState()
    object Thanks : FeedbackContentUiState()
}
