package com.valdarix.fling.feature.recommendations_after_book.models

import com.valdarix.fling.domain.data.BookWithBookmark

enum class ReasonBook { AUTHOR, CATEGORY, SERIES, HOT, ML }

/** A book recommended after a finished one; [subString] is the author or category name in the title. */
data class RecommendationBook(
    val book: BookWithBookmark,
    val reason: ReasonBook,
    val subString: String? = null,
)
