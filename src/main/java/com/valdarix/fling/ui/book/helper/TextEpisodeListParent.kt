package com.valdarix.fling.ui.book.helper

import com.valdarix.fling.domain.data.EpisodeId

/** A screen that holds a text book's chapter list. */
interface TextEpisodeListParent {
    fun openEpisodes(isClickDownloadButton: Boolean)
    fun tryStartPlaying(index: Int)
    fun onDownloadEpisodeClicked(index: Int)
    fun unlockChapter(episodeId: EpisodeId)
    fun logClick(fromChapter: Int, chapter: Int)
}
