package com.valdarix.fling.feature.text_books

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.valdarix.fling.R
import com.valdarix.fling.abtest.ShortStoriesGroup
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.databinding.FragmentTextBookBinding
import com.valdarix.fling.domain.data.EpisodeId
import com.valdarix.fling.domain.data.toTime
import com.valdarix.fling.event.FragmentCommandEvent
import com.valdarix.fling.feature.appreview.AppReviewDialog
import com.valdarix.fling.feature.buy_book.BuyBookBottomSheetDialog
import com.valdarix.fling.feature.buy_book.BuyBookPage
import com.valdarix.fling.ui.book.FullScreenImageDialog
import com.valdarix.fling.ui.book.helper.TextEpisodeListParent
import com.valdarix.fling.ui.data.JourneyImageUi
import com.valdarix.fling.utils.handleBookPlayback
import com.valdarix.fling.utils.navigateSafe
import com.valdarix.fling.utils.showSingle
import com.google.android.material.sidesheet.SideSheetBehavior
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus

@AndroidEntryPoint
class TextBookFragment : Fragment(R.layout.fragment_text_book), OnSectionClickListener, OnBuyChapterClickListener,
    OnGoToChapterClickListener, OnImageClickListener, OnGoToBookClickListener,
    OnTextBookEpisodeClickListener, TextEpisodeListParent, OnGoToEndTimeClickListener {
    private var adapter: TextSectionsAdapter? = null
    private var binging: FragmentTextBookBinding? = null
    private var standardSideSheetBehavior: SideSheetBehavior<FrameLayout>? = null

    @Inject
    lateinit var analytics: SwissKnifeAnalytics

    override fun goToNext() {
        // A missing current chapter is treated as index 0.
        val currentIntSection = viewModel.currentChapter.value ?: 0
        // Only advances while the current index is below the last chapter's episodeIndex. With no
        // chapters loaded the bound is 0, so nothing happens from index 0.
        if (currentIntSection < (viewModel.chapters.value?.lastOrNull()?.id?.episodeIndex ?: 0)) {
            val episodeNumber = currentIntSection + 1
            val hasNextChapterDownloaded = viewModel.checkEpisodeDownloaded(episodeNumber)
            // Offline only when the flag is explicitly false. An unknown network state counts as
            // online.
            val isOffline = viewModel.networkConnected.value?.let { it == false } ?: false
            val canPlayPremium = viewModel.canPlayPremiumBooks.value?.let { it == true } ?: false
            val isBought = viewModel.bookModel.value?.isBought == true
            val isAllBookDownloaded = viewModel.isAllBookDownloaded()
            val hasAnyOtherDownloadedChapters = viewModel.hasAnyOtherDownloadedChapters()
            // True when the balance is zero or below. Together with no premium access and no
            // purchase, this sends the user to the buy dialog instead of playback.
            val hasTimeLeft = viewModel.timeBalance.toTime() <= 0

            // Prefers the no-internet view as the anchor and falls back to the bottom navigation
            // view.
            val view = activity?.findViewById<TextView>(R.id.no_internet_view)
                ?: activity?.findViewById<View>(R.id.nav_view)

            if (hasTimeLeft && !canPlayPremium && !isBought) {
                openDialogBuyBook()
            } else {
                handleBookPlayback(
                    context = requireContext(),
                    root = binging?.root,
                    anchor = view,
                    isOnline = !isOffline,
                    isAllBookDownloaded = isAllBookDownloaded,
                    hasNextChapterDownloaded = hasNextChapterDownloaded,
                    hasAnyOtherDownloadedChapters = hasAnyOtherDownloadedChapters,
                    hasTimeLeft = canPlayPremium,
                    analytics = analytics,
                    onStartListen = {
                        viewModel.changeLoadingState(true)
                        binging?.textRecycler?.scrollToPosition(0)
                        val timeSpent = viewModel.timeSpent
                        if (timeSpent > 1) {
                            analytics.log {
                                episodeChangeLog(timeSpent, currentIntSection)
                            }
                        }
                        viewModel.resetTimeSpent()
                        viewModel.goToNextChapter(requireContext())
                    }
                )
            }

            // Everything below runs whether the buy dialog or playback was chosen. The review
            // check uses the chapter being left, while the OneSignal tags use the next one.
            val episodeId = EpisodeId(bookId, currentIntSection)
            // check app rating
            val ratingAppDialogModel = appReviewManager.onEpisodeReadStarted(episodeId)
            if (ratingAppDialogModel != null)
                // Posted through EventBus so the receiver supplies the fragment manager (it) that
                // shows the dialog.
                EventBus.getDefault().post(FragmentCommandEvent{
                    AppReviewDialog.newInstance(ratingAppDialogModel, bookId, currentIntSection).showSingle(it, "App Review")
                })

            // OneSignal
            viewModel.updateOneSignalTags(EpisodeId(bookId, episodeNumber))

            // Analytics
            analytics.log {
                // episodeIndex is the current chapter, but offline availability is checked for the
                // next one (currentIntSection + 1).
                AnalyticsEvent.ReaderEpisodeStarted(
                    book = bookMeta(bookId),
                    accessMethod = "reader",
                    episodeIndex = currentIntSection,
                    listenRead = mlRecommendationsAnalytics.onBookListenRead(bookId),
                    isEpisodeOfflineAvailable = viewModel.checkEpisodeDownloaded(currentIntSection + 1),
                )
            }
            viewModel.onReadingStarted()
            // One bookMeta is shared by both events, and both report the next chapter's index.
            analytics.logMany {
                val meta = bookMeta(bookId)
                listOf(
                    AnalyticsEvent.ReaderNextEpisodeClicked(
                        book = meta,
                        nextEpisodeIndex = currentIntSection + 1,
                    ),
                    AnalyticsEvent.ReaderEpisodeViewed(
                        book = meta,
                        episodeIndex = currentIntSection + 1,
                    )
                )
            }
        }
    }

    override fun unlockClick(image: JourneyImageUi) {
        viewModel.unlockActiveJourneyImage(image)
    }

    override fun imageClick(image: JourneyImageUi) {
        adapter?.setSelectedImage(image)

        reportJourneyImageThumbnailClicked(image)
    }

    override fun mainImageClick(image: JourneyImageUi) {
        // While the side sheet is hidden, a tap on the main image acts as a screen tap and no
        // image click is reported.
        if (standardSideSheetBehavior?.state == SideSheetBehavior.STATE_HIDDEN) {
            clickToScreen(-1F)
        } else {
            // Only unlocked images open full screen, but the click is reported for locked ones
            // too.
            if (image.isLocked.not()) {
                FullScreenImageDialog.newInstance(
                    imageId = image.id,
                    isLock = true,
                    chapterNumber = viewModel.currentChapter.value ?: 0
                ).showSingle(childFragmentManager, "FullScreenImage")
            }

            reportJourneyImageClicked(image)
        }
    }

    override fun goToNextBook(bookId: String, bookIsBought: Boolean) {
        val isNextBookBought = viewModel.nextBookIsBought()
        // The purchase check uses the next book's bought state, and the dialog then targets that
        // book's id.
        if (viewModel.timeBalance.toTime() <= 0 && viewModel.canPlayPremiumBooks.value != true && !isNextBookBought) openDialogBuyBook(bookIdForPurchase = bookId)
        else {
            val timeSpent = viewModel.timeSpent
            if (timeSpent > 1) {
                analytics.log {
                    bookChangeLog(bookId, timeSpent)
                }
            }
            viewModel.resetTimeSpent()
            // Reopens this same destination for the new book from chapter 0, carrying over
            // sourceFrom.
            findNavController().navigateSafe(
                R.id.action_nav_text_book_self,
                bundleOf(
                    "bookId" to bookId,
                    "numberChapter" to 0,
                    "sourceFrom" to args.sourceFrom,
                )
            )
        }
    }

    private fun reportEpisodeFinished(bookId: String, episodeIndex: Int, hasMoreEpisodes: Boolean) {
        analytics.log {
            val isShortStory = remoteConfig.abTests.shortStoriesGroup.value == ShortStoriesGroup.Enabled
            val isOfflineNextEpisodeDownloaded = viewModel.checkEpisodeDownloaded(episodeIndex)
            AnalyticsEvent.ReaderEpisodeFinished(
                book = bookMeta(bookId),
                episodeIndex = episodeIndex,
                hasMoreEpisodes = hasMoreEpisodes,
                isShortStory = isShortStory,
                isOfflineNextEpisodeDownloaded = isOfflineNextEpisodeDownloaded,
            )
        }
    }

    private fun reportBookFinished(bookId: String) {
        analytics.log {
            bookFinishedLog(bookId)
        }
    }

    private fun changeStateLoading(isLoad: Boolean) {
        binging?.loadingTextChapter?.visibility = if (isLoad) View.VISIBLE else View.GONE
        binging?.textRecycler?.visibility = if (isLoad) View.GONE else View.VISIBLE
    }

    private fun closeTapInstruction() {
        viewModel.saveInstructionClosed(true)
        binging?.tapInstruction?.visibility = View.GONE
    }

    private fun checkShowAndEndingAd(): Boolean {
        // True only when adShowStatusFlow is exactly false and the rewarded status is either
        // unknown (null) or true.
        return adsManager.adShowStatusFlow.value == false && (
                    adsManager.rewardedStatusFlow.value == null || adsManager.rewardedStatusFlow.value == true
                )
    }

    override fun onStop() {
        super.onStop()
        // The bookmark and balance are saved on stop only when that ad condition holds.
        if (checkShowAndEndingAd()) {
            viewModel.checkProgressAndSaveBookmark()
            viewModel.updateBalanceNow()
        }
    }

    private fun openDialogBuyBook(
        initPage: BuyBookPage = BuyBookPage.Start,
        bookIdForPurchase: String? = null,
    ) {
        // With no explicit id, the purchase targets this fragment's book.
        BuyBookBottomSheetDialog.newInstance(
            "reader", "reader", "no_time_left",
            initPage = initPage,
            wheelDiscount = viewModel.isWheelDiscountEnableForOffer(),
            bookId = (bookIdForPurchase ?: bookId)
        ).showSingle(childFragmentManager, "BuyBookDialog")
    }

    /**
     * The banner state and the balance view are always set opposite to each other.
     */
    private fun updateUiBuyBook(binding: FragmentTextBookBinding, isBuyBook: Boolean) {
        changeVisibilityBanner(binding, isBuyBook)
        changeVisibilityBalance(binding, !isBuyBook)
    }

    private fun changeVisibilityBanner(binding: FragmentTextBookBinding, isBuyBook: Boolean) {
        viewModel.updateBuyBookForRemoveBanner(isBuyBook)
    }

    fun changeVisibilityBalance(b: FragmentTextBookBinding, isVisible: Boolean) {
        b.balanceView.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    private fun openBook(bookId: String) {
        viewModel.updateWasChaptersCreatedDefault()
        viewModel.reportEventOpenBook(bookId)
        val nav = findNavController()
        nav.navigateSafe(R.id.nav_book, bundleOf("bookId" to bookId))
    }

    /**
     * Maps 0..100 linearly onto min..max. For example, with min 12, max 24 and value 50: 50 * 12 /
     * 100 + 12 = 18. Values outside 0..100 extrapolate beyond the range.
     */
    private fun calculateFontSize(seekBarValue: Int, textSizeMin: Float, textSizeMax: Float): Float {
        val difference = textSizeMax - textSizeMin
        return seekBarValue * difference / 100 + textSizeMin
    }
}
