/*
 * Builds the reader's analytics events as extensions on SwissKnifeAnalytics. Most merge the book's
 * metadata properties from bookMeta with event-specific keys such as episode, font size or
 * seconds. Each returns the event rather than logging it.
 */
package com.valdarix.fling.feature.text_books

import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.domain.data.BookWithBookmark

// The reader's analytics events, built inside SwissKnifeAnalytics.log { }.

fun SwissKnifeAnalytics.chapterListClosed(book: BookWithBookmark, chapter: Int) =
    AnalyticsEvent("Reader_Chapter_List_Closed", bookMeta(book.id).properties + ("episode" to chapter))

/**
 * Unlike the other builders here, this returns a one-item list instead of a single event.
 */
fun SwissKnifeAnalytics.crystalCounterClicked(bookId: String, chapter: Int) =
    listOf(AnalyticsEvent("Crystal_Counter_Clicked", bookMeta(bookId).properties + mapOf("screen" to "reader", "episode" to chapter)))

fun SwissKnifeAnalytics.readerTapInstructionShown() = AnalyticsEvent("Reader_Tap_Instruction_Shown")

fun SwissKnifeAnalytics.fontSizeChanged(book: BookWithBookmark, episode: Int, sizeSp: Float) =
    AnalyticsEvent("Reader_Font_Size_Changed", bookMeta(book.id).properties + mapOf("episode" to episode, "font_size" to sizeSp))

/**
 * Carries no book metadata, only the seconds and the episode.
 */
fun SwissKnifeAnalytics.episodeChangeLog(timeSpent: Int, chapter: Int) =
    AnalyticsEvent("Reader_Episode_Changed", mapOf("seconds" to timeSpent, "episode" to chapter))

fun SwissKnifeAnalytics.bookChangeLog(bookId: String, timeSpent: Int) =
    AnalyticsEvent("Reader_Book_Changed", bookMeta(bookId).properties + ("seconds" to timeSpent))

fun SwissKnifeAnalytics.bookFinishedLog(bookId: String) = AnalyticsEvent("Reader_Book_Finished", bookMeta(bookId).properties)
