package com.valdarix.fling.feature.blackfriday.usecase

/** The holiday event an event splash announces; both lead to the book offer. */
enum class EventOfferMode {
    BlackFridayWithBook,
    ChristmasWithBook,
}
