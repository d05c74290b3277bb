package com.valdarix.fling.feature.text_books

import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import com.valdarix.fling.MainActivity
import com.valdarix.fling.R
import com.valdarix.fling.ads.nativead.ReaderNativeAdManager
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.databinding.FragmentTextBookBinding
import com.valdarix.fling.domain.data.BookWithBookmark
import com.valdarix.fling.domain.data.EpisodeId
import com.valdarix.fling.domain.data.toTime
import com.valdarix.fling.feature.ads.watchAdForTime
import com.valdarix.fling.feature.blackfriday.ui.EventSplashDialog
import com.valdarix.fling.feature.blackfriday.ui.PurplePaywallDialog
import com.valdarix.fling.feature.buy_book.BuyBookBottomSheetDialog
import com.valdarix.fling.ui.free.RemoveAdsBottomSheet
import com.valdarix.fling.ui.free.RemoveAdsFlowBottomSheet
import com.valdarix.fling.utils.handleBookPlayback
import com.valdarix.fling.utils.showSingle
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.sidesheet.SideSheetCallback
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Reader screen for a text book: it handles chapter navigation, chapter purchase, the rewarded-ad
 * and paywall entry points, and the side sheet. Any state tied to the view is released in
 * onDestroyView.
 */
@AndroidEntryPoint
class TextBookFragment : Hilt_TextBookFragment(),
    OnSectionClickListener,
    OnBuyChapterClickListener,
    OnGoToChapterClickListener,
    OnImageClickListener,
    OnGoToBookClickListener,
    OnTextBookEpisodeClickListener,
    TextEpisodeListParent,
    OnGoToEndTimeClickListener {
    internal var episodesAdapter: TextEpisodesAdapter? = null

    @Inject
    lateinit var analytics: SwissKnifeAnalytics

    /**
     * Both handlers bind to the looper of the thread that builds the fragment. Their pending
     * callbacks are cleared in onDestroyView so they never run against a released binding.
     */
    private val listPanelHandler = Handler()
    private val scrollHandler = Handler()

    private val sideSheetCallback = object : SideSheetCallback() {
        override fun onStateChanged(sheet: View, newState: Int) {
        }

        override fun onSlide(sheet: View, slideOffset: Float) {
        }
    }
    /**
     * Enabled from construction, so while it stays registered the back press only hides the side
     * sheet. It is removed in onDestroyView.
     */
    private val backClickHandler = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            standardSideSheetBehavior?.hide()
        }
    }
    private var standardSideSheetBehavior: SideSheetBehavior<FrameLayout>? = null
    private var adapter: TextSectionsAdapter? = null
    /**
     * Only set while the view exists. Every access uses a safe call because callbacks can arrive
     * after it is cleared.
     */
    private var binging: FragmentTextBookBinding? = null
    private var nativeAdManager: ReaderNativeAdManager? = null
    private var nativeAdsActive: Boolean = false

    override fun onWatchAd() {

        val monetizationDecision = canClickAdsButtonUseCase.resoldClickResponseAction()
        // Falls back to "unknown" when the book model is not yet a BookWithBookmark, so the ad
        // flow still gets a book id.
        val bookId = (viewModel.bookModel.value as? BookWithBookmark)?.id ?: "unknown"

        val activityReference = activity

        // The ad flow needs MainActivity. With any other host, or when detached, the tap does
        // nothing.
        if (activityReference is MainActivity) {
            watchAdForTime(
                activity = activityReference,
                reason = "no_time_left",
                place = "no_time_left",
                source = "reader",
                monetizationDecision = monetizationDecision,
                bookId = bookId,
                rootView = binging?.root
            )
        }
    }

    /**
     * Each lambda opens one kind of offer, and the view model picks which one applies. showSingle
     * gets a tag per dialog, and the two remove-ads sheets share one tag.
     */
    override fun onWatchPaywall() {
        viewModel.onClickGoAdFree(
            { eventType, offerType, bookId ->
                EventSplashDialog.newInstance(
                    eventType, offerType, bookId
                )
                    .showSingle(childFragmentManager, "BlackFriday")
            },
            { eventType, offerType, bookId ->
                EventSplashDialog.newInstance(
                    eventType, offerType, bookId
                )
                    .showSingle(childFragmentManager, "Christmas")
            },
            { sourcePurchase, sourceDialog, offerType, initPage, bookId, isBookAvailable ->
                BuyBookBottomSheetDialog.newInstance(
                    sourcePurchase, sourceDialog, offerType,
                    initPage = initPage,
                    isBookAvailable = isBookAvailable,
                    bookId = bookId
                )
                    .showSingle(childFragmentManager, "BuyBookDialog")
            },
            { source, dialogPage, offer ->
                RemoveAdsFlowBottomSheet.newInstance(
                    source, dialogPage,
                    offerSource = offer,
                    bookId = bookId
                )
                    .showSingle(childFragmentManager, "offer for ads")
            },
            { source, mode, bookId ->
                PurplePaywallDialog.newInstance(
                    source, mode, bookId
                )
                    .showSingle(childFragmentManager, "PurpleWoman")
            },
            { source, adfree, offer ->
                RemoveAdsBottomSheet.newInstance(
                    adfree, source, offer
                ).showSingle(childFragmentManager, "offer for ads")
            }
        )
    }

    override fun onDestroyView() {
        // Drop pending list-panel and scroll callbacks before the binding goes away.
        listPanelHandler.removeCallbacksAndMessages(null)
        scrollHandler.removeCallbacksAndMessages(null)
        standardSideSheetBehavior?.removeCallback(sideSheetCallback)
        backClickHandler.remove()
        binging?.textRecycler?.adapter = null
        binging?.episodesRecycler?.adapter = null
        adapter = null
        episodesAdapter = null
        // Logged before the binding and adapters are gone. A missing current chapter is reported
        // as episode 0.
        analytics.log {
            val meta = bookMeta(bookId)
            val currentChapterNumber = viewModel.currentChapter.value ?: 0
            AnalyticsEvent.ReaderCloseClicked(
                meta = meta,
                episodeIndex = currentChapterNumber
            )
        }
        nativeAdManager?.destroy()
        nativeAdManager = null
        nativeAdsActive = false
        viewModel.updateBuyBookForRemoveBanner(false)
        // The binding is cleared only after super.onDestroyView returns.
        super.onDestroyView()
        binging = null
    }

    override fun buyClick(episodeId: EpisodeId) {
        unlockChapter(episodeId)
    }

    override fun goToPrev() {
        val currentEpisodeNumber = viewModel.currentChapter.value ?: 0
        val firstEpisodeIndex =
            viewModel.chapters.value?.firstOrNull()?.id?.episodeIndex ?: 0
        // Example: if chapters start at index 1 and the reader is on 1, nothing happens.
        if (currentEpisodeNumber > firstEpisodeIndex) {
            val targetEpisodeIndex = currentEpisodeNumber - 1
            val requestedEpisodeDownloaded =
                viewModel.checkEpisodeDownloaded(targetEpisodeIndex)
            // A null connection state counts as online. Only an explicit false counts as offline.
            val networkIsOffline =
                viewModel.networkConnected.value == false
            val userCanPlayPremiumContent =
                viewModel.canPlayPremiumBooks.value == true
            val isCurrentBookOwned =
                (viewModel.bookModel.value as? BookWithBookmark)?.isBought == true
            val isWholeBookDownloaded =
                viewModel.isAllBookDownloaded()
            val hasAnyDownloadedEpisode =
                viewModel.hasAnyOtherDownloadedChapters()
            // No reading time left on the balance
            val noTimeLeft = viewModel.timeBalance.toTime() <= 0L
            // Payment is required only when the time balance is used up, premium playback is not
            // allowed, and the book is not bought.
            val userNeedPayment =
                noTimeLeft &&
                        !userCanPlayPremiumContent &&
                        !isCurrentBookOwned
            // If there is no no-internet view, the bottom navigation is used as the anchor.
            val noInternetView =
                activity?.findViewById<TextView>(R.id.no_internet_view)
                    ?: activity?.findViewById<View>(R.id.nav_view)

            if(userNeedPayment){
                openDialogBuyBook()
            }else {
                requireContext().handleBookPlayback(
                    binging?.root,
                    noInternetView,
                    isOnline = !networkIsOffline,
                    isWholeBookDownloaded = isWholeBookDownloaded,
                    isAnyBookDownloaded = hasAnyDownloadedEpisode,
                    isCurrentEpisodeDownloaded = requestedEpisodeDownloaded,
                    canPlayPremiumBooks = userCanPlayPremiumContent,
                    analytics = analytics,
                    proceedToBook = {
                        binging?.textRecycler?.scrollToPosition(0)

                        val timeSpentInstance = viewModel.timeSpent

                        if (timeSpentInstance > 1) {
                            // Time spent is logged only above 1, but it is reset on every move to
                            // the previous chapter.
                            analytics.log {
                                val meta = bookMeta(bookId)
                                AnalyticsEvent.ReaderTimeSpent(
                                    meta,
                                    timeSpentInstance,
                                    currentEpisodeNumber
                                )
                            }
                        }
                        viewModel.resetTimeSpent()
                        viewModel.goToPrevChapter(requireContext())
                    }
                )
            }
            // The tag update and the events below run on every press past the first chapter, on
            // both the payment-dialog path and the playback path.
            viewModel.updateOneSignalTags(EpisodeId(bookId, targetEpisodeIndex))
            analytics.log {
                val meta = bookMeta(bookId)
                val mlSource = mlRecommendationsAnalytics.onBookListenRead(bookId)
                val logicallyDownloaded =
                    viewModel.checkEpisodeDownloaded(currentEpisodeNumber - 1)
                AnalyticsEvent.ReaderEpisodeStarted(
                    meta = meta,
                    source = "reader",
                    episodeIndex = currentEpisodeNumber,
                    mlRecommendationSource = mlSource,
                    isDownloaded = logicallyDownloaded
                )
            }
            viewModel.onReadingStarted()
            analytics.logMany {
                val meta = bookMeta(bookId)
                listOf(
                    AnalyticsEvent.ReaderPreviousEpisodeClicked(meta, currentEpisodeNumber),
                    AnalyticsEvent.ReaderEpisodeViewed(
                        meta = meta,
                        episodeIndex = targetEpisodeIndex
                    )
                )
            }
        }
    }

}
