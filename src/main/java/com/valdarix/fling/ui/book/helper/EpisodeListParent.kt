package com.valdarix.fling.ui.book.helper

/** A screen that starts a book's episodes: listen from [tryStartPlaying]'s index (-1: where it was left), read, unlock, download. */
interface EpisodeListParent {
    fun tryStartPlaying(index: Int = -1)
    fun onStartReading(numberChapter: Int, fromStart: Boolean = false)
    fun unlockChapter(episodeIndex: Int)
    fun onDownloadEpisodeClicked(index: Int)
}
