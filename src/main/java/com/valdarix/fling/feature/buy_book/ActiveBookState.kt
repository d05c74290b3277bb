package com.valdarix.fling.feature.buy_book

/** A book that a paywall offers for sale. */
data class Book(val id: String, val title: String)

/** Loading state of the book a paywall sells. */
sealed class ActiveBookState {
    object Loading : ActiveBookState()
    data class Error(val throwable: Throwable) : ActiveBookState()
    data class Success(val book: Book) : ActiveBookState()
}
