package com.valdarix.fling.domain.manager

/** The current chapter of a book and the progress in it (0..1), as the chapter lists show it. */
data class SimpleState(
    val bookId: String,
    val currentEpisode: Int,
    val episodeProgress: Float,
    val isPlaying: Boolean,
)
