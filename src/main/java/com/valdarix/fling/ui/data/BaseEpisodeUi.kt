package com.valdarix.fling.ui.data

import com.valdarix.fling.domain.data.EpisodeId
import com.valdarix.fling.firerepository.pdo.ChapterPdo

/** A book's chapters as the playlist lists them. */
data class BookChapters(val list: List<BookChapter>?)

data class BookChapter(val bookId: String, val chapter: ChapterPdo, val isDownloaded: Boolean, val isLocked: Boolean)

/** A row of a chapter list: the chapter, its formats and whether it is downloaded. */
data class BaseEpisodeUi(
    val episodeId: EpisodeId,
    val title: String,
    val hasAudio: Boolean,
    val hasText: Boolean,
    val isDownloaded: Boolean,
    val isLocked: Boolean,
)

fun BookChapter.toBaseEpisodeUi() = BaseEpisodeUi(
    EpisodeId(bookId, chapter.index),
    chapter.title,
    chapter.audioContentId != null,
    chapter.textContentId != null,
    isDownloaded,
    isLocked,
)
