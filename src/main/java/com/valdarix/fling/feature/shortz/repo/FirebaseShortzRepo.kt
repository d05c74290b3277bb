/*
 * Fetches the series and series-collection documents changed since a timestamp from the default
 * Firestore instance. Both go through the shared loadUpdated helper, which gets the collection and
 * the matching PDO constructor.
 */
package com.valdarix.fling.feature.shortz.repo

import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.valdarix.fling.firerepository.pdo.SeriesPdo
import com.valdarix.fling.firerepository.pdo.ShortzCollectionPdo
import com.valdarix.fling.repository.firebase.loadUpdated
import javax.inject.Inject

/** Reads the content store's video series and their collections. */
class FirebaseShortzRepo @Inject constructor() {
    private val store = FirebaseFirestore.getInstance()

    suspend fun loadUpdatedSeries(since: Timestamp): List<SeriesPdo> =
        loadUpdated(store.collection("series"), since, ::SeriesPdo)

    suspend fun loadUpdatedShortzCollections(since: Timestamp): List<ShortzCollectionPdo> =
        loadUpdated(store.collection("seriesCollections"), since, ::ShortzCollectionPdo)
}
