package com.valdarix.fling.domain.data

import com.valdarix.fling.firerepository.pdo.BookPdo
import com.valdarix.fling.firerepository.pdo.ContentWarnings

/** A category of a book, with the name shown on its chip. */
data class BookCategory(val id: String, val title: String)

/** A book as the screens show it. */
data class BookWithBookmark(
    val id: String,
    val title: String,
    val info: String,
    val rating: Double,
    val viewCount: Long,
    val spiceLevel: Int,
    val contentWarnings: ContentWarnings?,
    val bookCats: List<BookCategory>,
    val hasText: Boolean,
    val hasAudio: Boolean,
)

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
    )
}
