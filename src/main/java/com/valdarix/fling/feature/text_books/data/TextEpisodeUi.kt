package com.valdarix.fling.feature.text_books.data

import com.valdarix.fling.domain.data.EpisodeId

/** A row of the reader's chapter list. */
data class TextEpisodeUi(
    val id: EpisodeId,
    val title: String,
    val contentId: String,
    val contentSizeFormatted: String,
    val isFree: Boolean,
    val wordCount: Int,
    val isLocked: Boolean,
    val isCompleted: Boolean,
    val contentSize: Long,
)
