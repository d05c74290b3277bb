package com.valdarix.fling.domain.data

import android.content.Context
import com.valdarix.fling.R
import com.valdarix.fling.domain.usecase.EpisodeProgress
import com.valdarix.fling.firerepository.pdo.BookPdo
import com.valdarix.fling.firerepository.pdo.ContentWarnings
import com.valdarix.fling.utils.bytesToFormattedSize

/** A category of a book, with the name shown on its chip. */
data class BookCategory(val id: String, val title: String)

/** The ids of the books of a series, in reading order (empty: the book is in no series). */
data class BookSeries(val books: List<String> = emptyList()) {
    fun isEmpty() = books.isEmpty()
}

/** A book of the local content database as the screens show it, with the user's place in it ([bookmark]). */
data class BookWithBookmark(
    val id: String,
    val title: String,
    val hasText: Boolean,
    val hasAudio: Boolean,
    val info: String = "",
    val rating: Double = 0.0,
    val viewCount: Long = 0,
    val spiceLevel: Int = 0,
    val contentWarnings: ContentWarnings? = null,
    val bookCats: List<BookCategory> = emptyList(),
    val imageRef: String? = null,
    val isBought: Boolean = false,
    /** The size of the book's chapter texts, in bytes. */
    val bookDownloadSize: Long = 0,
    val readingMinutes: Int = 0,
    val bookmark: EpisodeProgress? = null,
    val shortInfo: String = "",
    val isBookNew: Boolean = false,
    val bookSeries: BookSeries = BookSeries(),
    val hasVoices: Boolean = false,
) {
    /** Read or listened to past the free time only when bought or with premium. */
    fun isPremium() = !isBought

    fun buildInfoStringSizeWithDuration(context: Context): String =
        context.getString(R.string.reader_book_info, bookDownloadSize.bytesToFormattedSize(), readingMinutes)

    companion object {
        /** About 1,000 characters of text are read in a minute. */
        fun from(book: BookPdo, bookmark: EpisodeProgress?, isBought: Boolean): BookWithBookmark {
            val textSize = book.chapters.sumOf { it.textSize }
            return BookWithBookmark(
                id = book.id,
                title = book.title,
                imageRef = book.fields["image"] as String?,
                hasText = book.chapters.any { it.textContentId != null },
                hasAudio = book.chapters.any { it.audioContentId != null },
                isBought = isBought,
                bookDownloadSize = textSize,
                readingMinutes = ((textSize + 999) / 1000).toInt(),
                bookmark = bookmark,
            )
        }
    }
}

/** The book's content-store fields; [categoryName] names a category id (null: unknown, left out). */
fun BookPdo.toBookWithBookmark(categoryName: (String) -> String?): BookWithBookmark {
    val warnings = fields["contentWarnings"] as Map<*, *>?
    return BookWithBookmark(
        id = id,
        title = title,
        info = fields["description"] as String? ?: "",
        rating = (fields["rating"] as Number? ?: 0).toDouble(),
        viewCount = (fields["viewCount"] as Number? ?: 0).toLong(),
        spiceLevel = (fields["spiceLevel"] as Number? ?: 0).toInt(),
        contentWarnings = warnings?.let {
            ContentWarnings(
                (it["triggers"] as List<*>? ?: emptyList<Any>()).map(Any?::toString),
                (it["endings"] as List<*>? ?: emptyList<Any>()).map(Any?::toString),
            )
        },
        bookCats = categoryIds.mapNotNull { id -> categoryName(id)?.let { BookCategory(id, it) } },
        hasText = chapters.any { it.textContentId != null },
        hasAudio = chapters.any { it.audioContentId != null },
        imageRef = fields["image"] as String?,
        shortInfo = fields["shortDescription"] as String? ?: "",
        isBookNew = fields["isNew"] == true,
    )
}
