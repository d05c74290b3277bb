package com.valdarix.fling.firerepository.pdo

import com.google.firebase.Timestamp

/**
 * A content-store document: its id and fields as the store gives them (the format is in README.md, "Content store").
 * The typed members are read when the document is built, so a malformed document fails here, once, with the field
 * that is wrong.
 */
sealed class Pdo(val id: String, val fields: Map<String, Any?>) {
    val updatedAt: Timestamp? = (fields["updatedAt"] as Number?)?.let { Timestamp(it.toLong(), 0) }
    val title: String = (fields["title"] ?: fields["name"]) as String

    protected fun strings(key: String): List<String> = (fields[key] as List<*>? ?: emptyList<Any>()).map { it as String }
}

class BookPdo(id: String, fields: Map<String, Any?>) : Pdo(id, fields) {
    val locale: String = fields["locale"] as String
    val authorId: String? = fields["authorId"] as String?
    val categoryIds: List<String> = strings("categoryIds")
    val chapters: List<ChapterPdo> = (fields["chapters"] as List<*>? ?: emptyList<Any>())
        .mapIndexed { index, chapter -> ChapterPdo(index, chapter as Map<*, *>) }
}

/** A chapter of a book: the text and audio content ids are paths of files under the content server's folder. */
class ChapterPdo(val index: Int, fields: Map<*, *>) {
    val id: String = fields["id"] as String
    val title: String = fields["title"] as String
    val textContentId: String? = fields["text"] as String?
    val audioContentId: String? = fields["audio"] as String?
    val textSize: Long = (fields["textSize"] as Number? ?: 0).toLong()
    val audioSize: Long = (fields["audioSize"] as Number? ?: 0).toLong()
    /** Needs unlocking with crystals (AppLocalStorage.isChapterLocked). */
    val locked: Boolean = fields["locked"] as Boolean? ?: false
}

class CollectionPdo(id: String, fields: Map<String, Any?>) : Pdo(id, fields) {
    val bookIds: List<String> = strings("bookIds")
}

class CategoryPdo(id: String, fields: Map<String, Any?>) : Pdo(id, fields)

class AuthorPdo(id: String, fields: Map<String, Any?>) : Pdo(id, fields)

class SeriesPdo(id: String, fields: Map<String, Any?>) : Pdo(id, fields)

class ShortzCollectionPdo(id: String, fields: Map<String, Any?>) : Pdo(id, fields) {
    val seriesIds: List<String> = strings("seriesIds")
}

class VoicePdo(id: String, fields: Map<String, Any?>) : Pdo(id, fields)
