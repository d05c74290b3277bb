package com.valdarix.fling.analytics

import com.valdarix.fling.localdb.FlingLocalDb
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** What the analytics know of a book: its id and, when the local database holds it, its title and author. */
data class BookMeta(val bookId: String, val title: String?, val authorId: String?) {
    val properties: Map<String, Any?> get() = mapOf("book_id" to bookId, "book_title" to title, "author_id" to authorId)
}

/** One second more of a reading session that started at [startedAtMs]. */
data class SessionTick(val startedAtMs: Long, val seconds: Long)

class SessionTicker {
    /** Each collector gets its own session, ticking every second. */
    val ticker: Flow<SessionTick> = flow {
        val start = System.currentTimeMillis()
        var seconds = 0L
        while (true) {
            delay(1000)
            emit(SessionTick(start, ++seconds))
        }
    }
}

/**
 * The screens' analytics: builds events (a block gets this object both as receiver and as parameter, for [bookMeta])
 * and sends them through [analytics].
 */
@Singleton
class SwissKnifeAnalytics @Inject constructor(
    val analytics: FlingAnalytics,
    private val localDb: FlingLocalDb,
) {
    val textPlaySessionTicker = SessionTicker()

    private var readingSession: Pair<Any, SessionTick?>? = null

    fun bookMeta(bookId: String): BookMeta = localDb.getBook(bookId).let { BookMeta(bookId, it?.title, it?.authorId) }

    fun log(event: AnalyticsEvent) = analytics.logEvent(event)

    fun log(block: SwissKnifeAnalytics.(SwissKnifeAnalytics) -> AnalyticsEvent) = log(block(this, this))

    fun logMany(block: SwissKnifeAnalytics.(SwissKnifeAnalytics) -> List<AnalyticsEvent>) = block(this, this).forEach { log(it) }

    /** The book being read and the last tick of its session; without a tick a new session starts. */
    fun updateReadingSession(book: Any, tick: SessionTick? = null) {
        readingSession = book to tick
    }

    fun saveForStatistics() {
        readingSession?.let { (book, tick) ->
            log(AnalyticsEvent("Reading_Session", mapOf("book" to book, "seconds" to (tick?.seconds ?: 0L))))
        }
    }
}
