/*
 * Describes chapter and book download states for the screens. The download manager derives a
 * book's state from its chapters, checking removal first, then downloading, all done, some done,
 * and finally idle.
 */
package com.valdarix.fling.feature.download

/** A chapter's offline download: running ([progress] 0..1), done, being removed, or possible. */
data class ChapterUiState(
    val contentId: String = "",
    val isDownloading: Boolean = false,
    val isCompleted: Boolean = false,
    val progress: Float = 0f,
    val isRemoving: Boolean = false,
    val isCanDownloading: Boolean = false,
)

/** A book's offline downloads, with each chapter's state. */
sealed class BookDownloadUiState {
    /**
     * Every variant carries each chapter's state, so rows can be drawn whatever the book state is.
     */
    abstract val chapters: List<ChapterUiState>

    /**
     * No chapter is downloaded or in progress. isNetworkConnected tells the screen whether
     * downloads can start.
     */
    data class Idle(override val chapters: List<ChapterUiState>, val isNetworkConnected: Boolean) : BookDownloadUiState()
    /**
     * Some chapters are finished and none are running or being removed.
     */
    data class Partial(override val chapters: List<ChapterUiState>, val isNetworkConnected: Boolean) : BookDownloadUiState()
    /**
     * isAllBookDownloading is true when every chapter is either downloading or finished.
     * bookProgress is the mean of the chapters' progress, from 0 to 1.
     */
    data class Downloading(
        override val chapters: List<ChapterUiState>,
        val isAllBookDownloading: Boolean,
        val bookProgress: Float,
    ) : BookDownloadUiState()

    /**
     * Reached only with at least one chapter, all of them finished.
     */
    data class Downloaded(override val chapters: List<ChapterUiState>) : BookDownloadUiState()
    /**
     * At least one chapter is being removed, which takes priority over every other state.
     */
    data class Deleting(override val chapters: List<ChapterUiState>) : BookDownloadUiState()
}
