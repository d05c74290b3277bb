// Stand-in for the Firestore document store (not served here): a small in-memory store with only the members the
// project calls. Its documents are read from the JSON file `documentsFile` names (set by the app at its start, see
// README "Content store"): an object of collection paths ("books", "books/b1/voices") to objects of document ids to
// fields. Queries (equality and greater-than filters) are computed over those documents; numbers compare with
// Timestamps as epoch seconds. Snapshot listeners get the current result at once and again after `reload()`.
package com.google.firebase.firestore

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseFirestoreException(message: String) : Exception(message)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class DocumentSnapshot internal constructor(val id: String, val data: Map<String, Any?>?) {
    fun exists(): Boolean = data != null

    fun get(field: String): Any? = data?.get(field)

    /**
     * Firestore's getTimestamp throws on a field that is not a Timestamp, but this stub turns a
     * number into a Timestamp of that many seconds.
     */
    fun getTimestamp(field: String): Timestamp? = when (val v = get(field)) {
        is Timestamp -> v
        is Number -> Timestamp(v.toLong(), 0)
        null -> null
        else -> throw IllegalArgumentException("field $field of $id is not a timestamp: $v")
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    fun isEmpty(): Boolean = documents.isEmpty()
}

open class Query internal constructor(
    internal val store: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(Map<String, Any?>) -> Boolean>,
) {
    /**
     * A missing field reads as null here, so whereEqualTo(field, null) also matches documents
     * without the field. Firestore matches only stored nulls.
     */
    fun whereEqualTo(field: String, value: Any?): Query =
        Query(store, path, filters + { compare(it[field], value) == 0 })

    fun whereGreaterThan(field: String, value: Any): Query =
        Query(store, path, filters + { (compare(it[field], value) ?: 0) > 0 })

    internal fun snapshot() = QuerySnapshot(
        store.documents(path).filter { (_, data) -> filters.all { f -> f(data) } }
            .map { (id, data) -> DocumentSnapshot(id, data) }
    )

    /**
     * The Task is already complete when returned here. Firestore completes it later, after the
     * read.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        store.listen { listener.onEvent(snapshot(), null) }

    private fun compare(a: Any?, b: Any?): Int? = when {
        a == null || b == null -> if (a == b) 0 else null
        // Numbers and Timestamps compare as seconds in this stub. Firestore filters do not match
        // across those two types.
        a is Number || a is Timestamp -> seconds(b)?.let { seconds(a)!!.compareTo(it) }
        a is String && b is String -> a.compareTo(b)
        else -> if (a == b) 0 else null
    }

    private fun seconds(v: Any): Double? = when (v) {
        is Timestamp -> v.seconds + v.nanoseconds / 1e9
        is Number -> v.toDouble()
        else -> null
    }
}

class CollectionReference internal constructor(store: FirebaseFirestore, path: String) :
    Query(store, path, emptyList()) {
    fun document(id: String) = DocumentReference(store, path, id)
}

class DocumentReference internal constructor(
    private val store: FirebaseFirestore,
    private val collection: String,
    val id: String,
) {
    fun collection(path: String) = CollectionReference(store, "$collection/$id/$path")

    private fun snapshot() = DocumentSnapshot(id, store.documents(collection)[id])

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        store.listen { listener.onEvent(snapshot(), null) }
}

class FirebaseFirestore private constructor() {
    @Volatile
    private var collections: Map<String, Map<String, Map<String, Any?>>>? = null
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun collection(path: String) = CollectionReference(this, path)

    internal fun documents(path: String): Map<String, Map<String, Any?>> =
        (collections ?: load().also { collections = it })[path].orEmpty()

    internal fun listen(onChange: () -> Unit): ListenerRegistration {
        listeners += onChange
        // The listener runs at once inside this call. Firestore delivers snapshots later, on the
        // main thread.
        onChange()
        return ListenerRegistration { listeners -= onChange }
    }

    /** Reads [documentsFile] again and gives every snapshot listener the new result. */
    fun reload() {
        collections = load()
        listeners.forEach { it() }
    }

    private fun load(): Map<String, Map<String, Map<String, Any?>>> {
        val file = documentsFile?.takeIf { it.isFile } ?: return emptyMap()
        val root = try {
            JSONObject(file.readText())
        } catch (e: Exception) {
            Log.e(TAG, "content store $file is not a JSON object", e)
            return emptyMap()
        }
        return root.keys().asSequence().associateWith { path ->
            val docs = root.optJSONObject(path) ?: JSONObject().also { Log.e(TAG, "collection $path is not an object") }
            docs.keys().asSequence().mapNotNull { id ->
                val doc = docs.optJSONObject(id)
                if (doc == null) Log.e(TAG, "document $path/$id is not an object: ${docs.opt(id)}")
                doc?.let { id to toMap(it) }
            }.toMap()
        }
    }

    private fun toValue(v: Any?): Any? = when (v) {
        JSONObject.NULL -> null
        is JSONObject -> toMap(v)
        is JSONArray -> (0 until v.length()).map { toValue(v.get(it)) }
        is Int -> v.toLong()
        else -> v
    }

    private fun toMap(o: JSONObject): Map<String, Any?> = o.keys().asSequence().associateWith { toValue(o.get(it)) }

    companion object {
        private const val TAG = "Firestore"
        private val instance = FirebaseFirestore()

        /** The JSON file the documents are read from; the app sets it at its start. */
        @Volatile
        var documentsFile: File? = null
            set(value) {
                field = value
                instance.collections = null
            }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}
