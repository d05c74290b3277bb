package com.valdarix.fling.feature.text_books

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.OnBackPressedCallback
import androidx.core.os.HandlerCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentResultListener
import com.valdarix.fling.MainActivity
import com.valdarix.fling.ads.nativead.ReaderNativeAdManager
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.databinding.FragmentTextBookBinding
import com.valdarix.fling.domain.data.BookWithBookmark
import com.valdarix.fling.domain.data.EpisodeId
import com.valdarix.fling.event.BookEpisodeEvent
import com.valdarix.fling.event.FragmentCommandEvent
import com.valdarix.fling.event.LeaveBookEvent
import com.valdarix.fling.feature.appreview.AppReviewDialog
import com.valdarix.fling.feature.gifts.ui.RewardsFragment
import com.valdarix.fling.feature.recommendations_after_book.RecommendationAfterBookDialog
import com.valdarix.fling.ui.book.helper.TextEpisodeListParent
import com.valdarix.fling.ui.review.ReviewDialog
import com.valdarix.fling.utils.showSingle
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import javax.inject.Inject

/**
 * Text reader screen. While resumed it runs a one-second tick that records reading time and
 * charges the time balance for unbought books. On leaving, it chains the review and recommendation
 * dialogs.
 */
@AndroidEntryPoint
class TextBookFragment : HomePlayerNavFragment(),
    OnSectionClickListener, OnBuyChapterClickListener, OnGoToChapterClickListener, OnImageClickListener,
    OnGoToBookClickListener, OnTextBookEpisodeClickListener, TextEpisodeListParent, OnGoToEndTimeClickListener {


    private var binging: FragmentTextBookBinding? = null
    private lateinit var scope: CoroutineScope
    private var timeChangeJob: Job? = null

    private var nativeAdManager: ReaderNativeAdManager? = null
    private var nativeAdsActive = false

    @Inject
    lateinit var analytics: SwissKnifeAnalytics

    private lateinit var listPanelHandler: Handler
    private lateinit var moveListPanelAction: Runnable

    private lateinit var backClickHandler: OnBackPressedCallback

    private lateinit var windowFocusListener: ViewTreeObserver.OnWindowFocusChangeListener

    private var adapter: TextSectionsAdapter? = null

    private fun createOnBackPressedDispatcher() {
        requireActivity().onBackPressedDispatcher.addCallback(requireActivity(), backClickHandler)
    }

    /**
     * Screenshots are blocked for the whole time the fragment is attached, only when the stored
     * setting asks for it. onDetach always lifts the block.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (appLocalStorage.screenCastDisabled) {
            (activity as? MainActivity)?.disableScreenShot(true)
        }
    }

    override fun onDetach() {
        super.onDetach()
        (activity as? MainActivity)?.disableScreenShot(false)
    }

    override fun onBarNavigationUp() {
        super.onBarNavigationUp()
        EventBus.getDefault().post(BookEpisodeEvent(bookId, 0))
        EventBus.getDefault().post(
            LeaveBookEvent(
                true,
                bookId,
                viewModel.currentChapter.value ?: 0,
                getProgress(binging?.textRecycler?.layoutManager),
                (viewModel.bookModel.value as? BookWithBookmark)?.isBought ?: false
            )
        )
        // Runs after the leave events are posted. Does nothing unless the book has ended.
        handleBookLeavePopups()
    }

    private fun handleBookLeavePopups() {
        if (viewModel.bookEnded.value == true) {
            // Read before posting because showReviewBook sets showReview to false. Reading it
            // inside the command could see the cleared value.
            val shouldLeaveBookForReview = viewModel.showReview.value == true
            EventBus.getDefault().post(FragmentCommandEvent { fragmentManager ->
                if (shouldLeaveBookForReview) {
                    showReviewBook(fragmentManager)
                } else {
                    showReviewApp(fragmentManager)
                }
            })
        }
    }

    /**
     * The timer is restarted on every resume and cancelled in onPause, so at most one tick loop
     * runs.
     */
    override fun onResume() {
        super.onResume()

        adLoadMonitor.startMonitor("reader")
        changeProgress(binging?.textRecycler?.layoutManager)
        view?.viewTreeObserver?.addOnWindowFocusChangeListener(windowFocusListener)
        if (view?.hasFocus() == true) {
            viewModel.onReadingStarted()
        }

        // Cancels any earlier loop so two loops never tick at once.
        timeChangeJob?.cancel()
        timeChangeJob = scope.launch {
            delay(1000)
            while (true) {
                // No time is counted or charged while a RewardsFragment child is shown.
                val hasRewards = childFragmentManager.fragments.filterIsInstance<RewardsFragment>().isNotEmpty()
                if (!hasRewards) {
                    val hasMore = timeBalanceManager.checkIfHasMore()
                    viewModel.addTimeWithoutScroll()
                    // Time is charged only while the timer runs, premium playback is off and the
                    // book is known to be unbought. If bookModel is not a BookWithBookmark,
                    // nothing is charged.
                    if (hasMore &&
                        viewModel.isTimerRunning.value == true &&
                        viewModel.canPlayPremiumBooks.value != true &&
                        (viewModel.bookModel.value as? BookWithBookmark)?.isBought == false
                    ) {
                        giftManager.increaseListenedSeconds(viewModel.canPlayPremiumBooks.value == true)
                        if (!viewModel.checkEpisodeDownloaded(viewModel.currentChapter.value ?: 0) ||
                            viewModel.canPlayPremiumBooks.value != true
                        ) {
                            // Takes one second per tick, matching the one-second delay.
                            timeBalanceManager.takeTimeIfAnyCheckHasMore(1)
                        }
                    }
                    viewModel.addTimeSpent()
                }
                // Ticks are about one second apart plus the work in the loop, so counts may drift
                // slightly under real time.
                delay(1000)
            }
        }
    }

    private fun isVisibleToUser(): Boolean {
        return isResumed && userVisibleHint && this.view?.windowToken != null
    }

    override fun onPause() {
        // Ad views from this session are added to the stored totals and then cleared, so a later
        // pause does not count them again.
        nativeAdManager?.let { manager ->
            val adsViewed = manager.getAdsViewedInSession()
            Log.d("MarketingActivationAnalytics", "onPause adsViewed: $adsViewed")
            if (adsViewed > 0) {
                appLocalStorage.adsShownBySessionData =
                    appLocalStorage.adsShownBySessionData.copyAndIncrementCount(adsViewed = adsViewed)
                manager.clearAdsViewedInSession()
            }
        }
        viewModel.checkProgressAndSaveBookmark()
        viewModel.onReadingPaused()
        view?.viewTreeObserver?.removeOnWindowFocusChangeListener(windowFocusListener)
        binging?.hideClaimGiftSnackbar()
        val timeSpent = viewModel.timeSpent
        // A pause after a single second or less logs no time-spent event.
        if (timeSpent > 1) {
            analytics.log { swissKnife ->
                AnalyticsEvent.ReaderEpisodeTimeSpent(
                    book = swissKnife.bookMeta(bookId),
                    secondsSpent = timeSpent,
                    episodeIndex = viewModel.currentChapter.value ?: 0,
                    fontId = appLocalStorage.savedFontReader.id,
                    fontSizeSp = currentFontSize,
                )
            }
        }
        // Reset after logging so the next resume counts from zero.
        viewModel.resetTimeSpent()
        timeChangeJob?.cancel()
        super.onPause()
    }

    /**
     * Dialog commits after state is saved would throw, so each step of the chain checks this
     * first.
     */
    private fun canShowDialog(): Boolean {
        return !isStateSaved
    }

    private fun showReviewBook(fragmentManager: FragmentManager) {
        // Cleared before showing so the review is offered once per flag set.
        viewModel.changeShowReview(false)
        ReviewDialog.newInstance(bookId)
            .apply {
                // Dismissing the book review continues to the app review, then to recommendations.
                setOnDismissListener {
                    if (canShowDialog()) {
                        showReviewApp(fragmentManager)
                    }
                }
            }
            .showSingle(fragmentManager, "Review")
    }

    private fun showReviewApp(fragmentManager: FragmentManager) {
        if (!canShowDialog()) return
        // A null params skips the app review and goes straight to recommendations.
        val params = appReviewManager.onTextPlayerLeaving(viewModel.bookEnded.value == true)
        if (params != null) {
            AppReviewDialog.newInstance(
                params = params,
                bookId = bookId,
                episodeIndex = viewModel.currentChapter.value ?: 0
            ).apply {
                setOnDismissListener {
                    if (canShowDialog()) showRecommendations(fragmentManager)
                }
            }.showSingle(fragmentManager, "App Review")
            return
        }
        showRecommendations(fragmentManager)
    }

    private fun showRecommendations(fragmentManager: FragmentManager) {
        if (!canShowDialog()) return
        val book = (viewModel.bookModel.value as? BookWithBookmark) ?: return
        RecommendationAfterBookDialog
            .newInstance(book.id, true)
            .showSingle(fragmentManager, "RecommendationsAfterBook")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpText()
        setUpTabbar()
        setUpSeekbar()
        setUpNativeAds()

        // Avoids a second pending move when the view is recreated while the earlier post has not
        // run yet.
        if (!HandlerCompat.hasCallbacks(listPanelHandler, moveListPanelAction)) {
            listPanelHandler.postDelayed(moveListPanelAction, 200)
        }

        // Tied to the view lifecycle so the listener is removed with the view.
        childFragmentManager.setFragmentResultListener(
            "ConfirmRemoveRequestKey",
            viewLifecycleOwner,
            FragmentResultListener { _, bundle ->
                when {
                    bundle.getBoolean("RemoveTypeALlBookKey", false) -> {
                        viewModel.removeAllBook()
                    }

                    else -> {
                        val bookId: String = bundle.getString("RemoveBookIdKey", "")
                        // A missing index reads as 0.
                        val episodeIndex: Int = bundle.getInt("RemoveEpisodeIndexKey")
                        val episodeId = EpisodeId(bookId = bookId, episodeIndex = episodeIndex)
                        viewModel.removeEpisode(episodeId = episodeId)
                    }
                }
            }
        )
    }

    private fun setUpNativeAds() {
        val abEnabled = viewModel.isNativeAdsAbTestEnabled()
        val nativeAdUnitId = adsManager.getNativeAdUnitId()
        // Without the A/B flag or an ad unit id, native ads stay off and premium changes are not
        // observed.
        if (!abEnabled || nativeAdUnitId == null) return
        viewModel.canPlayPremiumBooks.observe(viewLifecycleOwner) { canPlayPremium ->
            if (canPlayPremium) {
                disableNativeAds()
            } else {
                enableNativeAds(nativeAdUnitId)
            }
        }
    }

    private fun enableNativeAds(adUnitId: String) {
        // Guarded because the observer can deliver the same value again. A second manager would
        // otherwise be created.
        if (nativeAdsActive) return
        nativeAdsActive = true
        val manager: ReaderNativeAdManager = ReaderNativeAdManager(requireContext(), adUnitId, analytics = analytics.analytics)
        manager.preload()
        nativeAdManager = manager
        viewModel.setNativeAdsEnabled(true)
        adapter?.setNativeAdManager(manager)
        viewModel.updateNativeAdsEnabled(true)
    }

    private fun disableNativeAds() {
        if (!nativeAdsActive) return
        nativeAdsActive = false
        viewModel.setNativeAdsEnabled(false)
        adapter?.setNativeAdManager(null)
        // The adapter is detached from the manager before it is destroyed.
        nativeAdManager?.destroy()
        nativeAdManager = null
        viewModel.updateNativeAdsEnabled(false)
    }

}
