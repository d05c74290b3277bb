/*
 * Keeps the local content copy in an SQLite file whose tables come from a schema asset the first
 * time the file is created. Each document is stored as a JSON copy of its fields, beside its
 * locale, type name, id and update time in seconds. Writes use CONFLICT_REPLACE, so any row that
 * clashes with a unique constraint of the schema is replaced. Reads turn that JSON back into
 * nested maps and lists and rebuild the typed document through its constructor, so a malformed row
 * throws at read time. Sync code writes documents and then calls signalDataUpdated so that
 * dataUpdated collectors can reload.
 */
package com.valdarix.fling.localdb

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.FlingAnalytics
import com.valdarix.fling.firerepository.pdo.AuthorPdo
import com.valdarix.fling.firerepository.pdo.BookPdo
import com.valdarix.fling.firerepository.pdo.CategoryPdo
import com.valdarix.fling.firerepository.pdo.CollectionPdo
import com.valdarix.fling.firerepository.pdo.Pdo
import com.valdarix.fling.firerepository.pdo.SeriesPdo
import com.valdarix.fling.firerepository.pdo.ShortzCollectionPdo
import com.valdarix.fling.firerepository.pdo.VoicePdo
import kotlinx.coroutines.flow.MutableSharedFlow
import org.json.JSONObject

/**
 * [FlingLocalDb] over Android's SQLite, in the database file at [path]. The schema is the asset [SCHEMA] (shipped with
 * the app); each document is kept whole as JSON beside its locale, type, id and update date.
 */
