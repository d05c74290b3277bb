package com.valdarix.fling.domain.usecase

/** The saved place in a book: its chapter and the progress in that chapter (0..100). */
data class EpisodeProgress(val bookId: String, val chapterIndex: Int, val chapterProgress: Float = 0f)
