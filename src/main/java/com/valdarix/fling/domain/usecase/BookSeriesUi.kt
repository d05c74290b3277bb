package com.valdarix.fling.domain.usecase

/** The next book of a series, offered at the end of a book: its number in the series and its title. */
data class BookSeriesUi(val bookId: String, val number: Int, val title: String, val isBought: Boolean)
