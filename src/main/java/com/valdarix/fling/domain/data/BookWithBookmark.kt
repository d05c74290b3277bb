package com.valdarix.fling.domain.data

import android.content.Context
import com.valdarix.fling.R
import com.valdarix.fling.domain.usecase.EpisodeProgress
import com.valdarix.fling.firerepository.pdo.BookPdo
import com.valdarix.fling.utils.bytesToFormattedSize

/** A book of the local content database with the user's place in it ([bookmark]). */
data class BookWithBookmark(
    val id: String,
    val title: String,
    val imageRef: String?,
    val hasText: Boolean,
    val hasAudio: Boolean,
    val isBought: Boolean,
    /** The size of the book's chapter texts, in bytes. */
    val bookDownloadSize: Long,
    val readingMinutes: Int,
    val bookmark: EpisodeProgress?,
) {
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
