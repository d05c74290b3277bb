/*
 * Turns the download manager's update stream into the state of the remove-all button, and forwards
 * removal and a click event.
 */
package com.valdarix.fling.feature.library.books.details

import androidx.lifecycle.ViewModel
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.feature.download.UnifiedDownloadManager
import com.valdarix.fling.utils.bytesToFormattedSize
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import javax.inject.Inject

/** The remove-all-downloads button of the library: shown with the downloads' size while any book is downloaded. */
data class RemovingUiState(val isVisible: Boolean, val isRemoving: Boolean, val downloadsSizeMb: String)

@HiltViewModel
class LibraryBooksCollectionViewModel @Inject constructor(
    internal val downloads: UnifiedDownloadManager,
    private val analytics: SwissKnifeAnalytics,
) : ViewModel() {
    /**
     * Every update re-reads the downloaded size and the removing flag. For example, 0 bytes hides
     * the button. distinctUntilChanged drops updates that produce an equal state, so the view only
     * re-renders on real changes.
     */
    val removingState: Flow<RemovingUiState> = downloads.updates.map {
        val bytes = downloads.downloadedBytes()
        RemovingUiState(isVisible = bytes > 0, isRemoving = downloads.isRemoving(), downloadsSizeMb = bytes.bytesToFormattedSize())
    }.distinctUntilChanged()

    /**
     * Removal is left to the download manager; the next update emission refreshes the button.
     */
    fun removeAllDownloads() = downloads.removeAll()

    fun reportEventOfflineRemoveClicked() =
        analytics.log(AnalyticsEvent("Offline_Remove_Clicked", mapOf("source" to "mybooks", "all" to true)))
}
