package com.valdarix.fling.feature.text_books

import com.valdarix.fling.domain.data.EpisodeId
import com.valdarix.fling.feature.download.BookDownloadUiState
import com.valdarix.fling.feature.download.ChapterUiState
import com.valdarix.fling.ui.data.JourneyImageUi

/** A tap on the text at screen height [y]. */
interface OnSectionClickListener {
    fun textClick(y: Float)
}

interface OnBuyChapterClickListener {
    fun buyClick(episodeId: EpisodeId)
}

/** The chapter-end buttons and chapter jumps. */
interface OnGoToChapterClickListener {
    fun goToChapter(chapter: Int, progress: Float, byClick: Boolean = false)
    fun goToNext()
    fun goToPrev()
}

/** The journey images of a chapter. */
interface OnImageClickListener {
    fun unlockClick(image: JourneyImageUi)
    fun imageClick(image: JourneyImageUi)
    fun mainImageClick(image: JourneyImageUi)
}

/** The next book of a series, offered at the end of a book. */
interface OnGoToBookClickListener {
    fun goToNextBook(bookId: String, bookIsBought: Boolean)
}

/** The "no minutes left" block. */
interface OnGoToEndTimeClickListener {
    fun onWatchAd()
    fun onWatchPaywall()
}

/** The rows of the chapter list (TextEpisodesAdapter). */
interface OnTextBookEpisodeClickListener {
    fun goToChapterClick(episodeIndex: Int, progress: Float, downloadState: ChapterUiState)
    fun unlockEpisode(episodeId: EpisodeId)
    fun downloadEpisode(episodeIndex: Int)
    fun downloadAllBook(state: BookDownloadUiState)
    fun removeEpisode(episodeId: EpisodeId)
    fun removeAllBook()
}
