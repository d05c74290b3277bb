package com.valdarix.fling.feature.on_boarding.recommendation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.feature.recommendations_after_book.RecommendedBooks
import com.valdarix.fling.firerepository.pdo.ContentWarnings
import com.valdarix.fling.domain.data.BookCategory
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

data class OnboardingRecommendedBookUi(
    val id: String,
    val title: String,
    val rating: Double,
    val viewCount: Long,
    val description: String,
    val spiceLevel: Int,
    val contentWarnings: ContentWarnings?,
    val categories: List<BookCategory>,
    val hasText: Boolean,
    val hasAudio: Boolean,
)

@HiltViewModel
class OnboardingRecommendationsViewModel @Inject constructor(
    recommended: RecommendedBooks,
    private val analytics: SwissKnifeAnalytics,
) : ViewModel() {

    private val _recommendedBooks = MutableLiveData<List<OnboardingRecommendedBookUi>>()
    val recommendedBooks: LiveData<List<OnboardingRecommendedBookUi>> = _recommendedBooks

    init {
        viewModelScope.launch(Dispatchers.IO) {
            _recommendedBooks.postValue(recommended.top().map {
                OnboardingRecommendedBookUi(
                    it.id, it.title, it.rating, it.viewCount, it.info, it.spiceLevel, it.contentWarnings,
                    it.bookCats, it.hasText, it.hasAudio,
                )
            })
        }
    }

    fun onRecommendationBookClicked(bookId: String, position: Int, isListen: Boolean, isRead: Boolean = false) {
        analytics.log(
            AnalyticsEvent(
                "Onboarding_Recommendation_Clicked",
                mapOf("book_id" to bookId, "position" to position, "listen" to isListen, "read" to isRead)
            )
        )
    }
}