class AssetFlingLocalDb(
    private val context: Context,
    private val analytics: FlingAnalytics,
    path: String,
) : SQLiteOpenHelper(context, path, null, 1), FlingLocalDb {

    /**
     * With 16 buffer slots, tryEmit does not suspend for slow collectors; it returns false and
     * drops the signal only when the buffer is full, and with no collector the value is not kept,
     * because there is no replay.
     */
    override val dataUpdated = MutableSharedFlow<LocalDbDataType>(extraBufferCapacity = 16)

    override fun onCreate(db: SQLiteDatabase) {
        // execSQL runs a single statement, so the script is split on ';' and the blank piece after
        // the last ';' is dropped.
        context.assets.open(SCHEMA).bufferedReader().use { it.readText() }
            .split(';').filter { it.isNotBlank() }.forEach { db.execSQL(it) }
        // This is logged only when the helper creates the database file, not on later opens.
        analytics.logEvent(AnalyticsEvent("Local_Db_Created", mapOf("schema" to SCHEMA)))
    }

    /**
     * The version is fixed at 1, so the helper never calls this.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    override fun signalDataUpdated(type: LocalDbDataType) {
        dataUpdated.tryEmit(type)
    }

    /**
     * A COUNT query always returns one row, so moveToFirst needs no check.
     */
    override fun count(locale: String, type: LocalDbDataType): Int =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM documents WHERE locale = ? AND type = ?", arrayOf(locale, type.name))
            .use { it.moveToFirst(); it.getInt(0) }

    override fun getLastSync(localeId: String): SyncMeta? =
        readableDatabase.rawQuery("SELECT sync_date FROM meta WHERE locale = ?", arrayOf(localeId)).use {
            // The result is null when the locale has no meta row; syncDate is null when the row
            // exists but its date column is NULL.
            if (it.moveToFirst()) SyncMeta(localeId, if (it.isNull(0)) null else it.getLong(0)) else null
        }

    override fun updateMeta(locale: String, syncDateSeconds: Long) {
        writableDatabase.insertWithOnConflict("meta", null, ContentValues().apply {
            put("locale", locale)
            put("sync_date", syncDateSeconds)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private fun put(locale: String, type: LocalDbDataType, doc: Pdo) {
        writableDatabase.insertWithOnConflict("documents", null, ContentValues().apply {
            put("locale", locale)
            put("type", type.name)
            put("id", doc.id)
            // This stores null when the document has no updatedAt; otherwise it stores whole
            // seconds, with nanoseconds dropped.
            put("updated_at", doc.updatedAt?.seconds)
            // The whole field map is kept, so reads can rebuild every typed member, including
            // nested chapters.
            put("json", JSONObject(doc.fields).toString())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    override fun updateBook(locale: String, book: BookPdo) = put(locale, LocalDbDataType.Books, book)
    override fun updateCollection(locale: String, collection: CollectionPdo) = put(locale, LocalDbDataType.Collections, collection)
    override fun updateCategory(locale: String, category: CategoryPdo) = put(locale, LocalDbDataType.Categories, category)
    override fun updateAuthor(locale: String, author: AuthorPdo) = put(locale, LocalDbDataType.Authors, author)
    override fun updateSeries(locale: String, series: SeriesPdo) = put(locale, LocalDbDataType.ShortzSeries, series)
    override fun updateSeriesCollection(locale: String, collection: ShortzCollectionPdo) =
        put(locale, LocalDbDataType.ShortzCollections, collection)

    /**
     * The delete and the inserts run in one transaction, so a failure part way leaves the book's
     * earlier voices in place.
     */
    override fun updateVoices(bookId: String, voices: List<VoicePdo>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("voices", "book_id = ?", arrayOf(bookId))
            voices.forEach { voice ->
                db.insert("voices", null, ContentValues().apply {
                    put("book_id", bookId)
                    put("id", voice.id)
                    put("json", JSONObject(voice.fields).toString())
                })
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * The SQL must select the id first and the JSON second. Rows are collected inside use, before
     * the cursor closes; generateSequence stops at the first null, which marks the end of the
     * cursor.
     */
    private fun <T> query(sql: String, args: Array<String>, build: (id: String, fields: Map<String, Any?>) -> T): List<T> =
        readableDatabase.rawQuery(sql, args).use { c ->
            generateSequence { if (c.moveToNext()) build(c.getString(0), fields(JSONObject(c.getString(1)))) else null }.toList()
        }

    private fun fields(o: JSONObject): Map<String, Any?> = o.keys().asSequence().associateWith { value(o.get(it)) }

    /**
     * JSONObject.NULL becomes a real null so that the documents' nullable casts, such as `as
     * String?`, accept it. Numbers come back as whatever org.json parsed, for example Integer or
     * Long, which is why the documents read them as Number.
     */
    private fun value(v: Any?): Any? = when (v) {
        JSONObject.NULL -> null
        is JSONObject -> fields(v)
        is org.json.JSONArray -> (0 until v.length()).map { value(v.get(it)) }
        else -> v
    }

    /**
     * The lookup filters by type and id only, not by locale; if the same id is stored under
     * several locales, LIMIT 1 returns one of those rows.
     */
    override fun getBook(bookId: String): BookPdo? =
        query("SELECT id, json FROM documents WHERE type = ? AND id = ? LIMIT 1", arrayOf(LocalDbDataType.Books.name, bookId), ::BookPdo)
            .firstOrNull()

    /**
     * Books are ordered by id, so callers that take the first match get the book with the smallest
     * id.
     */
    override fun getBooks(locale: String): List<BookPdo> =
        query("SELECT id, json FROM documents WHERE type = ? AND locale = ? ORDER BY id", arrayOf(LocalDbDataType.Books.name, locale), ::BookPdo)

    override fun getVoices(bookId: String): List<VoicePdo> =
        query("SELECT id, json FROM voices WHERE book_id = ? ORDER BY id", arrayOf(bookId), ::VoicePdo)

    override fun getCategories(locale: String): List<CategoryPdo> =
        query("SELECT id, json FROM documents WHERE type = ? AND locale = ? ORDER BY id", arrayOf(LocalDbDataType.Categories.name, locale), ::CategoryPdo)

    override fun getAuthor(authorId: String): AuthorPdo? =
        query("SELECT id, json FROM documents WHERE type = ? AND id = ? LIMIT 1", arrayOf(LocalDbDataType.Authors.name, authorId), ::AuthorPdo)
            .firstOrNull()

    private companion object {
        const val SCHEMA = "localdb/schema.sql"
    }
}
