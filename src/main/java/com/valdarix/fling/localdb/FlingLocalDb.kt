package com.valdarix.fling.localdb

import com.google.firebase.Timestamp
import com.valdarix.fling.firerepository.pdo.AuthorPdo
import com.valdarix.fling.firerepository.pdo.BookPdo
import com.valdarix.fling.firerepository.pdo.CategoryPdo
import com.valdarix.fling.firerepository.pdo.CollectionPdo
import com.valdarix.fling.firerepository.pdo.SeriesPdo
import com.valdarix.fling.firerepository.pdo.ShortzCollectionPdo
import com.valdarix.fling.firerepository.pdo.VoicePdo
import kotlinx.coroutines.flow.SharedFlow

enum class LocalDbDataType { Books, Authors, Categories, Collections, ShortzSeries, ShortzCollections }

/** What the last finished sync of a locale stored: its date in epoch seconds. */
data class SyncMeta(val locale: String, val syncDate: Long?)

/** The sync date is stored in seconds (see [FlingLocalDb.updateMeta]). */
fun Long?.toTimestamp(): Timestamp? = this?.let { Timestamp(it, 0) }

/** The app's local copy of the content store, per locale. */
interface FlingLocalDb {
    /** Emits a data type each time a sync wrote documents of it. */
    val dataUpdated: SharedFlow<LocalDbDataType>

    fun signalDataUpdated(type: LocalDbDataType)
    fun count(locale: String, type: LocalDbDataType): Int
    fun getLastSync(localeId: String): SyncMeta?
    fun updateMeta(locale: String, syncDateSeconds: Long)
    fun updateBook(locale: String, book: BookPdo)
    fun updateCollection(locale: String, collection: CollectionPdo)
    fun updateCategory(locale: String, category: CategoryPdo)
    fun updateAuthor(locale: String, author: AuthorPdo)
    fun updateSeries(locale: String, series: SeriesPdo)
    fun updateSeriesCollection(locale: String, collection: ShortzCollectionPdo)
    fun updateVoices(bookId: String, voices: List<VoicePdo>)

    /** A book of any locale, with its chapters. */
    fun getBook(bookId: String): BookPdo?
    fun getBooks(locale: String): List<BookPdo>
    fun getVoices(bookId: String): List<VoicePdo>
    fun getCategories(locale: String): List<CategoryPdo>
    fun getAuthor(authorId: String): AuthorPdo?
}
