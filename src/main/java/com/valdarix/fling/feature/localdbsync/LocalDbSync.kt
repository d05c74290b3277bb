/*
 * Pulls the records changed since a locale's last sync from the remote book and short-video
 * repositories and writes them into the local database, one data type after another. keepSyncing
 * launches a single job on an IO scope, cancelling any earlier run first. That job reads the
 * stored sync time, runs six steps in a fixed order, and stores a new sync time only if every step
 * succeeds. Each step that wrote records calls syncListener with its data type, and the book step
 * also starts a separate voice sync on the same scope. After the run, failed or not, the local row
 * counts are sent as an analytics event.
 */
package com.valdarix.fling.feature.localdbsync

import android.util.Log
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.FlingAnalytics
import com.valdarix.fling.feature.shortz.repo.FirebaseShortzRepo
import com.valdarix.fling.firerepository.pdo.BookPdo
import com.valdarix.fling.localdb.FlingLocalDb
import com.valdarix.fling.localdb.LocalDbDataType
import com.valdarix.fling.localdb.toTimestamp
import com.valdarix.fling.repository.firebase.FirebaseBookRepo
import com.google.firebase.Timestamp
import javax.inject.Inject
import kotlin.time.TimeSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Synchronises Firebase's content with the one in local database
 */
class LocalDbSync @Inject constructor(
    internal val fireBooks: FirebaseBookRepo,
    private val fireShortz: FirebaseShortzRepo,
    internal val flingLocalDb: FlingLocalDb,
    private val analytics: FlingAnalytics,
) {

    /**
     * Holds the current run so that a new keepSyncing call can cancel it; only one run per
     * instance is tracked.
     */
    private var syncJob: Job? = null

    /**
     * Called once by each step that wrote at least one record; by default it tells the local
     * database that this data type changed. It is internal, so it can be replaced.
     */
    internal var syncListener: (LocalDbDataType) -> Unit = {
        flingLocalDb.signalDataUpdated(it)
    }

    /**
     * The SupervisorJob keeps one failed child, such as a voice sync, from cancelling the scope
     * and the other jobs in it.
     */
    private val syncScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun keepSyncing(locale: String) {
        Log.d("LocalDbSync", "start syncing $locale")
        // Cancelling is cooperative: the previous run stops at its next suspension point. A run
        // for another locale is cancelled too.
        syncJob?.cancel()

        syncJob = syncScope.launch {
            val start = TimeSource.Monotonic.markNow()
            // With no stored date the epoch is used, Timestamp(0, 0) being 0 seconds and 0 nanos,
            // so the first sync fetches everything.
            val lastSync = getLastSyncDate(locale) ?: Timestamp(0, 0)
            // Taken before the first fetch, so a document changed during the run is fetched again next time.
            val syncStart = Timestamp.now()
            try {
                syncUpdatedCollection(lastSync, locale)
                syncUpdatedCategories(lastSync, locale)
                syncUpdatedBooks(lastSync, locale)
                syncAuthors(lastSync, locale)
                syncSeries(lastSync, locale)
                syncSeriesCollections(lastSync, locale)
                // Reached only if every step above succeeded; after any error the old date stays,
                // so the next run repeats the whole range. Only whole seconds are stored, and the
                // nanos are dropped.
                updateSyncDate(locale, syncStart.seconds)
            } catch (e: Throwable) {
                // A run cancelled by a newer one stops here, without reporting.
                if (e is CancellationException) throw e
                Log.e("LocalDbSync", "Error syncing", e)
            }

            // Runs after errors too, so the counts are logged even for a partial sync.
            Log.d("LocalDbSync", "Synced in ${start.elapsedNow()}")
            val properties = mapOf(
                "books_count" to flingLocalDb.count(locale, LocalDbDataType.Books),
                "authors_count" to flingLocalDb.count(locale, LocalDbDataType.Authors),
                "categories_count" to flingLocalDb.count(locale, LocalDbDataType.Categories),
                "collections_count" to flingLocalDb.count(locale, LocalDbDataType.Collections),
                "series_count" to flingLocalDb.count(locale, LocalDbDataType.ShortzSeries),
                "video_collections_count" to flingLocalDb.count(locale, LocalDbDataType.ShortzCollections),
            )
            analytics.logEvent(AnalyticsEvent("Database_Synced", properties))
        }
    }

    private suspend fun getLastSyncDate(localeId: String): Timestamp? {
        val meta = flingLocalDb.getLastSync(localeId)
        return meta?.syncDate.toTimestamp()
    }

    private suspend fun syncUpdatedBooks(lastUpdate: Timestamp, locale: String): Int {
        val books = fireBooks.loadUpdatedBooks(lastUpdate, locale)
        // Returning early skips the listener, so observers hear only about types that changed. The
        // count returned is not used by keepSyncing.
        if (books.isEmpty()) return books.size
        for (book in books) {
            flingLocalDb.updateBook(locale, book)
        }

        syncListener.invoke(LocalDbDataType.Books)
        // Launched on syncScope rather than as a child of the sync job. The next steps are not
        // held up by it, and cancelling the sync job does not cancel it.
        syncScope.launch {
            syncVoicesForBooks(books, locale)
        }
        return books.size
    }

    /**
     * Synchronizes voice information for the given books.
     *
     * Launched separately from the primary content synchronization so it does not block it.
     */
    private suspend fun syncVoicesForBooks(books: List<BookPdo>, locale: String) = coroutineScope {
        // coroutineScope waits for any coroutines the task starts, and a failure in them is thrown
        // here.
        syncVoicesForBooksTask(books, locale)
    }

    private suspend fun syncUpdatedCollection(lastUpdate: Timestamp, locale: String): Int {
        val collections = fireBooks.loadUpdatedCollections(lastUpdate, locale)
        if (collections.isEmpty()) return collections.size
        for (collection in collections) {
            flingLocalDb.updateCollection(locale, collection)
        }

        syncListener.invoke(LocalDbDataType.Collections)
        return collections.size
    }

    private suspend fun syncUpdatedCategories(lastUpdate: Timestamp, locale: String): Int {
        val cats = fireBooks.loadUpdatedCats(lastUpdate, locale)
        if (cats.isEmpty()) return cats.size
        for (cat in cats) {
            flingLocalDb.updateCategory(locale, cat)
        }

        syncListener.invoke(LocalDbDataType.Categories)
        return cats.size
    }

    private suspend fun syncSeries(lastUpdate: Timestamp, locale: String): Int {
        // Series, series collections and authors are fetched without the locale but are still
        // stored under it.
        val series = fireShortz.loadUpdatedSeries(lastUpdate)
        if (series.isEmpty()) return series.size
        for (serie in series) {
            flingLocalDb.updateSeries(locale, serie)
        }

        syncListener.invoke(LocalDbDataType.ShortzSeries)
        return series.size
    }

    private suspend fun syncSeriesCollections(lastUpdate: Timestamp, locale: String): Int {
        val collections = fireShortz.loadUpdatedShortzCollections(lastUpdate)
        if (collections.isEmpty()) return collections.size
        for (collection in collections) {
            flingLocalDb.updateSeriesCollection(locale, collection)
        }

        syncListener.invoke(LocalDbDataType.ShortzCollections)
        return collections.size
    }

    private suspend fun syncAuthors(lastUpdate: Timestamp, locale: String): Int {
        val authors = fireBooks.loadUpdatedAuthors(lastUpdate)
        if (authors.isEmpty()) return authors.size
        for (author in authors) {
            flingLocalDb.updateAuthor(locale, author)
        }

        syncListener.invoke(LocalDbDataType.Authors)
        return authors.size
    }

    private suspend fun updateSyncDate(locale: String, date: Long) {
        flingLocalDb.updateMeta(locale, date)
    }

    companion object {
        private const val VOICE_SYNC_CONCURRENCY = 8
    }
}
