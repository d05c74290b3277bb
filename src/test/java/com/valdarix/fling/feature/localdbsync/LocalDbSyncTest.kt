/*
 * Verifies the local database sync against a content store file: the first sync of each locale
 * copies books, voices, categories and the other collections, and a later sync stores only what
 * changed and skips a malformed document. The store is written before the application starts and
 * found through the fling.data folder. Finished syncs are counted from the analytics log lines,
 * and the Firestore instance is reloaded after the file is rewritten.
 */
package com.valdarix.fling.feature.localdbsync

import org.robolectric.RuntimeEnvironment
import com.google.firebase.firestore.FirebaseFirestore
import com.valdarix.fling.FlingApp
import com.valdarix.fling.localdb.LocalDbDataType
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.nio.file.Files
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
@Config(application = FlingApp::class)
class LocalDbSyncTest {
    companion object {
        private val data: File = Files.createTempDirectory("fling-data").toFile()
        private val store = File(data, "content_store.json")

        /**
         * One book member with a single chapter; at becomes updatedAt, which decides whether a
         * later sync stores it again.
         */
        private fun book(id: String, locale: String, title: String, at: Long) =
            """"$id": {"locale": "$locale", "title": "$title", "updatedAt": $at, "chapters": [{"id": "$id-1", "title": "One", "text": "$id/1.txt", "textSize": 10}]}"""

        /**
         * One record per kind, with en and de entries for collections and categories; the voices
         * of en1 sit under the path key "books/en1/voices".
         */
        private fun writeStore(books: String, at: Long = 1000) = store.writeText(
            """{"books": {$books}, "books/en1/voices": {"v1": {"name": "Anna"}},
            "collections": {"k1": {"locale": "en", "title": "New", "updatedAt": $at}, "k2": {"locale": "de", "title": "Neu", "updatedAt": $at}},
            "categories": {"c1": {"locale": "en", "title": "Crime", "updatedAt": $at}, "c2": {"locale": "de", "title": "Krimi", "updatedAt": $at}},
            "authors": {"a1": {"name": "Doe", "updatedAt": $at}}, "series": {"s1": {"title": "S", "updatedAt": $at}},
            "seriesCollections": {"sc1": {"title": "Top", "updatedAt": $at}}}"""
        )

        @BeforeClass @JvmStatic
        fun startWithDataFolder() {
            // Two en books and one de book, all with updatedAt 1000.
            writeStore(book("en1", "en", "Night", 1000) + "," + book("en2", "en", "Day", 1000) + "," + book("de1", "de", "Nacht", 1000))
            System.setProperty("fling.data", data.path)
        }

        @AfterClass @JvmStatic
        fun clear() {
            System.clearProperty("fling.data")
        }
    }

    /**
     * Counts the "Database_Synced" analytics logs, waiting up to 200 × 50 ms = 10 s for the
     * expected number.
     */
    private fun awaitSynced(times: Int) {
        repeat(200) {
            if (ShadowLog.getLogsForTag("Analytics").count { "Database_Synced" in it.msg } >= times) return
            Thread.sleep(50)
        }
        error("sync did not finish")
    }

    @Test
    fun startSyncsTheContentStoreThenOnlyWhatChanged() {
        val sync = (RuntimeEnvironment.getApplication() as FlingApp).localDbSync
        val db = sync.flingLocalDb
        awaitSynced(1) // the start synced the device's locale, en
        // Syncing a second locale adds its records beside the en ones.
        sync.keepSyncing("de")
        awaitSynced(2)
        assertEquals(2, db.count("en", LocalDbDataType.Books))
        assertEquals(1, db.count("de", LocalDbDataType.Books))
        assertEquals(1, db.count("de", LocalDbDataType.Categories))
        assertEquals(listOf("One"), db.getBook("en1")!!.chapters.map { it.title })
        assertEquals(listOf("Anna"), db.getVoices("en1").map { it.title })

        val signalled = Collections.synchronizedList(mutableListOf<LocalDbDataType>())
        sync.syncListener = { signalled += it }
        // updatedAt in seconds, 100 s ahead of now, so en1 is newer than what is stored, unlike
        // en2 left at 1000.
        val later = System.currentTimeMillis() / 1000 + 100
        writeStore(book("en1", "en", "Night, revised", later) + "," + book("en2", "en", "Day", 1000) +
            """, "bad": {"locale": "en", "title": ["no"], "updatedAt": $later}""")
        // Reloaded so the next sync reads the rewritten store.
        FirebaseFirestore.getInstance().reload()
        sync.keepSyncing("en")
        awaitSynced(3)
        // Only books changed, so the listener hears Books and nothing else; the other collections
        // kept their updatedAt.
        assertEquals(listOf(LocalDbDataType.Books), signalled.toList())
        assertEquals("Night, revised", db.getBook("en1")!!.title)
        // Still 2: the malformed document is skipped, not stored.
        assertEquals(2, db.count("en", LocalDbDataType.Books))
        assertTrue(ShadowLog.getLogsForTag("FirebaseRepo").any { "malformed document bad" in it.msg })
    }
}
