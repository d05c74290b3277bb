package com.valdarix.fling.domain.data

/** A chapter of a book: the book's id and the chapter's index (0 = first chapter). */
data class EpisodeId(val bookId: String, val episodeIndex: Int)
