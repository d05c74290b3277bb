/*
 * Loads content documents from Firestore and turns each one into a typed object. The locale-scoped
 * loaders and the author loader add a filter for documents updated after a given timestamp, for
 * incremental sync. Voices and images are loaded whole from a book's subcollections. Every query
 * runs through load, which awaits the result and builds each document. A document that fails to
 * build is logged and left out, so one bad record does not fail the whole batch.
 */
package com.valdarix.fling.repository.firebase

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.valdarix.fling.firerepository.pdo.AuthorPdo
import com.valdarix.fling.firerepository.pdo.BookPdo
import com.valdarix.fling.firerepository.pdo.CategoryPdo
import com.valdarix.fling.firerepository.pdo.CollectionPdo
import com.valdarix.fling.firerepository.pdo.VoicePdo
import com.valdarix.fling.repository.utils.asCoroutine
import com.valdarix.fling.ui.data.JourneyImageUi
import javax.inject.Inject

/** Reads the content store's books, collections, categories, authors and book voices and images. */
class FirebaseBookRepo @Inject constructor() {
    /**
     * This is the Firestore instance of the default Firebase app.
     */
    private val store = FirebaseFirestore.getInstance()

    suspend fun loadUpdatedBooks(since: Timestamp, locale: String): List<BookPdo> =
        loadUpdated(store.collection("books").whereEqualTo("locale", locale), since, ::BookPdo)

    suspend fun loadUpdatedCollections(since: Timestamp, locale: String): List<CollectionPdo> =
        loadUpdated(store.collection("collections").whereEqualTo("locale", locale), since, ::CollectionPdo)

    suspend fun loadUpdatedCats(since: Timestamp, locale: String): List<CategoryPdo> =
        loadUpdated(store.collection("categories").whereEqualTo("locale", locale), since, ::CategoryPdo)

    /**
     * Authors are not filtered by locale, so each sync receives all authors updated since the
     * given time.
     */
    suspend fun loadUpdatedAuthors(since: Timestamp): List<AuthorPdo> =
        loadUpdated(store.collection("authors"), since, ::AuthorPdo)

    suspend fun loadVoices(bookId: String): List<VoicePdo> =
        load(store.collection("books").document(bookId).collection("voices"), ::VoicePdo)

    /** The book's journey images: `chapter` (index), `image` (a path under the content server's folder), `locked`. */
    suspend fun loadImages(bookId: String): List<JourneyImageUi> =
        load(store.collection("books").document(bookId).collection("images")) { _, f ->
            JourneyImageUi(f["image"] as String, (f["chapter"] as Number).toInt(), f["locked"] as Boolean? ?: false)
        }
}

/**
 * The comparison is strictly greater than, so a document whose updatedAt equals since is not
 * loaded again.
 */
internal suspend fun <T> loadUpdated(query: Query, since: Timestamp, build: (String, Map<String, Any?>) -> T): List<T> =
    load(query.whereGreaterThan("updatedAt", since), build)

/** A document that does not make a [T] is reported in the log and left out. */
internal suspend fun <T> load(query: Query, build: (String, Map<String, Any?>) -> T): List<T> =
    query.get().asCoroutine().documents.mapNotNull { doc ->
        try {
            // A document with no data is given an empty map. The builder then throws, for example
            // when it casts a missing title to String, and the document is skipped.
            build(doc.id, doc.data.orEmpty())
        } catch (e: RuntimeException) {
            // Only RuntimeException is caught, which covers the class-cast and null-cast failures
            // of the builders; any other Throwable ends the whole load.
            Log.e("FirebaseRepo", "malformed document ${doc.id}: $e")
            null
        }
    }
