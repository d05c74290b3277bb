package com.valdarix.fling.feature.recommendations_after_book

import com.valdarix.fling.domain.data.BookSeries
import com.valdarix.fling.domain.data.BookWithBookmark
import com.valdarix.fling.domain.data.toBookWithBookmark
import com.valdarix.fling.feature.recommendations_after_book.models.ReasonBook
import com.valdarix.fling.feature.recommendations_after_book.models.RecommendationBook
import com.valdarix.fling.firerepository.pdo.BookPdo
import com.valdarix.fling.localdb.FlingLocalDb
import com.valdarix.fling.localdb.LocalDbDataType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

/** Works out recommended books from the local content database. */
@Singleton
class RecommendedBooks @Inject constructor(private val localDb: FlingLocalDb) {

    /** Now, then each time a sync has written books. */
    val booksChanged: Flow<Unit> = merge(flowOf(Unit), localDb.dataUpdated.filter { it == LocalDbDataType.Books }.map { })

    /** The books of [locale] with their content-store fields and category names. */
    fun toBook(locale: String): (BookPdo) -> BookWithBookmark {
        val names = localDb.getCategories(locale).associate { it.id to it.title }
        return { it.toBookWithBookmark(names::get) }
    }

    /** The best rated books of the app's locale, the most viewed first among equals. */
    fun top(count: Int = 5): List<BookWithBookmark> {
        val locale = Locale.getDefault().language
        return localDb.getBooks(locale).map(toBook(locale))
            .sortedWith(compareByDescending<BookWithBookmark> { it.rating }.thenByDescending { it.viewCount })
            .take(count)
    }

    /**
     * The book to offer at start, or in place of [prevBookId] that did not fit: the best rated other book of the app's
     * locale, with its series; null when there is none.
     */
    fun splash(prevBookId: String?): BookWithBookmark? {
        val pick = top(2).firstOrNull { it.id != prevBookId } ?: return null
        val book = localDb.getBook(pick.id) ?: return pick
        val series = book.fields["seriesId"] ?: return pick
        val ids = localDb.getBooks(book.locale).filter { it.fields["seriesId"] == series }.sortedBy(::seriesIndex).map { it.id }
        return pick.copy(bookSeries = BookSeries(ids))
    }

    /**
     * After [bookId]: the next books of its series, the author's other books, books of its categories, then the most
     * viewed; each book once.
     */
    fun afterBook(bookId: String, count: Int = 5): List<RecommendationBook> {
        val finished = localDb.getBook(bookId) ?: return emptyList()
        val others = localDb.getBooks(finished.locale).filter { it.id != bookId }
        val book = toBook(finished.locale)
        val names = localDb.getCategories(finished.locale).associate { it.id to it.title }
        val result = LinkedHashMap<String, RecommendationBook>()
        fun add(books: List<BookPdo>, reason: ReasonBook, subString: String? = null) =
            books.forEach { if (it.id !in result) result[it.id] = RecommendationBook(book(it), reason, subString) }

        finished.fields["seriesId"]?.let { series ->
            add(others.filter { it.fields["seriesId"] == series && seriesIndex(it) > seriesIndex(finished) }
                .sortedBy(::seriesIndex), ReasonBook.SERIES)
        }
        finished.authorId?.let { author ->
            add(others.filter { it.authorId == author }, ReasonBook.AUTHOR, localDb.getAuthor(author)?.title)
        }
        finished.categoryIds.forEach { cat -> add(others.filter { cat in it.categoryIds }, ReasonBook.CATEGORY, names[cat]) }
        add(others.sortedByDescending { (it.fields["viewCount"] as Number? ?: 0).toLong() }, ReasonBook.HOT)
        return result.values.take(count)
    }

    private fun seriesIndex(b: BookPdo) = (b.fields["seriesIndex"] as Number? ?: 0).toInt()
}
