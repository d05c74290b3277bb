package com.valdarix.fling.feature.text_books

import android.view.View
import android.widget.TextView
import com.valdarix.fling.R
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.databinding.FragmentTextBookBinding
import com.valdarix.fling.domain.data.EpisodeId
import com.valdarix.fling.domain.data.toTime
import com.valdarix.fling.feature.download.BookDownloadUiState
import com.valdarix.fling.feature.download.ChapterUiState
import com.valdarix.fling.feature.download.RemoveDownloadBottomDialog
import com.valdarix.fling.ui.FlingSnackbar
import com.valdarix.fling.ui.book.helper.FreeFmBookDownloadHelper
import com.valdarix.fling.ui.book.helper.TextEpisodeListParent
import com.valdarix.fling.utils.handleBookPlayback
import com.valdarix.fling.utils.showSingle
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

// This file holds one section of the TextBookFragment class: chapter navigation,
// click handling, episode and book download or removal actions, and analytics logging.
// Members of the class used here but declared elsewhere in it:
//   val appLocalStorage: AppLocalStorage
//   val mlRecommendationsAnalytics: MlRecommendationsAnalytics
//   private val args: TextBookFragmentArgs
//   val viewModel: TextBookViewModel
//   val bookId: String
//   fun getCurrentFontSize(): Float
//   fun unlockChapter(episodeId: EpisodeId)
//   fun onDownloadEpisodeClicked(index: Int)
//   fun openDialogBuyBook(page: BuyBookPage? = null, s: String? = null)
@AndroidEntryPoint
class TextBookFragment : Hilt_TextBookFragment(), OnSectionClickListener,
    OnBuyChapterClickListener, OnGoToChapterClickListener, OnImageClickListener,
    OnGoToBookClickListener, OnTextBookEpisodeClickListener, TextEpisodeListParent, OnGoToEndTimeClickListener {

    @Inject
    lateinit var analytics: SwissKnifeAnalytics

    private lateinit var freeFmDownloadHelper: FreeFmBookDownloadHelper

    private var binging: FragmentTextBookBinding? = null

    private var scrolledToInitProgress: Boolean = false

    override fun goToChapter(chapter: Int, progress: Float, byClick: Boolean) {
        // Navigation not started by a click resets the scroll flag.
        if (!byClick) {
            // reset the scrolling flag
            scrolledToInitProgress = false
        }
        // Once the binding is cleared, the call does nothing: no analytics and no navigation.
        if (binging != null) {
            // Read before `viewModel.goToChapter` changes the current chapter, so the time-spent
            // event is attributed to the chapter being left.
            val fromChapter = viewModel.currentChapter.value ?: 0

            analytics.log {
                AnalyticsEvent.ReaderEpisodeViewed(
                    bookMeta(bookId),
                    chapter
                )
            }

            val saveCurrentChapter = viewModel.currentChapter.value ?: 0
            // Only the first call per view model logs the launch source from the arguments. Later
            // calls report "reader" as the source.
            if (!viewModel.startedEventLogged) {
                viewModel.startedEventLogged = true
                val sourceFrom = args.sourceFrom.ifEmpty { "recommendation_onboarding" }
                // A negative `numberChapter` argument means none was given, so the current chapter
                // is used instead.
                val numberChapter = if (args.numberChapter >= 0) {
                    args.numberChapter
                } else {
                    viewModel.currentChapter.value ?: 0
                }
                viewModel.updateOneSignalTags(
                    EpisodeId(
                        bookId = bookId,
                        numberChapter
                    )
                )

                analytics.log {
                    AnalyticsEvent.ReaderEpisodeStarted(
                        bookMeta(bookId),
                        sourceFrom,
                        numberChapter,
                        mlRecommendationsAnalytics.onBookListenRead(bookId),
                        viewModel.checkEpisodeDownloaded(chapter)
                    )
                }
                viewModel.onReadingStarted()
            } else {
                viewModel.updateOneSignalTags(
                    EpisodeId(
                        bookId = bookId,
                        chapter
                    )
                )
                analytics.log {
                    AnalyticsEvent.ReaderEpisodeStarted(
                        bookMeta(bookId),
                        "reader",
                        saveCurrentChapter,
                        mlRecommendationsAnalytics.onBookListenRead(bookId),
                        viewModel.checkEpisodeDownloaded(chapter)
                    )
                }
                viewModel.onReadingStarted()
            }

            val canReadWholeEpisode = viewModel.timeBalance.toTime() > 0 ||
                    (viewModel.canPlayPremiumBooks.value == true)
            // Only an explicit `isBought == false` blocks reading; a null book model lets
            // navigation continue. The started and viewed events above are already logged when the
            // buy dialog opens.
            if (!(canReadWholeEpisode) && viewModel.bookModel.value?.isBought == false) {
                openDialogBuyBook()
                // Returning here skips the time-spent reset, so the current chapter keeps
                // accumulating time.
                return
            }

            val timeSpent = viewModel.timeSpent
            // Sessions of one unit or less are not logged, but the counter is still reset below.
            if (timeSpent > 1) {
                analytics.log {
                    AnalyticsEvent.ReaderEpisodeTimeSpent(
                        bookMeta(bookId),
                        timeSpent,
                        fromChapter,
                        appLocalStorage.savedFontReader.id,
                        getCurrentFontSize()
                    )
                }
            }
            // The counter is reset before switching, so the next chapter starts counting from
            // zero.
            viewModel.resetTimeSpent()
            viewModel.goToChapter(chapter, requireContext())
            // Only a zero progress forces the list back to the top.
            if (progress == 0f) binging?.textRecycler?.scrollToPosition(0)
        }
    }

    override fun goToChapterClick(episodeIndex: Int, progress: Float, downloadState: ChapterUiState) {
        val from = viewModel.currentChapter.value ?: 0
        logClick(from, episodeIndex)
        val isNetworkConnected = viewModel.networkConnected.value == true
        val canPlayPremiumBooks = viewModel.canPlayPremiumBooks.value == true

        // Offline, an episode opens only if its download is completed and premium playback is
        // allowed. For example, a downloaded episode without premium still shows the error.
        if (!isNetworkConnected &&
            !(downloadState.isCompleted && canPlayPremiumBooks)
        ) {
            onShowErrorAfterLaunchEpisode(episodeIndex)
        } else {
            goToChapter(episodeIndex, progress, true)
        }
    }

    private fun onShowErrorAfterLaunchEpisode(numberChapter: Int) {
        val isInternetConnected = viewModel.networkConnected.value == true
        val premiumAllowed = viewModel.canPlayPremiumBooks.value ?: false
        val isAllBookDownloaded = viewModel.isAllBookDownloaded()
        val hasAnyEpisodeDownloaded = viewModel.hasAnyOtherDownloadedChapters()
        val episodeDownloaded = viewModel.checkEpisodeDownloaded(numberChapter)
        // The no-internet banner is preferred as the anchor view, with the bottom navigation as a
        // fallback. Both are null if the fragment is detached.
        val bottomNavigationView =
            activity?.findViewById<TextView>(R.id.no_internet_view)
                ?: activity?.findViewById<View>(R.id.nav_view)

        handleBookPlayback(
            requireContext(),
            binging?.root,
            bottomNavigationView,
            isInternetConnected,
            isAllBookDownloaded,
            episodeDownloaded,
            hasAnyEpisodeDownloaded,
            premiumAllowed,
            analytics
        ) {
        }
    }

    override fun unlockEpisode(episodeId: EpisodeId) {
        unlockChapter(episodeId)
    }

    override fun downloadEpisode(episodeIndex: Int) {
        onDownloadEpisodeClicked(episodeIndex)
    }

    override fun downloadAllBook(state: BookDownloadUiState) {
        onClickDownloadBook(state)
    }

    override fun removeEpisode(episodeId: EpisodeId) {
        viewModel.reportEventOfflineRemoveClicked(
            bookId = episodeId.bookId,
            removeAll = false,
            numberChapter = episodeId.episodeIndex
        )
        val bottomDialog = RemoveDownloadBottomDialog.newInstance(
            source = "reader_episodes",
            removeAll = false,
            bookId = episodeId.bookId,
            numberChapter = episodeId.episodeIndex
        )
        // `showSingle` is given the "Remove" tag, which the whole-book removal below shares.
        bottomDialog.showSingle(childFragmentManager, "Remove")
    }

    override fun removeAllBook() {
        viewModel.reportEventOfflineRemoveClicked(bookId, true)
        val bottomDialog = RemoveDownloadBottomDialog.newInstance(
            source = "reader_episodes",
            removeAll = true,
            bookId = bookId
        )
        bottomDialog.showSingle(childFragmentManager, "Remove")
    }

    fun onClickDownloadBook(state: BookDownloadUiState) {
        // The click is reported before the state check, including when it cancels a running
        // download or does nothing.
        viewModel.reportEventOfflineDownloadClicked(
            source = "reader",
            id = bookId,
            eventButton = true
        )
        when (state) {
            is BookDownloadUiState.Idle, is BookDownloadUiState.Partial -> {
                // Storage is checked first; without enough space, only a snackbar is shown and the
                // helper is not called.
                if (viewModel.hasEnoughSpace()) {
                    // `freeFmDownloadHelper` is lateinit, so it throws if it has not been assigned
                    // before this point.
                    freeFmDownloadHelper.onDownloadAllBookClicked(
                        fm = childFragmentManager,
                        bookId = bookId,
                        isFeatureAvailable = viewModel.canPlayPremiumBooks.value == true,
                        isBookPaid = viewModel.bookModel.value?.isBought == true,
                        viewModel.isWheelDiscountEnableForOffer(),
                        "reader_episodes"
                    )
                } else {
                    FlingSnackbar(requireView()).showError(
                        requireContext().getString(R.string.offline_mode_storage_is_full)
                    )
                }
            }

            is BookDownloadUiState.Downloading -> {
                viewModel.cancelDownloadingBook()
            }

            else -> Unit
        }
    }

    override fun logClick(fromChapter: Int, chapter: Int) {
        analytics.log {
            AnalyticsEvent.ReaderEpisodesEpisodeClicked(
                bookMeta(bookId),
                fromChapter,
                chapter
            )
        }
    }

}
