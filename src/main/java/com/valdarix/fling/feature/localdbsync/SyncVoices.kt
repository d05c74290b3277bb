package com.valdarix.fling.feature.localdbsync

import android.util.Log
import com.valdarix.fling.firerepository.pdo.BookPdo
import kotlinx.coroutines.CancellationException

/** Writes each changed book's voices into the local database; a book whose voices fail is logged and skipped. */
internal suspend fun LocalDbSync.syncVoicesForBooksTask(books: List<BookPdo>, locale: String) {
    for (book in books) {
        try {
            flingLocalDb.updateVoices(book.id, fireBooks.loadVoices(book.id))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("LocalDbSync", "voices of ${book.id} ($locale) not synced", e)
        }
    }
}
