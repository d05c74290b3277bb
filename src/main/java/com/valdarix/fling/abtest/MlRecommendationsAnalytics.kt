package com.valdarix.fling.abtest

import javax.inject.Inject
import javax.inject.Singleton

/** Remembers which recommendation a book was taken from, so that reading or listening to it names that source. */
@Singleton
class MlRecommendationsAnalytics @Inject constructor() {
    private val sources = HashMap<String, String>()

    fun onBookUserAction(bookId: String, isSplash: Boolean = false, userStarted: Boolean = false) {
        if (isSplash || userStarted) sources[bookId] = if (isSplash) "splash" else "recommendation"
    }

    /** The recommendation source of the book, or null when it was not taken from one. */
    fun onBookListenRead(bookId: String): String? = sources[bookId]
}
