/*
 * Runs the text reader for one book, whose id and starting chapter come from the navigation
 * arguments. onCreate starts loading in the view model. subscribeUi binds its live data and flows
 * to the text list, the chapter list side sheet, the tab bar, the font picker and the gift
 * snackbar. Adapter and dialog callbacks come back through the listener interfaces the class
 * implements, and most of them end in view model calls plus analytics events. Between onResume and
 * onPause a once-a-second coroutine counts reading time and charges the balance, while scroll
 * events detect a chapter's end to save progress and mark episodes complete.
 */
package com.valdarix.fling.feature.text_books

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.graphics.Color
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.os.HandlerCompat
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentResultListener
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResultListener
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valdarix.fling.MainActivity
import com.valdarix.fling.R
import com.valdarix.fling.abtest.MlRecommendationsAnalytics
import com.valdarix.fling.abtest.ShortStoriesGroup
import com.valdarix.fling.ads.nativead.ReaderNativeAdManager
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.MarketingActivationAnalytics
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.databinding.FragmentTextBookBinding
import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.domain.data.EpisodeId
import com.valdarix.fling.domain.data.PlaySessionType
import com.valdarix.fling.domain.data.RewardType
import com.valdarix.fling.domain.data.toTime
import com.valdarix.fling.domain.manager.FlingPaywallAdsManager
import com.valdarix.fling.domain.manager.FlingRemoteConfig
import com.valdarix.fling.domain.manager.FlingTimeBalanceManager
import com.valdarix.fling.domain.manager.SimpleState
import com.valdarix.fling.domain.usecase.BookSeriesUi
import com.valdarix.fling.domain.usecase.CanClickAdsButtonUseCase
import com.valdarix.fling.event.BookEpisodeEvent
import com.valdarix.fling.event.FragmentCommandEvent
import com.valdarix.fling.event.LeaveBookEvent
import com.valdarix.fling.event.TextEpisodeFinishedEvent
import com.valdarix.fling.event.TextEpisodeForChatFinishedEvent
import com.valdarix.fling.feature.ads.watchAdForTime
import com.valdarix.fling.feature.ads_hypothesis.AdLoadMonitor
import com.valdarix.fling.feature.appreview.AppReviewDialog
import com.valdarix.fling.feature.appreview.AppReviewManager
import com.valdarix.fling.feature.blackfriday.ui.EventSplashDialog
import com.valdarix.fling.feature.blackfriday.ui.PurplePaywallDialog
import com.valdarix.fling.feature.buy_book.BuyBookBottomSheetDialog
import com.valdarix.fling.feature.buy_book.BuyBookPage
import com.valdarix.fling.feature.download.BookDownloadUiState
import com.valdarix.fling.feature.download.ChapterUiState
import com.valdarix.fling.feature.download.RemoveDownloadBottomDialog
import com.valdarix.fling.feature.gifts.GiftManager
import com.valdarix.fling.feature.gifts.GiftStatus
import com.valdarix.fling.feature.gifts.reportGiftsOpened
import com.valdarix.fling.feature.gifts.ui.RewardsFragment
import com.valdarix.fling.feature.recommendations_after_book.RecommendationAfterBookDialog
import com.valdarix.fling.feature.text_books.data.TextEpisodeUi
import com.valdarix.fling.feature.text_books.data.TextReaderFonts
import com.valdarix.fling.ui.FlingSnackbar
import com.valdarix.fling.ui.MainActivityViewModel
import com.valdarix.fling.ui.book.CrystalRewardDialog
import com.valdarix.fling.ui.book.FullScreenImageDialog
import com.valdarix.fling.ui.book.helper.FreeFmBookDownloadHelper
import com.valdarix.fling.ui.book.helper.TextEpisodeListParent
import com.valdarix.fling.ui.data.JourneyImageUi
import com.valdarix.fling.ui.free.FreeBalanceWithAdsForTextFragment
import com.valdarix.fling.ui.free.RemoveAdsBottomSheet
import com.valdarix.fling.ui.free.RemoveAdsFlowBottomSheet
import com.valdarix.fling.ui.review.ReviewDialog
import com.valdarix.fling.ui.rewards.RewardState
import com.valdarix.fling.utils.Clone
import com.valdarix.fling.utils.SafeRenderScriptBlur
import com.valdarix.fling.utils.getAttrColor
import com.valdarix.fling.utils.getAttrFont
import com.valdarix.fling.utils.getAttrFontTypeface
import com.valdarix.fling.utils.handleBookPlayback
import com.valdarix.fling.utils.loadImage
import com.valdarix.fling.utils.navigateSafe
import com.valdarix.fling.utils.onVisibilityChanged
import com.valdarix.fling.utils.showBuyMissingCrystals
import com.valdarix.fling.utils.showBuyMissingCrystalsWithoutPremium
import com.valdarix.fling.utils.showSingle
import com.valdarix.fling.widget.GradientTextView
import com.valdarix.fling.widget.PointerSnackbar
import com.valdarix.fling.widget.TitleWithIcon
import com.valdarix.fling.widget.dp
import com.valdarix.fling.widget.findSuitableParent
import com.google.android.material.button.MaterialButton
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.sidesheet.SideSheetCallback
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlin.math.abs
import org.greenrobot.eventbus.EventBus
import javax.inject.Inject

/**
 * Text reader screen. While resumed it runs a one-second tick that records reading time and
 * charges the time balance for unbought books. On leaving, it chains the review and recommendation
 * dialogs.
 *
 * It also handles chapter navigation, chapter purchase, the rewarded-ad and paywall entry points,
 * and the side sheet. Any state tied to the view is released in onDestroyView.
 */
@AndroidEntryPoint(BaseGestureDetectorFragment::class)
class TextBookFragment : Hilt_TextBookFragment<FragmentTextBookBinding>(),
    OnSectionClickListener,
    OnBuyChapterClickListener,
    OnGoToChapterClickListener,
    OnImageClickListener, OnGoToBookClickListener, OnTextBookEpisodeClickListener,
    TextEpisodeListParent, OnGoToEndTimeClickListener {

    /**
     * Scoped to this fragment, not to its view, so flags kept here such as wasChaptersCreated,
     * progressWasOpened and startedEventLogged persist when the view is destroyed and created
     * again.
     */
    private val viewModel: TextBookViewModel by viewModels()
    private val activityViewModel: MainActivityViewModel by activityViewModels()

    /**
     * Main-dispatcher scope that no lifecycle owns; only the reading-time ticker runs in it, so
     * that job is cancelled by hand in onPause and again before each relaunch in onResume.
     */
    private val scope = MainScope()
    /**
     * Text adapter for the current view only: setUpText creates it, onDestroyView sets it to null,
     * and every caller goes through the nullable reference.
     */
    private var adapter: TextSectionsAdapter? = null
    internal var episodesAdapter: TextEpisodesAdapter? = null
    private var standardSideSheetBehavior: SideSheetBehavior<FrameLayout>? = null
    /**
     * The no-argument Handler posts to the looper of the thread that constructs the fragment; only
     * moveListPanelAction is queued on it, and onDestroyView drops all of its messages.
     */
    private val listPanelHandler = Handler()
    /**
     * Handle to the reading-time loop launched in onResume; holding it lets a second onResume
     * cancel the old loop before starting another.
     */
    private var timeChangeJob: Job? = null
    private val scrollHandler = Handler()
    /**
     * Stays false until initScrollAction has moved the text to the saved position; while false,
     * every new item list scrolls again. goToChapter clears it for jumps that do not come from a
     * click.
     */
    private var scrolledToInitProgress = false
    /**
     * Assigned in onCreateView, so download clicks that arrive before the first view exists would
     * find it uninitialized.
     */
    private lateinit var freeFmDownloadHelper: FreeFmBookDownloadHelper

    /**
     * Attached in onCreateView after the sheet is set to hidden, and removed in onDestroyView
     * before the behavior reference is dropped.
     */
    val sideSheetCallback: SideSheetCallback = object : SideSheetCallback() {
        override fun onSlide(sideSheet: View, slideOffset: Float) {}
        override fun onStateChanged(sideSheet: View, newState: Int) {
            // The closing analytics event is sent only on reaching the hidden state and only once
            // a book model is loaded; the chapter falls back to 0.
            if (newState == SideSheetBehavior.STATE_HIDDEN) {
                viewModel.bookModel.value?.let { book ->
                    val chapter = viewModel.currentChapter.value ?: 0
                    analytics.log { chapterListClosed(book, chapter) }
                }
            }
            // Gifts are refreshed on every sheet state change, because updateGiftSnackbar hides
            // the snackbar whenever the sheet is not hidden and may show it again once the sheet
            // closes.
            binding?.let {
                updateGifts(it, giftManager.unreceivedBonus)
            }
        }
    }

    /**
     * Enabled from construction and removed in onDestroyView. An open chapter list side sheet takes
     * the back press first, then the tap instruction overlay; only when neither is showing does the
     * press leave the book.
     */
    private val backClickHandler = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // An open chapter list side sheet is hidden; the press is consumed and the reader stays open.
            val sideSheetState = standardSideSheetBehavior?.state
            if (sideSheetState != null && sideSheetState != SideSheetBehavior.STATE_HIDDEN) {
                standardSideSheetBehavior?.hide()
                return
            }
            // The tap instruction overlay comes next: it is closed, the press is
            // consumed and the reader stays open.
            if (binding?.tapInstruction?.visibility == View.VISIBLE) {
                closeTapInstruction()
                return
            }
            // The leave event carries the current chapter, the progress read from the text list
            // and the bought flag. getProgress returns 0 when the list has no layout manager, and
            // a missing book model counts as not bought.
            findNavController().popBackStack()
            EventBus.getDefault().post(
                LeaveBookEvent(
                    true,
                    bookId,
                    viewModel.currentChapter.value ?: 0,
                    getProgress(binding?.textRecycler?.layoutManager),
                    viewModel.bookModel.value?.isBought ?: false
                )
            )
            // Queues the end-of-book dialog chain; it does nothing unless the view model reports
            // the book as ended.
            handleBookLeavePopups()
        }
    }

    /**
     * Registered in onResume and removed in onPause. Reading time runs while the window has focus
     * and the fragment counts as visible, and any other focus change pauses it. runCatching drops
     * any exception from the visibility check or from the view model calls.
     */
    private val windowFocusListener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
        runCatching {
            if (hasFocus && isVisibleToUser()) {
                viewModel.onReadingStarted()
            } else {
                viewModel.onReadingPaused()
            }
        }
    }

    /**
     * Posted 200 ms after the view is created so that the chapter list sheet ends up hidden even
     * if something opened it meanwhile.
     */
    private val moveListPanelAction = Runnable {
        standardSideSheetBehavior?.state = SideSheetBehavior.STATE_HIDDEN
    }

    // Scrolls the text to the block nearest to the saved starting progress
    private val initScrollAction = Runnable {
        // Needs both the starting progress pair and the loaded items. If either is missing, the
        // flag stays false and the next list update tries again. The second element of the pair is
        // the in-chapter fraction that findNearestBlock maps to an item index.
        viewModel.startingProgress.value?.let { progress ->
            viewModel.resultItemsList.value?.let { items ->
                binding?.textRecycler?.scrollToPosition(
                    viewModel.findNearestBlock(items.size, progress.second)
                )
                scrolledToInitProgress = true
            }
        }
    }

    /**
     * Navigation arguments for this destination; the getters below read them on every access
     * instead of copying them.
     */
    private val args: TextBookFragmentArgs by navArgs()

    @Inject
    lateinit var analytics: SwissKnifeAnalytics

    @Inject
    lateinit var marketingActivationAnalytics: MarketingActivationAnalytics

    @Inject
    lateinit var adsManager: FlingPaywallAdsManager

    @Inject
    lateinit var appReviewManager: AppReviewManager

    @Inject
    lateinit var giftManager: GiftManager

    @Inject
    lateinit var appLocalStorage: AppLocalStorage

    @Inject
    lateinit var timeBalanceManager: FlingTimeBalanceManager

    @Inject
    lateinit var adLoadMonitor: AdLoadMonitor

    @Inject
    lateinit var remoteConfig: FlingRemoteConfig

    @Inject
    lateinit var canClickAdsButtonUseCase: CanClickAdsButtonUseCase

    @Inject
    lateinit var mlRecommendationsAnalytics: MlRecommendationsAnalytics

    /**
     * Binding of the current view: set in onCreateView and cleared only after super.onDestroyView,
     * so code that can run once the view is gone reads it through null checks.
     */
    private var binding: FragmentTextBookBinding? = null

    /**
     * Created only while native ads are enabled and premium playback is off, and destroyed by
     * disableNativeAds or onDestroyView.
     */
    private var nativeAdManager: ReaderNativeAdManager? = null
    /**
     * Guards enableNativeAds and disableNativeAds, so repeated premium-state emissions neither
     * build a second manager nor destroy one twice; onDestroyView resets it for the next view.
     */
    private var nativeAdsActive = false

    /**
     * The starting chapter, download flag, progress and from-start flag are only passed to
     * loadBook in onCreate.
     */
    private val initialEpisodeNumber get() = args.numberChapter

    private val chapterIsDownloaded get() = args.chapterDownloaded

    private val chapterProgress get() = args.progress

    private val initialFromStart get() = args.fromStart

    /**
     * Used by nearly every analytics event and dialog below; several methods and lambdas declare
     * their own parameter named bookId, which hides this one inside them.
     */
    private val bookId: String get() = args.bookId

    override fun getToolbar(): Toolbar? = binding?.toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        // Loading starts here rather than in onCreateView, so it runs once per fragment instance;
        // when the view is recreated, it reuses the data the view model already holds.
        super.onCreate(savedInstanceState)

        viewModel.loadImages(bookId)
        viewModel.loadBook(
            bookId, initialEpisodeNumber,
            requireContext(), initialFromStart, chapterIsDownloaded, chapterProgress
        )
        viewModel.loadReviews(bookId)

        // Runs right after the loads in the same onCreate pass.
        viewModel.checkTimeIsUp(bookId)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {

        val b = FragmentTextBookBinding.inflate(inflater, container, false)
        binding = b
        // Added on every view creation and removed in onDestroyView, so only one registration of
        // the same callback is active at a time.
        registerBackPressedCallback()

        // The behavior belongs to the new view's sheet; the reference is cleared in onDestroyView.
        standardSideSheetBehavior = SideSheetBehavior.from(b.standardSideSheet)

        // The hidden state is set before the callback is added, so this starting state logs no
        // chapter-list-closed event.
        standardSideSheetBehavior?.state = SideSheetBehavior.STATE_HIDDEN
        standardSideSheetBehavior?.addCallback(sideSheetCallback)

        // Rebuilt for each view. Single-episode downloads reach the view model through
        // onDownloadEpisode, and the trailing lambda starts a whole-book download.
        freeFmDownloadHelper =
            FreeFmBookDownloadHelper(
                this, adsManager, appLocalStorage,
                analytics = analytics,
                remoteConfig = remoteConfig,
                onDownloadEpisode = { viewModel.downloadEpisode(it) }
            ) { viewModel.downloadAllBook() }

        // A result posted under this key makes the content unlocker repeat its last unlock request
        // through repeatLastUnlockSilent.
        setFragmentResultListener("unlockResultKey") { _, _ ->
            viewModel.contentUnlocker.repeatLastUnlockSilent()
        }

        // The listener has an empty body, so a result under this key is consumed with no effect.
        setFragmentResultListener("DestroyGiftsDialogKey") { _, _ -> }

        // Both the overlay and its close button go through closeTapInstruction, which also saves
        // the closed flag so the overlay stays hidden on later emissions.
        b.tapInstruction.setOnClickListener { closeTapInstruction() }
        b.instrCloseButton.setOnClickListener { closeTapInstruction() }

        val radius = 12f

        // The blur view samples rootLayout and blurs it with a radius of 12.
        b.blurView.setupWith(b.rootLayout, SafeRenderScriptBlur(requireContext()))
            .setBlurRadius(radius)

        // Stays hidden until crystalCounter first emits; the observer in subscribeUi sets the
        // count and makes it visible.
        b.bookCrystalCounter.root.visibility = View.GONE
        b.bookCrystalCounter.root.setOnClickListener {
            val chapter = viewModel.currentChapter.value ?: 0
            analytics.logMany { crystalCounterClicked(bookId, chapter) }
            // Opens the gifts destination and passes 1 as its page argument.
            findNavController().navigate(R.id.nav_gifts, bundleOf("page" to 1))
        }

        b.bookHeader.setOnClickListener {
            // openBook also resets the chapter list flag, so the list is filled again when the
            // reader is opened anew.
            openBook(bookId)
        }

        // The observers use viewLifecycleOwner, and LiveData delivers values only once that
        // lifecycle has started, which is after onViewCreated has created the adapters in
        // setUpText.
        subscribeUi(b)
        return b.root
    }

    private fun registerBackPressedCallback() {
        // The activity is passed as lifecycle owner, so the callback outlives this view;
        // onDestroyView removes it explicitly.
        requireActivity().onBackPressedDispatcher.addCallback(requireActivity(), backClickHandler)
    }

    override fun onAttach(context: Context) {
        // appLocalStorage is read only after super.onAttach, because Hilt fragments inject their
        // fields there.
        super.onAttach(context)
        if (appLocalStorage.screenCastDisabled) {
            (activity as? MainActivity)?.disableScreenShot(true)
        }
    }

    override fun onDetach() {
        // Screenshots are re-enabled on every detach, whatever the stored setting was.
        super.onDetach()
        (activity as? MainActivity)?.disableScreenShot(false)
    }

    /**
     * Besides the leave event, this path first posts BookEpisodeEvent with episode 0; this method
     * does not pop the back stack itself.
     */
    override fun onBarNavigationUp() {
        super.onBarNavigationUp()
        EventBus.getDefault().post(BookEpisodeEvent(bookId, 0))
        EventBus.getDefault().post(
            LeaveBookEvent(
                true,
                bookId,
                viewModel.currentChapter.value ?: 0,
                getProgress(binding?.textRecycler?.layoutManager),
                viewModel.bookModel.value?.isBought ?: false
            )
        )
        handleBookLeavePopups()
    }

    /**
     * Acts only when the book has ended. The chain is: book review if one is pending, then app
     * review if the manager returns parameters, then recommendations; each dialog opens the next
     * one when it is dismissed.
     */
    private fun handleBookLeavePopups() {
        if (viewModel.bookEnded.value == true) {
            // Read before posting, so the choice reflects the state at the moment of leaving
            // rather than when the command runs.
            val shouldLeaveBookForReview = viewModel.showReview.value == true
            // The command carries a lambda: whoever handles the event supplies the
            // FragmentManager, and every dialog in the chain is shown on that manager, not on this
            // fragment's own.
            EventBus.getDefault().post(FragmentCommandEvent { fragmentManager ->
                if (shouldLeaveBookForReview) {
                    showReviewBook(fragmentManager)
                } else {
                    showReviewApp(fragmentManager)
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()

        adLoadMonitor.startMonitor("reader")
        // Recomputes progress for the restored scroll position before timing starts.
        changeProgress(binding?.textRecycler?.layoutManager)
        view?.viewTreeObserver?.addOnWindowFocusChangeListener(windowFocusListener)
        // The focus listener reacts only to changes, so a window that already has focus starts
        // reading time here.
        if (view?.hasWindowFocus() == true) {
            viewModel.onReadingStarted()
        }

        // Cancelling first keeps a single loop alive when onResume runs without a matching onPause
        // in between.
        timeChangeJob?.cancel()
        // Each pass sleeps one second, and the initial delay puts the first tick one second after
        // resume. A pass does nothing while a RewardsFragment is among the child fragments, so
        // neither the counters nor the balance move.
        timeChangeJob = scope.launch {
            delay(1000)
            while (true) {
                val hasRewards = childFragmentManager.fragments.filterIsInstance<RewardsFragment>().isNotEmpty()
                if (!hasRewards) {
                    // The balance check comes first; the idle counter then grows on every
                    // unskipped tick, whether or not time is charged.
                    val hasMore = timeBalanceManager.checkIfHasMore()
                    viewModel.addTimeWithoutScroll()
                    // Time is charged only while the timer runs, premium playback is off and the
                    // book is known to be unbought. Without a loaded book nothing is charged.
                    if (hasMore &&
                        viewModel.isTimerRunning.value == true &&
                        viewModel.canPlayPremiumBooks.value != true &&
                        viewModel.bookModel.value?.isBought == false
                    ) {
                        // Inside this branch premium playback is off, so this call always receives
                        // false.
                        giftManager.increaseListenedSeconds(viewModel.canPlayPremiumBooks.value == true)
                        // Premium is already off within the outer branch, so the second operand
                        // holds and one unit is taken on every charged tick, whether or not the
                        // chapter is downloaded.
                        if (!viewModel.checkEpisodeDownloaded(viewModel.currentChapter.value ?: 0) ||
                            viewModel.canPlayPremiumBooks.value != true
                        ) {
                            timeBalanceManager.takeTimeIfAnyCheckHasMore(1)
                        }
                    }
                    // Counts every unskipped tick; onPause, goToChapter, goToPrev, goToNext and
                    // goToNextBook report this value when it is above 1 and then reset it.
                    viewModel.addTimeSpent()
                }
                delay(1000)
            }
        }
    }

    private fun isVisibleToUser(): Boolean {
        // True only when the fragment is resumed, its visibility hint is set and its view is
        // attached to a window.
        return isResumed && userVisibleHint && this.view?.windowToken != null
    }

    override fun onPause() {
        // Native ad views from this session are added to the stored per-session count and then
        // cleared from the manager, so the next pause does not count them again.
        nativeAdManager?.let { manager ->
            val adsViewed = manager.getAdsViewedInSession()
            Log.d("MarketingActivationAnalytics", "onPause adsViewed: $adsViewed")
            if (adsViewed > 0) {
                appLocalStorage.adsShownBySessionData =
                    appLocalStorage.adsShownBySessionData.copyAndIncrementCount(adsViewed = adsViewed)
                manager.clearAdsViewedInSession()
            }
        }
        // Saves the bookmark and pauses reading before the focus listener is removed, reversing
        // what onResume set up.
        viewModel.checkProgressAndSaveBookmark()
        viewModel.onReadingPaused()
        view?.viewTreeObserver?.removeOnWindowFocusChangeListener(windowFocusListener)
        binding?.let { hideClaimGiftSnackbar(it) }
        // Sessions of one second or less are not reported; the counter is reset in both cases.
        val timeSpent = viewModel.timeSpent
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
        viewModel.resetTimeSpent()
        // The ticker stops here, so no reading time is charged between pause and the next resume.
        timeChangeJob?.cancel()
        super.onPause()
    }

    private fun canShowDialog(): Boolean {
        // Dialog transactions committed after this fragment's state is saved would throw, so every
        // step of the leave chain checks this first.
        return !isStateSaved
    }

    private fun showReviewBook(fragmentManager: FragmentManager) {
        // The flag is cleared before showing, so the book review is offered only once; dismissing
        // it moves on to the app review.
        viewModel.changeShowReview(false)
        ReviewDialog.newInstance(bookId)
            .apply {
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
        // The manager decides from the ended flag whether to return dialog parameters; null skips
        // straight to the recommendations.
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
        // Without a loaded book model the chain ends here and no recommendations appear.
        val book = viewModel.bookModel.value ?: return
        RecommendationAfterBookDialog
            .newInstance(book.id, true, isLastRead = true)
            .showSingle(fragmentManager, "RecommendationsAfterBook")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setUpText creates the adapters that the later setup steps and the observers rely on.
        setUpText()
        setUpTabbar()
        setUpSeekbar()
        setUpNativeAds()

        // The check keeps a second copy of the hide action from being queued.
        if (!HandlerCompat.hasCallbacks(listPanelHandler, moveListPanelAction)) {
            listPanelHandler.postDelayed(moveListPanelAction, 200)
        }

        // Confirmation comes back on the child fragment manager, where removeEpisode and
        // removeAllBook show the remove dialog, and it is tied to the view lifecycle.
        childFragmentManager.setFragmentResultListener(
            "ConfirmRemoveRequestKey",
            viewLifecycleOwner,
            FragmentResultListener { _, bundle ->
                when {
                    bundle.getBoolean("RemoveTypeALlBookKey", false) -> {
                        viewModel.removeAllBook()
                    }

                    else -> {
                        // Missing keys fall back to an empty book id and episode index 0, and
                        // removal is still requested with those values.
                        val bookId: String = bundle.getString("RemoveBookIdKey", "")
                        val episodeIndex: Int = bundle.getInt("RemoveEpisodeIndexKey")
                        val episodeId = EpisodeId(bookId = bookId, episodeIndex = episodeIndex)
                        viewModel.removeEpisode(episodeId = episodeId)
                    }
                }
            }
        )
    }

    private fun setUpNativeAds() {
        // Native ads are set up only when the A/B flag is on and the ads manager returns a unit
        // id; otherwise no observer is registered.
        val abEnabled = viewModel.isNativeAdsAbTestEnabled()
        val nativeAdUnitId = adsManager.getNativeAdUnitId()
        if (!abEnabled || nativeAdUnitId == null) return
        // Each premium-state emission switches ads off for premium users and on for everyone else;
        // the nativeAdsActive guard makes repeats harmless.
        viewModel.canPlayPremiumBooks.observe(viewLifecycleOwner) { canPlayPremium ->
            if (canPlayPremium) {
                disableNativeAds()
            } else {
                enableNativeAds(nativeAdUnitId)
            }
        }
    }

    private fun enableNativeAds(adUnitId: String) {
        if (nativeAdsActive) return
        nativeAdsActive = true
        // The manager preloads before it is handed to the adapter, and both view model methods are
        // told that ads are enabled.
        val manager: ReaderNativeAdManager = ReaderNativeAdManager(requireContext(), adUnitId, analytics = analytics.analytics)
        manager.preload()
        nativeAdManager = manager
        viewModel.setNativeAdsEnabled(true)
        adapter?.setNativeAdManager(manager)
        viewModel.updateNativeAdsEnabled(true)
    }

    /**
     * The adapter drops its reference before the manager is destroyed, then the view model is told
     * in the same order as on enable.
     */
    private fun disableNativeAds() {
        if (!nativeAdsActive) return
        nativeAdsActive = false
        viewModel.setNativeAdsEnabled(false)
        adapter?.setNativeAdManager(null)
        nativeAdManager?.destroy()
        nativeAdManager = null
        viewModel.updateNativeAdsEnabled(false)
    }

    /**
     * Binds the view model's live data and flows to the screen.
     */
    private fun subscribeUi(b: FragmentTextBookBinding) {

        // Null demand does nothing. With suggestPremium the premium variant opens with source
        // "reader"; otherwise the plain crystal purchase opens, both on the parent fragment
        // manager.
        viewModel.contentUnlocker.crystalDemandData.observe(viewLifecycleOwner) {
            when {
                it != null && it.suggestPremium -> showBuyMissingCrystals(
                    it,
                    "reader",
                    parentFragmentManager
                )

                it != null -> showBuyMissingCrystalsWithoutPremium(it, parentFragmentManager)
            }
        }

        viewModel.crystalCounter.observe(viewLifecycleOwner) {
            b.bookCrystalCounter.root.setCount(it)
            b.bookCrystalCounter.root.visibility = View.VISIBLE
        }

        viewModel.chapters.observe(viewLifecycleOwner) {
            // Fills the chapter list only once per adapter, since later emissions would replace
            // its content; the flag is reset in onDestroyView and openBook.
            if (!viewModel.wasChaptersCreated) {
                val content = it.toMutableList()
                // Two placeholder entries with episode index -1 and empty strings come before the
                // real chapters, so the first real chapter sits at adapter position 2.
                content.add(0, TextEpisodeUi(EpisodeId("", -1), "", "", "", true, 0, false, false, 0L))
                content.add(1, TextEpisodeUi(EpisodeId("", -1), "", "", "", true, 0, false, false, 0L))
                episodesAdapter?.episodes = content
                viewModel.wasChaptersCreated = true
            }
        }

        viewModel.resultItemsList.observe(viewLifecycleOwner) {
            // The raw items go through getFormattedList before submission, the same path the
            // images observer uses.
            adapter?.submitList(viewModel.getFormattedList(it))
            viewModel.startingProgress.value?.let { startingProgress ->
                if (!viewModel.progressWasOpened) {
                    viewModel.progressWasOpened = true
                    goToChapter(startingProgress.first, startingProgress.second)
                }
                // Until the saved position is reached, each new list scrolls at once and also
                // queues initScrollAction 700 ms later, which scrolls again; only that delayed
                // pass sets scrolledToInitProgress.
                if (!scrolledToInitProgress) {
                    if (!HandlerCompat.hasCallbacks(scrollHandler, initScrollAction)) {
                        scrollHandler.postDelayed(initScrollAction, 700L)
                    }
                    binding
                        ?.textRecycler
                        ?.scrollToPosition(viewModel.findNearestBlock(it.size, startingProgress.second))
                }
            }
            // After every list: progress is recomputed, the font seekbar shows the saved size, the
            // color mode is reapplied and the loading indicator is cleared.
            changeProgress(b.textRecycler.layoutManager)
            // Setting progress from code reports fromUser as false, so the seekbar listener does
            // not rebuild the list here.
            binding?.fontSeekbar?.progress = viewModel.newFontSize
            changeColor(viewModel.readerInverted)
            viewModel.changeLoadingState(false)
        }

        viewModel.bookModel.observe(viewLifecycleOwner) { book ->
            b.title.text = book.title
            // The switch-to-audio tab appears only for books that have audio.
            b.textTabbar.tabSwitch?.visibility = if (book.hasAudio) View.VISIBLE else View.GONE
            b.bookHeaderName.setContent {
                TitleWithIcon(
                    title = book.title,
                    icon = R.drawable.arrow_25,
                    fontRes = requireContext().getAttrFont(com.valdarix.fling.core.ui.R.attr.font_700),
                    fontSize = 20.dp,
                    color = Color(requireContext().getAttrColor(R.attr.contentMainPrimary)),
                    maxLines = 2,
                    horizontalArrangement = Arrangement.Start
                )
            }
            b.bookHeaderImage.loadImage(book.imageRef)
            b.bookHeaderInfo.text = book.buildInfoStringSizeWithDuration(requireContext())
            episodesAdapter?.setBookDownloadedSize(book.bookDownloadSize)
            // A bought book hides the time balance and tells the view model to hide the remove
            // banner.
            updateUiBuyBook(b, book.isBought)
        }

        // Premium users get no time balance. This observer and updateUiBuyBook both set
        // balanceView, so whichever emission comes last decides its visibility.
        viewModel.canPlayPremiumBooks.observe(viewLifecycleOwner) { isRemoveBanner ->
            updateMarginsForRemoveBanner(
                b,
                isRemoveBanner,
                viewModel.networkConnected.value ?: true
            )
            changeVisibilityBalance(b, !isRemoveBanner)
            // While the instruction has not been closed, every emission shows it again and logs
            // another shown event.
            if (!viewModel.instructionClosed) {
                analytics.log { readerTapInstructionShown() }
                b.tapInstruction.visibility = View.VISIBLE
            } else
                b.tapInstruction.visibility = View.GONE
        }

        viewModel.visibleRewardsBalance.observe(viewLifecycleOwner) {
            b.menuTextRewards.visibility = if (it) View.VISIBLE else View.GONE
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Errors appear as toasts only while the view is at least started; messages emitted
            // while stopped wait for the collector.
            viewModel.errorMessage.flowWithLifecycle(viewLifecycleOwner.lifecycle, Lifecycle.State.STARTED).collect { message ->
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
            }
        }

        viewModel.pendingReward.observe(viewLifecycleOwner) { type ->
            if (type != RewardType.None) {
                CrystalRewardDialog.newInstance(type).showSingle(childFragmentManager, "Reward")
                viewModel.resetPendingReward()
            }
        }

        viewModel.currentChapter.observe(viewLifecycleOwner) {
            // A selected image belongs to one chapter, so the selection is cleared on every
            // chapter change.
            adapter?.setSelectedImage(null)
        }

        viewModel.images.observe(viewLifecycleOwner) {
            // New images trigger the same formatting pass on the current items, so the list is
            // rebuilt with them.
            viewModel.resultItemsList.value?.let { items -> adapter?.submitList(viewModel.getFormattedList(items)) }
        }

        viewModel.loadingContentState.observe(viewLifecycleOwner) {
            changeStateLoading(it)
        }

        viewModel.networkConnected.observe(viewLifecycleOwner) { isConnected ->
            episodesAdapter?.setNetworkConnected(isConnected)
        }

        viewModel.bookDownloadState.observe(viewLifecycleOwner) { episodesAdapter?.setBookDownloadState(it) }

        viewLifecycleOwner.lifecycleScope.launch {
            // Runs only while resumed. Each session tick updates the view model and the reading
            // session; episode progress is reported only for text sessions once a last item
            // position has been recorded.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                analytics.textPlaySessionTicker.ticker.collectLatest {
                    viewModel.updateCurrentSession(it)
                    viewModel.playingBookInBackground.value?.let { book ->
                        analytics.updateReadingSession(book, it)

                        if (viewModel.checkBookType() == PlaySessionType.Text) {
                            viewModel.lastItemPosition?.let { episode ->
                                viewModel.onProgressUpdate(
                                    book = book, episode = episode, sessionUpdate = it,
                                    percent = viewModel.playPercentLive.value ?: 0f
                                )
                            }
                        }
                    }
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // On pause or stop of playback, statistics are saved and the session is updated.
                // Text progress is skipped after a back press, and the last recorded session from
                // the view model is used.
                mediaPlaybackState.collectLatest {
                    val isPlaying = it.isPlayingOrBuffering
                    viewModel.changePlayPause(isPlaying)
                    if (!isPlaying)
                        viewModel.playingBookInBackground.value?.let { book ->
                            analytics.saveForStatistics()
                            analytics.updateReadingSession(book)

                            if (viewModel.checkBookType() == PlaySessionType.Text &&
                                !viewModel.wasBackPress
                            )
                                viewModel.apply {
                                    lastItemPosition?.let { episode ->
                                        onProgressUpdate(
                                            book,
                                            episode,
                                            currentSession,
                                            viewModel.playPercentLive.value ?: 0f
                                        )
                                    }
                                }
                        }
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Any event from the view model hides the loading state, whatever its content.
                viewModel.events.collectLatest {
                    changeStateLoading(false)
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.playInPauseFlow.collectLatest {
                    // Playing or buffering also closes the tap instruction for good; otherwise the
                    // media controller's own playing flag decides, and a missing controller counts
                    // as not playing.
                    val isPlaying = if (it.isPlayingOrBuffering) {
                        b.tapInstruction.visibility = View.GONE
                        viewModel.instructionClosed = true
                        true
                    } else {
                        mediaController?.isPlaying ?: false
                    }
                    viewModel.changePlayPause(isPlaying)
                }
            }
        }
    }

    /**
     * Premium with a connection removes the bottom gap; in every other case both the tab bar
     * margin and the text padding equal nav_view_margin_bottom. Each call also adds visibility
     * listeners and another gift refresher that repeats whenever the view is resumed.
     */
    private fun updateMarginsForRemoveBanner(
        b: FragmentTextBookBinding,
        isRemoveBanner: Boolean,
        isConnected: Boolean
    ) {
        Log.d("TextBookFragment", "updateMarginsForRemoveBanner $isRemoveBanner")
        val lpTabbar = b.textTabbar.layoutParams as ConstraintLayout.LayoutParams
        if (isRemoveBanner && isConnected) {
            lpTabbar.setMargins(0, 0, 0, 0)
        } else {
            lpTabbar.setMargins(
                0,
                0,
                0,
                resources.getDimensionPixelSize(R.dimen.nav_view_margin_bottom)
            )
        }
        b.textRecycler.setPadding(
            0,
            0,
            0,
            if (isRemoveBanner && isConnected) {
                0
            } else {
                resources.getDimensionPixelSize(R.dimen.nav_view_margin_bottom)
            }
        )
        b.toolbar.onVisibilityChanged { updateGifts(b, giftManager.unreceivedBonus) }
        b.menuTextRewards.onVisibilityChanged { updateGifts(b, giftManager.unreceivedBonus) }

        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // Refresh the gift state each time the screen is resumed
                updateGifts(b, giftManager.unreceivedBonus)
            }
        }
    }

    /**
     * Updates the rewards button first, then decides whether the claim snackbar is shown.
     */
    private fun updateGifts(
        binding: FragmentTextBookBinding,
        gift: GiftStatus
    ) {
        updateGiftsState(binding, gift)
        updateGiftSnackbar(binding, gift)
    }

    private fun updateGiftsState(
        binding: FragmentTextBookBinding,
        gift: GiftStatus
    ) {
        // Built from the gift progress, whether minutes can be claimed and the current reading
        // color mode.
        val state = RewardState(
            gift.progress,
            gift.rewardMinutes > 0,
            false,
            viewModel.readerInverted
        )
        binding.menuTextRewards.updateState(state)

        // Both listeners open the rewards dialog on the child manager; they differ only in the
        // flag logged with the click event.
        if (gift.rewardMinutes > 0) {
            binding.menuTextRewards.setOnClickListener {
                analytics.log(AnalyticsEvent.GiftsProgressBarClicked(true, "reader"))
                analytics.log(giftManager.reportGiftsOpened("reader"))
                RewardsFragment.newInstance().showSingle(childFragmentManager, "Rewards")
            }
        } else {
            binding.menuTextRewards.setOnClickListener {
                analytics.log(AnalyticsEvent.GiftsProgressBarClicked(false, "reader"))
                analytics.log(giftManager.reportGiftsOpened("reader"))
                RewardsFragment.newInstance().showSingle(childFragmentManager, "Rewards")
            }
        }
    }

    private fun updateGiftSnackbar(
        binding: FragmentTextBookBinding,
        gift: GiftStatus
    ) {
        // The snackbar is hidden when the toolbar or the rewards button is not visible, or when
        // the side sheet is in any state other than hidden.
        if (!binding.toolbar.isVisible || !binding.menuTextRewards.isVisible || standardSideSheetBehavior?.state != SideSheetBehavior.STATE_HIDDEN) {
            hideClaimGiftSnackbar(binding)
            return
        }

        val addedMinutes = gift.rewardMinutes
        // With no minutes to claim nothing is shown; an already visible snackbar is left as it is.
        if (addedMinutes == 0) {
            RewardState(
                isReadyToCollectAnything = false,
                isClaimedAllGiftsToday = true
            )
            return
        }

        // Empty lists fall back to -1. Example: ignored [1, 2] and unlocked [1, 2, 3] give 2 < 3,
        // so the snackbar is shown; both lists empty give -1 < -1, which is false, so it is
        // hidden.
        val lastIgnoredGift = gift.ignoredGifts.maxOrNull() ?: -1
        val lastUnlockedGift = gift.unlockedGifts.maxOrNull() ?: -1
        if (lastIgnoredGift < lastUnlockedGift) {
            showClaimGiftSnackbar(binding, addedMinutes)
        } else {
            hideClaimGiftSnackbar(binding)
        }

        RewardState(
            isReadyToCollectAnything = true,
            isClaimedAllGiftsToday = false
        )
    }

    private fun showClaimGiftSnackbar(
        binding: FragmentTextBookBinding,
        addedMinutes: Int
    ) {
        // Runs after the button's pending layout, and returns if the button has been hidden by
        // then.
        binding.menuTextRewards.post {
            if (!binding.menuTextRewards.isVisible) {
                return@post
            }

            // Called before the reuse check, so text updates of a snackbar that is already showing
            // also reach it.
            giftManager.reportSnackbarShownIfNecessary()

            // The snackbar is looked up by the tag "snackbar_" plus the button id, the same tag
            // hideClaimGiftSnackbar removes.
            val parent = binding.menuTextRewards.findSuitableParent()

            // Reuse the snackbar that is already shown, only updating its text
            parent?.findViewWithTag<View>("snackbar_${binding.menuTextRewards.id}")
                ?.let { view ->
                    view.findViewById<TextView>(R.id.message_text)?.let { messageTextView ->
                        messageTextView.text =
                            requireContext().getString(R.string.text_get_plus_minutes, addedMinutes)
                        return@post
                    }
                }

            // A new snackbar is made only when the button is attached to a window and a suitable
            // parent exists; it points up from the button with an offset of -18.
            if (binding.menuTextRewards.isAttachedToWindow) {
                parent?.let {
                    PointerSnackbar.make(
                        binding.menuTextRewards,
                        binding.menuTextRewards,
                        requireContext().getString(R.string.text_get_plus_minutes, addedMinutes),
                        PointerSnackbar.PointerDirection.UP,
                        -18
                    ).show()
                }
            }
        }
    }

    private fun hideClaimGiftSnackbar(binding: FragmentTextBookBinding) {
        // Removes the tagged snackbar view from its parent; nothing happens if none is present.
        val group = binding.menuTextRewards.findSuitableParent()
        group?.findViewWithTag<View>("snackbar_${binding.menuTextRewards.id}")?.let { view ->
            group.removeView(view)
        }
    }

    private fun setUpTabbar() {
        // Returns without wiring anything if the view is already gone.
        val binding = binding ?: return

        binding.freeBalanceFragmentContainerView.visibility = View.VISIBLE
        (binding.freeBalanceFragmentContainerView.getFragment<Fragment>() as? FreeBalanceWithAdsForTextFragment)?.setBookId(
            bookId
        )

        val textTabbar = binding.textTabbar

        // Empty listeners keep taps from passing through these panels
        binding.fontSizePicker.setOnClickListener { }
        binding.fontSeekbar.setOnClickListener { }

        // The episodes tab opens the sheet with the download-button flag set to false.
        textTabbar.tabEpisodes?.setOnClickListener { openEpisodes(false) }
        textTabbar.tabFont?.setOnClickListener {
            closeTapInstruction()

            viewModel.bookModel.value?.let { book ->
                val chapter = viewModel.currentChapter.value ?: 0
                analytics.log {
                    AnalyticsEvent.TextReaderFontClicked(book, chapter)
                }
            }

            // The font tab toggles the picker; closing it this way does not log a size change,
            // unlike hideFontSeekBar.
            binding.fontSizePicker.visibility =
                if (binding.fontSizePicker.isVisible) View.GONE else View.VISIBLE
        }

        textTabbar.tabMode?.setOnClickListener {
            closeTapInstruction()

            // isDarkMode is the inverted flag xor the clone flag. Example: a dark clone (true)
            // switched to inverted (true) gives false, a light page; a non-dark clone switched to
            // inverted gives true.
            val isDarkClone = Clone.appType.isDarkClone
            val newInvert = !viewModel.readerInverted
            val isDarkMode = newInvert xor isDarkClone
            viewModel.bookModel.value?.let { book ->
                val chapter = viewModel.currentChapter.value ?: 0
                analytics.log {
                    AnalyticsEvent.TextReaderModeClicked(book, chapter, isDarkMode)
                }
            }
            // Stored in the view model before the colors change, so later list rebuilds in the
            // resultItemsList observer use the new mode.
            viewModel.readerInverted = newInvert

            changeColor(newInvert)
            hideFontSeekBar()
        }

        textTabbar.tabSwitch?.setOnClickListener {
            closeTapInstruction()

            viewModel.bookModel.value?.let { book ->
                val chapter = viewModel.currentChapter.value ?: 0
                analytics.log {
                    AnalyticsEvent.TextReaderSwitchClicked(book, chapter)
                }
            }

            // A missing chapter becomes -1, which reportPlayClicked logs as a whole-book play
            // instead of an episode play.
            tryStartPlaying(viewModel.currentChapter.value ?: -1)
        }

        binding.btnFontClose.setOnClickListener { hideFontSeekBar() }

        setupChipGroup(binding)
    }

    private fun openAllEpisodes(isClickDownloadButton: Boolean) {
        // Opening the sheet also closes the tap instruction and logs whether the download button
        // triggered it.
        closeTapInstruction()

        viewModel.bookModel.value?.let { book ->
            val chapter = viewModel.currentChapter.value ?: 0
            analytics.logMany {
                listOf(
                    AnalyticsEvent.TextReaderEpisodesOpened(book, isClickDownloadButton, chapter)
                )
            }
        }

        standardSideSheetBehavior?.state = SideSheetBehavior.STATE_EXPANDED
    }

    private fun setupChipGroup(binding: FragmentTextBookBinding) {
        // Each chip previews its font by using the matching typeface attribute.
        binding.chipFontDefault.typeface =
            getAttrFontTypeface(requireContext(), com.valdarix.fling.core.ui.R.attr.font_400)
        binding.chipFontADHDSerif.typeface =
            getAttrFontTypeface(requireContext(), com.valdarix.fling.core.ui.R.attr.fast_serif)
        binding.chipFontADHDSans.typeface =
            getAttrFontTypeface(requireContext(), com.valdarix.fling.core.ui.R.attr.fast_sans)
        binding.chipFontClassic.typeface =
            getAttrFontTypeface(requireContext(), com.valdarix.fling.core.ui.R.attr.pt_serif)
        binding.chipFontModern.typeface =
            getAttrFontTypeface(requireContext(), com.valdarix.fling.core.ui.R.attr.noto_sans)

        binding.chipGroupFonts.setOnCheckedStateChangeListener { _, checkedIds ->
            when (checkedIds.firstOrNull()) {
                R.id.chipFontDefault -> changeFont(TextReaderFonts.DEFAULT)
                R.id.chipFontADHDSerif -> changeFont(TextReaderFonts.ADHD_SERIF)
                R.id.chipFontADHDSans -> changeFont(TextReaderFonts.ADHD_SANS)
                R.id.chipFontClassic -> changeFont(TextReaderFonts.CLASSIC)
                R.id.chipFontModern -> changeFont(TextReaderFonts.MODERN)
            }
        }
    }

    private fun changeFont(readerFont: TextReaderFonts) {
        // The choice is saved in the view model and applied to the adapter; rows already on screen
        // take it when they are rebound.
        viewModel.changeReaderFont(readerFont)
        adapter?.changeTypeface(readerFont)
    }

    private fun hideFontSeekBar() {
        // The size change is logged only when a visible picker is closed, using the seekbar's
        // final value.
        binding?.apply {
            if (fontSizePicker.isVisible) {
                viewModel.bookModel.value?.let { book ->
                    val episodeNumber = viewModel.currentChapter.value ?: 0
                    val fontSize = calculateFontSize(fontSeekbar.progress, 10f, 25f)
                    analytics.log {
                        fontSizeChanged(book, episodeNumber, fontSize)
                    }
                }
                fontSizePicker.isVisible = false
            }
        }
    }

    private fun setUpSeekbar() {
        binding?.apply {
            // Only user drags resize the text; progress set from code is ignored.
            fontSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    if (fromUser) {
                        changeFontProgress(progress)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        }
    }

    private fun changeFontProgress(progress: Int) {
        binding?.apply {
            // Example: progress 50 gives 50 × 15 / 100 + 10 = 17.5 sp for text, and 50 × 8 / 100 +
            // 2 = 6 sp for empty spacer rows.
            val textSize = calculateFontSize(progress, 10f, 25f)
            // The first visible position is captured before the list is rebuilt and restored at
            // offset 0, so that item ends up at the top edge.
            val firstVisiblePosition = (textRecycler.layoutManager as GridLayoutManager).findFirstVisibleItemPosition()

            adapter?.changeTextSize(textSize)
            viewModel.saveNewFontSize(progress)
            changeFontSize(textSize, calculateFontSize(progress, 2f, 10f))

            // Removing and reattaching the adapter together with a new single-span
            // GridLayoutManager discards recycled views, so every row is bound again at the new
            // size.
            textRecycler.adapter = null
            textRecycler.layoutManager = null
            textRecycler.adapter = adapter
            textRecycler.layoutManager = GridLayoutManager(requireContext(), 1)

            adapter?.notifyDataSetChanged()

            (textRecycler.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(firstVisiblePosition, 0)
        }
    }

    internal val currentFontSize: Float
        get() = appLocalStorage.getFontSize().let {
            var size = 17f
            if (it != 50) {
                size = calculateFontSize(it, 10f, 25f)
            }
            return@let size
        }

    private fun setUpText() {
        val textLayoutManager = GridLayoutManager(requireContext(), 1)
        val episodesLayoutManager = GridLayoutManager(requireContext(), 1)
        // The color mode and the font are read once here and passed to both adapters at
        // construction.
        val isDarkTheme = viewModel.readerInverted
        val savedFont = viewModel.savedFontFromLocalStorage
        episodesAdapter =
            TextEpisodesAdapter(this,isDarkTheme, null)
        // The fragment fills all six listener roles of the text adapter; the 17 sp starting size
        // is replaced right away by currentFontSize.
        adapter = TextSectionsAdapter(
            this,
            this,
            this,
            this,
            this,
            this,
            17f,
            savedFont,
            isDarkTheme
        )
        adapter?.changeTextSize(currentFontSize)

        binding?.apply {
            episodesRecycler.layoutManager = episodesLayoutManager
            episodesRecycler.adapter = episodesAdapter
            textRecycler.layoutManager = textLayoutManager
            textRecycler.adapter = adapter
            // Every scroll event updates bar visibility, the last visible item, end-of-chapter
            // handling and the saved progress, in that order.
            textRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    changeVisibilityToolbarTabBar(dy)
                    updateLastVisibleItem(textRecycler)

                    // When the chapter end is reached: the end is marked as seen, the finish is
                    // reported, and progress 1 is saved for the episode. The last episode also
                    // saves the book-ended bookmark and the ended flag, and reading pauses.
                    if (isScrolledToTheChapterEnd()) {
                        val bookId = viewModel.bookModel.value?.id
                        val currentEpisodeIndex = viewModel.currentChapter.value ?: 0
                        // The returned flag tells whether the current episode is the book's last
                        // one.
                        val isLastEpisode = viewModel.checkChangeBookEnded()
                        val hasMoreEpisodes = !isLastEpisode
                        // The chat event is posted only for episode index 5 and above.
                        val isChatEpisodeFinished = currentEpisodeIndex >= 5
                        val alreadyCompleted =
                            viewModel.checkCompletedEpisode(currentEpisodeIndex)
                        bookId?.let {
                            viewModel.updateVisibleEndChapter(currentEpisodeIndex, true)
                            reportEpisodeFinished(it, currentEpisodeIndex, hasMoreEpisodes)
                            marketingActivationAnalytics.onTextEpisodeFinished()
                            viewModel.checkProgressAndSaveBookmark(currentEpisodeIndex, 1f)
                            if (isLastEpisode) {
                                viewModel.saveBookEndedBookmark()
                                viewModel.changeBookEnded(true)
                                reportBookFinished(it)
                            }
                            // Completion steps run once per episode; later scrolls at the end of
                            // an already completed episode skip them.
                            if (!alreadyCompleted) {
                                viewModel.checkAndCompleteFirstEpisode()
                                viewModel.saveCompleteEpisode(EpisodeId(it, currentEpisodeIndex))
                                if (isChatEpisodeFinished) {
                                    EventBus.getDefault().post(
                                        TextEpisodeForChatFinishedEvent(
                                            it
                                        )
                                    )
                                }
                                // Only a loaded book that is not bought reports the finished episode
                                val isBought = viewModel.bookModel.value?.isBought != false
                                if (isBought.not()) {
                                    EventBus.getDefault()
                                        .post(TextEpisodeFinishedEvent(it))
                                }
                            }
                            viewModel.onReadingPaused()
                        }
                    }
                    // Progress is recomputed on every scroll step, even when the chapter end was
                    // not reached.
                    changeProgress(recyclerView.layoutManager)
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // A drag start counts as reading activity: the idle timer restarts, the font
                    // picker closes and the bars hide.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        changeVisibilityReaderScrolled()
                    }
                }
            })
        }
    }

    private fun updateLastVisibleItem(textRecycler: RecyclerView) {
        val layoutManager = textRecycler.layoutManager
        // Tracks the last visible item only when pausing the reader is enabled and the grid
        // manager is installed.
        if(viewModel.isEnablePauseReader && layoutManager is GridLayoutManager) {
            val index = getLastVisiblePosition(layoutManager)
            val view = layoutManager.findViewByPosition(index)
            viewModel.setLastVisibleItem(index, view)
        }
    }

    private fun getLastVisiblePosition(layoutManager: GridLayoutManager): Int {
        return layoutManager.findLastVisibleItemPosition()
    }

    private fun changeVisibilityToolbarTabBar(dy: Int) {
        // Scrolling toward later text (dy > 0) hides the bars, scrolling back shows them, and dy =
        // 0 leaves them unchanged.
        if (dy > 0) {
            visibilityToolbarAndTabBar(false)
        } else if (dy < 0) {
            visibilityToolbarAndTabBar(true)
        }
    }

    private fun changeVisibilityReaderScrolled() {
        viewModel.resetTimeWithoutScroll()
        viewModel.changeTimerRunning(true)
        hideFontSeekBar()
        visibilityToolbarAndTabBar(false)
    }

    private fun changeColor(isDarkTheme: Boolean) {
        binding?.apply {
            // The gift button is redrawn first, since its state includes the current reading color
            // mode.
            updateGiftsState(this, giftManager.unreceivedBonus)
            textTabbar.changeMode(isDarkTheme)
            adapter?.changeMode(isDarkTheme)
            val rootLayoutColor = requireContext().getAttrColor(
                if (isDarkTheme) R.attr.bgScreenReadingInverted else R.attr.bgScreenReading
            )
            // Dark clones flip the choice. Example: in a dark clone with isDarkTheme false the
            // flag is true, so the light-theme snowflakes are used.
            val isInvertedSnowflakesLayer = if (Clone.appType.isDarkClone) !isDarkTheme else isDarkTheme
            snowflakes.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(), if (isInvertedSnowflakesLayer) {
                        R.drawable.bg_snowflakes_light_theme
                    } else {
                        R.drawable.bg_snowflakes_dark_theme
                    }
                )
            )
            val mainTitleColor = requireContext().getAttrColor(
                if (isDarkTheme) R.attr.contentMainScreenReadingInverted else R.attr.contentMainScreenReading
            )
            val freeBalanceFragment = freeBalanceFragmentContainerView.getFragment<Fragment>()
            (freeBalanceFragment as? FreeBalanceWithAdsForTextFragment)?.changeColor(isDarkTheme)
            bookCrystalCounter.widgetCrystalCounterText.setTextColor(mainTitleColor)
            rootLayout.setBackgroundColor(rootLayoutColor)
            title.setTextColor(mainTitleColor)
            toolbar.setNavigationIconTint(mainTitleColor)
            toolbarBack.setBackgroundColor(rootLayoutColor)
            topBorder.setBackgroundColor(
                requireContext().getAttrColor(
                    if (isDarkTheme) R.attr.bordersMainSeparateReadingInverted else R.attr.bordersMainSeparateReading
                )
            )
            // Only attached children are recolored here; rows off screen take the new mode when
            // the adapter rebinds them after changeMode.
            for (view in textRecycler.children) {
                if (view is AppCompatTextView) {
                    val tag = view.tag
                    if (tag is TextSection) {
                        if (tag.isChapterString) {
                            changeColorOnTextView(view, isDarkTheme, isChapter = true)
                        } else {
                            changeColorOnTextView(view, isDarkTheme, false)
                        }
                    }
                }
                if (view is GradientTextView) {
                    changeColorOnTextView(view, isDarkTheme, false)
                }
                if (view is LinearLayout && view.tag is BookSeriesUi) {
                    changeColorOnBlockNextBookSeries(view, isDarkTheme)
                }
                if (view is ConstraintLayout && view.id == R.id.layout_no_mins_left) {
                    updateTextColorBlockEndTime(view, isDarkTheme)
                }
            }
            adapter?.notifyDataSetChanged()
        }
    }

    private fun updateTextColorBlockEndTime(
        view: ConstraintLayout,
        isDarkTheme: Boolean
    ) {
        // The page text and the primary button follow the mode, while the ad-free button keeps the
        // same colors in both modes.
        val textColorAttr =
            if (isDarkTheme) R.attr.contentMainScreenReadingInverted else R.attr.contentMainScreenReading
        val primaryButtonTextColorAttr =
            if (isDarkTheme) R.attr.contentButtonTagsReadingPrimaryButtonInverted else R.attr.contentButtonTagsReadingPrimaryButton
        val primaryButtonBackgroundColorAttr =
            if (isDarkTheme) R.attr.bgButtonTagReadingPrimaryButtonInverted else R.attr.bgButtonTagReadingPrimaryButton

        val textAdButtonBackgroundColor = requireContext().getAttrColor(R.attr.bgButtonTagAdButton)
        val textAdButtonTextColor = requireContext().getAttrColor(R.attr.contentButtonTagsAd)

        val textColor = requireContext().getAttrColor(textColorAttr)
        val primaryButtonBackgroundColor = requireContext().getAttrColor(primaryButtonBackgroundColorAttr)
        val primaryButtonTextColor = requireContext().getAttrColor(primaryButtonTextColorAttr)

        view.children.forEach {
            if (it is TextView) {
                it.setTextColor(textColor)
            }
            if (it.id == R.id.btn_get_more_mins) {
                (it as MaterialButton).setTextColor(primaryButtonTextColor)
                it.setBackgroundTintList(ColorStateList.valueOf(primaryButtonBackgroundColor))
            }
            if (it.id == R.id.btn_go_ad_free) {
                (it as MaterialButton).setTextColor(textAdButtonTextColor)
                it.setBackgroundTintList(ColorStateList.valueOf(textAdButtonBackgroundColor))
            }
        }
    }

    fun isScrolledToTheChapterEnd(): Boolean {
        val rv = binding?.textRecycler
        val layoutManager = (rv?.layoutManager as GridLayoutManager?)

        // Checked when the list cannot scroll further down, or when the current chapter's end has
        // not yet been seen; if the end was seen and more scrolling is possible, the answer is
        // false.
        return if (rv?.canScrollVertically(1) == false
            || !viewModel.checkEndCurrentChapterWasVisible()
        ) {
            val lastItem: Int = layoutManager?.findLastVisibleItemPosition() ?: -1
            // Index of the last item, for example 39 when itemCount is 40; -1 without a layout
            // manager.
            val totalCount: Int = layoutManager?.itemCount?.minus(1) ?: -1
            val lastVisibleView = layoutManager?.findViewByPosition(lastItem)
            if (layoutManager == null || lastVisibleView == null) {
                false
            } else {
                val itemViewType = layoutManager.getItemViewType(lastVisibleView)
                // End blocks always count; a plain text item only when it is the very last one
                when (itemViewType) {
                    4, 8, 9 -> {
                        true
                    }

                    else -> {
                        // Any other type counts only when it is type 0 and is the very last item.
                        lastItem == totalCount && itemViewType == 0
                    }
                }
            }
        } else {
            false
        }
    }

    private fun changeColorOnBlockNextBookSeries(
        view: LinearLayout,
        isDarkTheme: Boolean
    ) {
        // Only the book number and the book name children are recolored.
        for (child in view.children) {
            if (child is AppCompatTextView) {
                if (child.id == R.id.book_number) {
                    changeColorOnTextView(child, isDarkTheme, isChapter = true)
                }
                if (child.id == R.id.book_name) {
                    changeColorOnTextView(child, isDarkTheme, false)
                }
            }
        }

    }

    private fun changeColorOnTextView(
        view: AppCompatTextView,
        isDarkTheme: Boolean,
        isChapter: Boolean
    ) {
        // Chapter strings and body text get the same main color for the mode.
        val mainTitleColor = requireContext().getAttrColor(
            if (isDarkTheme) R.attr.contentMainScreenReadingInverted else R.attr.contentMainScreenReading
        )
        view.setTextColor(mainTitleColor)
    }

    /**
     * Example at 17.5 sp: chapter strings get 15.5 sp, titles 19.5 sp, body text and gradient text
     * 17.5 sp, and empty rows get the spacer size.
     */
    private fun changeFontSize(textSize: Float, emptyFontSize: Float) {
        binding?.apply {
            for (i in 0 until textRecycler.childCount) {
                val view = textRecycler.getChildAt(i)
                if (view is AppCompatTextView) {
                    if (view.text.isEmpty()) {
                        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, emptyFontSize)
                    } else {
                        if (view.tag is TextSection) {
                            if ((view.tag as TextSection).isChapterString) {
                                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize - 2f)
                            } else if ((view.tag as TextSection).isTitle) {
                                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize + 2f)
                            } else {
                                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
                            }
                        }
                    }
                }
                if (view is GradientTextView) {
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
                }
            }
        }
    }

    /**
     * Пересчитывает прогресс главы и книги, обновляет таббар, список эпизодов и сохраняет прогресс
     */
    fun changeProgress(manager: RecyclerView.LayoutManager?) {
        val currentChapter = viewModel.currentChapter.value ?: 0
        var chapterProgress = 0.0f
        if (manager != null) {
            val gridManager = manager as GridLayoutManager
            val firstVisiblePosition = gridManager.findFirstVisibleItemPosition()
            val lastViewEndTime = isLastViewEndTime(gridManager)
            if (firstVisiblePosition > -1) {
                val view = gridManager.findViewByPosition(firstVisiblePosition)
                if (view?.tag is TextSection) {
                    val section = view.tag as TextSection
                    // Example: the first visible section has id 30 and the chapter has 120
                    // sections, so progress is 0.25. A missing chapter entry divides by 1.
                    chapterProgress = section.id.toFloat() /
                        (viewModel.allChaptersWithText[currentChapter]?.size ?: 1)
                }
            }
            // Долистали до конца главы — глава считается прочитанной
            if (!lastViewEndTime && binding?.textRecycler?.canScrollVertically(1) != true) {
                // Progress becomes 1 only when the list cannot scroll further, the last view is
                // not the no-time block, and the list has children.
                if ((binding?.textRecycler?.layoutManager?.childCount ?: 0) > 0) {
                    chapterProgress = 1.0f
                }
            }
        }
        val chapterNumber = currentChapter + 1
        // Example: chapter index 2 of 10 gives 3 / 10 = 0.3, shown in the tab bar as chapter 3 of
        // 10 at 30.
        val bookProgress = chapterNumber.toFloat() / (viewModel.chapters.value?.size ?: 1)
        binding?.textTabbar?.changeProgress(
            chapterNumber,
            viewModel.chapters.value?.size ?: 0,
            (100 * bookProgress).toInt()
        )
        // The chapter list is updated only on a full read, a jump of more than 0.15 from the last
        // saved value, or a chapter change; for example 0.30 to 0.40 does not update it.
        if (chapterProgress == 1.0f || abs(chapterProgress - viewModel.lastSavedProgress) > 0.15f
            || viewModel.lastSavedChapter != currentChapter
        ) {
            episodesAdapter?.setPlayingInfo(
                SimpleState(viewModel.bookModel.value?.id ?: "", currentChapter, chapterProgress, true)
            )
        }
        // Saved only once chapter texts are loaded. The completion flag needs the last chapter
        // with at least 0.95 of it read.
        if (viewModel.allChaptersWithText.size > 0) {
            viewModel.saveProgress(
                currentChapter,
                chapterProgress,
                bookProgress == 1.0f && chapterProgress >= 0.95f
            )
        }
    }

    private fun isLastViewEndTime(manager: GridLayoutManager): Boolean {
        val view = manager.findViewByPosition(getLastVisiblePosition(manager))
        // True when the last visible row is the no-minutes-left block.
        return view is ConstraintLayout && view.id == R.id.layout_no_mins_left
    }

    /**
     * Same fraction as changeProgress, but without the no-time check: any list that cannot scroll
     * further and has children reports 1.
     */
    fun getProgress(manager: RecyclerView.LayoutManager?): Float {
        val currentChapter = viewModel.currentChapter.value ?: 0
        var chapterProgress = 0.0f
        if (manager != null) {
            val gridManager = manager as GridLayoutManager
            val firstVisiblePosition = gridManager.findFirstVisibleItemPosition()
            if (firstVisiblePosition > -1) {
                val view = gridManager.findViewByPosition(firstVisiblePosition)
                if (view?.tag is TextSection) {
                    val section = view.tag as TextSection
                    chapterProgress = section.id.toFloat() /
                        (viewModel.allChaptersWithText[currentChapter]?.size ?: 1)
                }
            }
            if (binding?.textRecycler?.canScrollVertically(1) == true) {
                return chapterProgress
            }
            if ((binding?.textRecycler?.layoutManager?.childCount ?: 0) > 0) {
                return 1.0f
            }
        }
        return chapterProgress
    }

    override fun textClick(y: Float) {
        // Taps do nothing while native ads for non-premium users are active.
        if (!viewModel.isNativeAdsNotPremiumActive) {
            clickToScreen(y)
        }
    }

    override fun openEpisodes(isClickDownloadButton: Boolean) {
        openAllEpisodes(isClickDownloadButton)
    }

    /**
     * Тап по центру показывает или скрывает панели, тапы сверху и снизу листают текст
     */
    private fun clickToScreen(yClick: Float) {
        // Every tap closes the font picker and restarts the idle timer, whichever region it falls
        // in.
        hideFontSeekBar()
        viewModel.resetTimeWithoutScroll()
        viewModel.changeTimerRunning(true)
        val binding = this.binding
        if (binding != null) {
            val topRect = Rect()
            val bottomRect = Rect()
            val tapRect = Rect()
            binding.topAreaBorder.getGlobalVisibleRect(topRect)
            binding.bottomAreaBorder.getGlobalVisibleRect(bottomRect)
            binding.tapArea.getGlobalVisibleRect(tapRect)
            // The center region runs from the top of the top border view to the top of the bottom
            // border view.
            if (yClick <= bottomRect.top && yClick >= topRect.top) {
                analytics.log { AnalyticsEvent.ReaderCenterTapped }
                val tabBarVisible = binding.textTabbar.isVisible
                visibilityToolbarAndTabBar(!tabBarVisible)
                val book = viewModel.bookModel.value
                if (book != null && !tabBarVisible) {
                    val chapter = viewModel.currentChapter.value ?: 0
                    analytics.log { AnalyticsEvent.ReaderMenuShown(it.bookMeta(book.id), chapter) }
                }
                // The margin depends on the bar state before the toggle: the bottom gap is applied
                // when the bars were visible and premium is off.
                val params = binding.tapInstruction.layoutParams as ConstraintLayout.LayoutParams
                if (tabBarVisible && viewModel.canPlayPremiumBooks.value != true) {
                    params.setMargins(0, 0, 0, resources.getDimensionPixelSize(R.dimen.nav_view_margin_bottom))
                } else {
                    params.setMargins(0, 0, 0, 0)
                }
            } else if (!nativeAdsActive && yClick < topRect.top && yClick > 0.0f) {
                // Paging up is possible only while the list can still scroll up.
                if (binding.textRecycler.canScrollVertically(-1)) {
                    analytics.log { AnalyticsEvent.ReaderPageUpTapped }
                    // Pages by 85% of the tap area height, for example 850 px when the area is
                    // 1000 px tall.
                    binding.textRecycler.scrollBy(0, -(tapRect.height() * 0.85f).toInt())
                }
            } else if (!nativeAdsActive && yClick > bottomRect.top && binding.textRecycler.canScrollVertically(1)) {
                analytics.log { AnalyticsEvent.ReaderPageDownTapped }
                binding.textRecycler.scrollBy(0, (tapRect.height() * 0.85f).toInt())
            }
            // Any tap also closes an expanded chapter sheet.
            if (standardSideSheetBehavior?.state == SideSheetBehavior.STATE_EXPANDED) {
                standardSideSheetBehavior?.state = SideSheetBehavior.STATE_HIDDEN
            }
        }
    }

    private fun visibilityToolbarAndTabBar(visible: Boolean) {
        binding?.let {
            // The tab bar, toolbar, title and top border always change together.
            it.textTabbar.isVisible = visible
            it.toolbar.isVisible = visible
            it.title.isVisible = visible
            it.topBorder.isVisible = visible
        }
    }

    /**
     * Разблокирование заблокированного эпизода
     */
    override fun unlockChapter(episodeId: EpisodeId) {
        // The unlock request goes to the view model; the event records the chapter currently open,
        // not the unlocked one.
        viewModel.unlockNextEpisode(episodeId)
        viewModel.bookModel.value?.let { book ->
            val chapter = viewModel.currentChapter.value ?: 0
            analytics.log { AnalyticsEvent.ReaderEpisodeUnlocked(it.bookMeta(book.id), chapter) }
        }
    }

    /**
     * Включение воспроизведения
     */
    override fun tryStartPlaying(index: Int) {
        viewModel.bookModel.value?.let { book ->
            reportPlayClicked(index)
            // The last saved in-chapter progress is passed on, so audio can start near where
            // reading stopped.
            switchToAudio(book.id, index, viewModel.lastSavedProgress)
        }
    }

    private fun switchToAudio(bookId: String, index: Int, chapterProgress: Float? = null) {
        // The reader leaves the back stack before the player opens; the cast assumes the host is
        // MainActivity.
        findNavController().popBackStack()
        (requireActivity() as MainActivity).player.show(
            "book",
            true,
            bookId,
            index,
            openFullScreen = false,
            chapterProgress = chapterProgress
        )
    }

    private fun reportPlayClicked(index: Int) {
        analytics.log {
            val meta = it.bookMeta(bookId)
            // Index -1 logs a whole-book play; any other index logs a play of that episode.
            if (index == -1) {
                AnalyticsEvent.BookPlayClicked(meta)
            } else {
                AnalyticsEvent.BookEpisodePlayClicked("book", meta, index)
            }
        }
    }

    private fun reportJourneyImageClicked(image: JourneyImageUi) {
        analytics.log { AnalyticsEvent.JourneyImageClicked(image) }
    }

    private fun reportJourneyImageThumbnailClicked(image: JourneyImageUi) {
        analytics.log { AnalyticsEvent.JourneyImageThumbnailClicked(it.bookMeta(bookId), image) }
    }

    override fun onDownloadEpisodeClicked(index: Int) {
        val id = EpisodeId(bookId, index)
        // Two events are logged per click: an offline download from the reader episodes list and a
        // reader episode download from the current chapter.
        analytics.logMany {
            val meta = it.bookMeta(bookId)
            listOf(
                AnalyticsEvent.OfflineDownloadClicked("reader_episodes", meta, false, index),
                AnalyticsEvent.ReaderEpisodeDownloadClicked(meta, viewModel.currentChapter.value ?: 0, index)
            )
        }
        freeFmDownloadHelper.onDownloadEpisodeClicked(
            childFragmentManager,
            id,
            viewModel.canPlayPremiumBooks.value == true,
            viewModel.bookModel.value?.isBought == true,
            viewModel.isWheelDiscountEnableForOffer(),
            "reader_episodes"
        )
    }

    override fun goToChapter(chapter: Int, progress: Float, byClick: Boolean) {
        // Programmatic jumps clear the flag so the saved position is applied again; clicked jumps
        // keep it.
        if (!byClick) {
            // reset the scrolling flag
            scrolledToInitProgress = false
        }
        if (binding != null) {
            val fromChapter = viewModel.currentChapter.value ?: 0

            analytics.log {
                AnalyticsEvent.ReaderEpisodeViewed(
                    bookMeta(bookId),
                    chapter
                )
            }

            val saveCurrentChapter = viewModel.currentChapter.value ?: 0
            // The first start per view model logs the navigation source, falling back to
            // "recommendation_onboarding" when it is empty, and the argument chapter when it is
            // not negative.
            if (!viewModel.startedEventLogged) {
                viewModel.startedEventLogged = true
                val sourceFrom = args.sourceFrom.ifEmpty { "recommendation_onboarding" }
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
                // Later starts log "reader" as the source and the chapter open before the jump,
                // while the tags use the target chapter.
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

            // A whole episode can be read with any time left or with premium; the buy dialog opens
            // only for a loaded, unbought book. The start events above are already logged when
            // this returns.
            val canReadWholeEpisode = viewModel.timeBalance.toTime() > 0 ||
                    (viewModel.canPlayPremiumBooks.value == true)
            if (!(canReadWholeEpisode) && viewModel.bookModel.value?.isBought == false) {
                openDialogBuyBook()
                return
            }

            // Time from the chapter being left is reported under that chapter before the counter
            // resets.
            val timeSpent = viewModel.timeSpent
            if (timeSpent > 1) {
                analytics.log {
                    AnalyticsEvent.ReaderEpisodeTimeSpent(
                        bookMeta(bookId),
                        timeSpent,
                        fromChapter,
                        appLocalStorage.savedFontReader.id,
                        currentFontSize
                    )
                }
            }
            viewModel.resetTimeSpent()
            viewModel.goToChapter(chapter, requireContext())
            // Only a zero progress forces the list to the top; other progress values do not scroll
            // here.
            if (progress == 0f) binding?.textRecycler?.scrollToPosition(0)
        }
    }

    override fun goToChapterClick(episodeIndex: Int, progress: Float, downloadState: ChapterUiState) {
        val from = viewModel.currentChapter.value ?: 0
        logClick(from, episodeIndex)
        val isNetworkConnected = viewModel.networkConnected.value == true
        val canPlayPremiumBooks = viewModel.canPlayPremiumBooks.value == true

        // Offline, a chapter opens only when it is fully downloaded and premium is active;
        // otherwise the offline error flow runs.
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
        // The message is anchored to the no-internet view when the activity has one, otherwise to
        // the bottom navigation.
        val bottomNavigationView =
            activity?.findViewById<TextView>(R.id.no_internet_view)
                ?: activity?.findViewById<View>(R.id.nav_view)

        // The action passed is empty, so this call only reports the playback state and changes no
        // chapter.
        requireContext().handleBookPlayback(
            binding?.root,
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
        // Reports the click first; the actual removal waits for the confirmation result handled in
        // onViewCreated.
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
        bottomDialog.showSingle(childFragmentManager, "Remove")
    }

    override fun removeAllBook() {
        // Same flow for the whole book; confirmation arrives with the remove-all key set.
        viewModel.reportEventOfflineRemoveClicked(bookId, true)
        val bottomDialog = RemoveDownloadBottomDialog.newInstance(
            source = "reader_episodes",
            removeAll = true,
            bookId = bookId
        )
        bottomDialog.showSingle(childFragmentManager, "Remove")
    }

    fun onClickDownloadBook(state: BookDownloadUiState) {
        viewModel.reportEventOfflineDownloadClicked(
            source = "reader",
            id = bookId,
            eventButton = true
        )
        // Idle and partial states start a full download when there is space, or show a
        // storage-full error; an active download is cancelled; other states are ignored.
        when (state) {
            is BookDownloadUiState.Idle, is BookDownloadUiState.Partial -> {
                if (viewModel.hasEnoughSpace()) {
                    freeFmDownloadHelper.onDownloadAllBookClicked(
                        childFragmentManager,
                        bookId,
                        viewModel.canPlayPremiumBooks.value == true,
                        viewModel.bookModel.value?.isBought == true,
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

    override fun onWatchAd() {

        // The use case decides the response to the click before the ad flow starts.
        val monetizationDecision = canClickAdsButtonUseCase.resolveClickResponseAction()
        // Falls back to "unknown" when no book model is loaded yet, so the ad flow still gets a
        // book id.
        val bookId = viewModel.bookModel.value?.id ?: "unknown"

        val activityReference = activity

        // The ad flow starts only when the host is MainActivity; otherwise the click does nothing.
        if (activityReference is MainActivity) {
            watchAdForTime(
                activity = activityReference,
                reason = "no_time_left",
                place = "no_time_left",
                source = "reader",
                monetizationDecision = monetizationDecision,
                bookId = bookId,
                rootView = binding?.root
            )
        }
    }

    override fun onWatchPaywall() {
        // The view model receives one callback per dialog kind, and each callback only shows its
        // dialog on the child manager. The fourth callback has no book id parameter and uses this
        // fragment's bookId.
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
            { sourcePurchase, sourceDialog, offerType, initPage, bookId, wasDiscountEnabled ->
                BuyBookBottomSheetDialog.newInstance(
                    sourcePurchase, sourceDialog, offerType,
                    initPage = initPage,
                    wasDiscountEnabled = wasDiscountEnabled,
                    bookId = bookId
                )
                    .showSingle(childFragmentManager, "BuyBookDialog")
            },
            { source, dialogPage, offer ->
                RemoveAdsFlowBottomSheet.newInstance(
                    removeAdOfferActiveType = dialogPage, source = source,
                    offerSource = offer,
                    currentBookId = bookId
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
                    adfree, offer, source = source
                ).showSingle(childFragmentManager, "offer for ads")
            }
        )
    }

    override fun onDestroyView() {
        // Pending hide and scroll actions are dropped, so none of them run against a destroyed
        // view.
        listPanelHandler.removeCallbacksAndMessages(null)
        scrollHandler.removeCallbacksAndMessages(null)
        standardSideSheetBehavior?.removeCallback(sideSheetCallback)
        standardSideSheetBehavior = null
        // Needed because the callback was registered with the activity as owner and would
        // otherwise keep handling back presses.
        backClickHandler.remove()
        // The recycler views let go of their adapters before the adapter fields are cleared.
        binding?.textRecycler?.adapter = null
        binding?.episodesRecycler?.adapter = null
        adapter = null
        episodesAdapter = null
        // The next view's chapter list is a new, empty adapter: it is filled again.
        viewModel.updateWasChaptersCreatedDefault()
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
        // The remove-banner flag is cleared together with the native ad state.
        viewModel.updateBuyBookForRemoveBanner(false)
        super.onDestroyView()
        // Cleared after super, so teardown above can still read the binding.
        binding = null
    }

    override fun buyClick(episodeId: EpisodeId) {
        unlockChapter(episodeId)
    }

    override fun goToPrev() {
        val currentEpisodeNumber = viewModel.currentChapter.value ?: 0
        val firstEpisodeIndex =
            viewModel.chapters.value?.firstOrNull()?.id?.episodeIndex ?: 0
        // Nothing happens on the first chapter; a missing chapter list is treated as starting at
        // index 0.
        if (currentEpisodeNumber > firstEpisodeIndex) {
            val targetEpisodeIndex = currentEpisodeNumber - 1
            val requestedEpisodeDownloaded =
                viewModel.checkEpisodeDownloaded(targetEpisodeIndex)
            val networkIsOffline =
                viewModel.networkConnected.value == false
            val userCanPlayPremiumContent =
                viewModel.canPlayPremiumBooks.value == true
            val isCurrentBookOwned =
                viewModel.bookModel.value?.isBought == true
            val isWholeBookDownloaded =
                viewModel.isAllBookDownloaded()
            val hasAnyDownloadedEpisode =
                viewModel.hasAnyOtherDownloadedChapters()
            // No reading time left on the balance
            val noTimeLeft = viewModel.timeBalance.toTime() <= 0L
            // Payment is needed only with no time left, no premium and a book not known to be
            // bought.
            val userNeedPayment =
                noTimeLeft &&
                        !userCanPlayPremiumContent &&
                        !isCurrentBookOwned
            val noInternetView =
                activity?.findViewById<TextView>(R.id.no_internet_view)
                    ?: activity?.findViewById<View>(R.id.nav_view)

            if(userNeedPayment){
                openDialogBuyBook()
            }else {
                // The chapter switch happens only inside the action passed to handleBookPlayback,
                // together with the scroll to the top and the time-spent report for the chapter
                // being left.
                requireContext().handleBookPlayback(
                    binding?.root,
                    noInternetView,
                    isNetworkConnected = !networkIsOffline,
                    isAllBookDownloaded = isWholeBookDownloaded,
                    hasAnyOtherDownloadedEpisodes = hasAnyDownloadedEpisode,
                    isDownloadedEpisode = requestedEpisodeDownloaded,
                    isSubscriptionActive = userCanPlayPremiumContent,
                    analytics = analytics,
                    action = {
                        binding?.textRecycler?.scrollToPosition(0)

                        val timeSpentInstance = viewModel.timeSpent

                        if (timeSpentInstance > 1) {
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
            // These steps run after either branch, including when the buy dialog was opened.
            viewModel.updateOneSignalTags(EpisodeId(bookId, targetEpisodeIndex))
            analytics.log {
                val meta = bookMeta(bookId)
                val mlSource = mlRecommendationsAnalytics.onBookListenRead(bookId)
                val logicallyDownloaded =
                    viewModel.checkEpisodeDownloaded(currentEpisodeNumber - 1)
                // The start event records the chapter being left, while its download flag is
                // checked for the target chapter.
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

    override fun goToNext() {
        val currentEpisodeIndex = viewModel.currentChapter.value ?: 0
        // Stops at the last chapter's episode index; a missing list treats 0 as the last index.
        if (currentEpisodeIndex < (viewModel.chapters.value?.lastOrNull()?.id?.episodeIndex ?: 0)) {
            val episodeNumber = currentEpisodeIndex + 1
            val hasNextChapterDownloaded = viewModel.checkEpisodeDownloaded(episodeNumber)
            // An unknown connection state counts as online, and unknown premium counts as off.
            val isOffline = viewModel.networkConnected.value?.let { it == false } ?: false
            val canPlayPremium = viewModel.canPlayPremiumBooks.value?.let { it == true } ?: false
            val isBought = viewModel.bookModel.value?.isBought == true
            val isAllBookDownloaded = viewModel.isAllBookDownloaded()
            val hasAnyOtherDownloadedChapters = viewModel.hasAnyOtherDownloadedChapters()
            val noTimeLeft = viewModel.timeBalance.toTime() <= 0

            val view = activity?.findViewById<TextView>(R.id.no_internet_view)
                ?: activity?.findViewById<View>(R.id.nav_view)

            if (noTimeLeft && !canPlayPremium && !isBought) {
                openDialogBuyBook()
            } else {
                requireContext().handleBookPlayback(
                    rootView = binding?.root,
                    anchor = view,
                    isNetworkConnected = !isOffline,
                    isAllBookDownloaded = isAllBookDownloaded,
                    isDownloadedEpisode = hasNextChapterDownloaded,
                    hasAnyOtherDownloadedEpisodes = hasAnyOtherDownloadedChapters,
                    isSubscriptionActive = canPlayPremium,
                    analytics = analytics,
                    action = {
                        viewModel.changeLoadingState(true)
                        binding?.textRecycler?.scrollToPosition(0)
                        val timeSpent = viewModel.timeSpent
                        if (timeSpent > 1) {
                            analytics.log {
                                episodeChangeLog(timeSpent, currentEpisodeIndex)
                            }
                        }
                        viewModel.resetTimeSpent()
                        viewModel.goToNextChapter(requireContext())
                    }
                )
            }

            // The app review check uses the episode being finished, not the next one.
            val episodeId = EpisodeId(bookId, currentEpisodeIndex)
            // check app rating
            val ratingAppDialogModel = appReviewManager.onEpisodeReadStarted(episodeId)
            if (ratingAppDialogModel != null)
                // A returned model is shown through a bus command, so the receiver picks the
                // FragmentManager.
                EventBus.getDefault().post(FragmentCommandEvent{
                    AppReviewDialog.newInstance(ratingAppDialogModel, bookId, currentEpisodeIndex).showSingle(it, "App Review")
                })

            // OneSignal
            viewModel.updateOneSignalTags(EpisodeId(bookId, episodeNumber))

            // Analytics
            analytics.log {
                // episodeIndex is the current chapter, but offline availability is checked for the
                // next one (currentEpisodeIndex + 1).
                AnalyticsEvent.ReaderEpisodeStarted(
                    meta = bookMeta(bookId),
                    source = "reader",
                    episodeIndex = currentEpisodeIndex,
                    mlRecommendationSource = mlRecommendationsAnalytics.onBookListenRead(bookId),
                    isDownloaded = viewModel.checkEpisodeDownloaded(currentEpisodeIndex + 1),
                )
            }
            viewModel.onReadingStarted()
            analytics.logMany {
                val meta = bookMeta(bookId)
                listOf(
                    AnalyticsEvent.ReaderNextEpisodeClicked(
                        book = meta,
                        nextEpisodeIndex = currentEpisodeIndex + 1,
                    ),
                    AnalyticsEvent.ReaderEpisodeViewed(
                        meta = meta,
                        episodeIndex = currentEpisodeIndex + 1,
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
        // With the sheet hidden, the tap is treated like a screen tap at y = -1, which lies
        // outside all three tap regions as long as the border views report non-negative tops. Only
        // the shared steps then run.
        if (standardSideSheetBehavior?.state == SideSheetBehavior.STATE_HIDDEN) {
            clickToScreen(-1F)
        } else {
            // Locked images do not open full screen, but the click is still logged.
            if (image.isLocked.not()) {
                FullScreenImageDialog.newInstance(
                    imageId = image.id,
                    isLock = image.isLocked,
                    chapterNumber = viewModel.currentChapter.value ?: 0
                ).showSingle(childFragmentManager, "FullScreenImage")
            }

            reportJourneyImageClicked(image)
        }
    }

    override fun goToNextBook(bookId: String, bookIsBought: Boolean) {
        // The gate checks whether the next book is bought, not the current one; the passed flag is
        // not used here.
        val isNextBookBought = viewModel.nextBookIsBought()
        if (viewModel.timeBalance.toTime() <= 0 && viewModel.canPlayPremiumBooks.value != true && !isNextBookBought) openDialogBuyBook(bookIdForPurchase = bookId)
        else {
            val timeSpent = viewModel.timeSpent
            if (timeSpent > 1) {
                analytics.log {
                    bookChangeLog(bookId, timeSpent)
                }
            }
            viewModel.resetTimeSpent()
            // Reopens this destination for the new book at chapter 0 with the same source.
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
            // The short story flag comes from the A/B group, and the download check looks at the
            // episode after the finished one.
            val isShortStory = remoteConfig.abTests.shortStoriesGroup.value == ShortStoriesGroup.Enabled
            val isOfflineNextEpisodeDownloaded = viewModel.checkEpisodeDownloaded(episodeIndex + 1)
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
        // The loading view and the text list are shown alternately, never both.
        binding?.loadingTextChapter?.visibility = if (isLoad) View.VISIBLE else View.GONE
        binding?.textRecycler?.visibility = if (isLoad) View.GONE else View.VISIBLE
    }

    private fun closeTapInstruction() {
        // The closed flag is saved, so later premium-state emissions keep the overlay hidden.
        viewModel.saveInstructionClosed(true)
        binding?.tapInstruction?.visibility = View.GONE
    }

    private fun checkShowAndEndingAd(): Boolean {
        // Example: no ad showing and rewarded status null or true gives true; an ad still showing,
        // or rewarded status false, gives false.
        return adsManager.adShowStatusFlow.value == false && (
                    adsManager.rewardedStatusFlow.value == null || adsManager.rewardedStatusFlow.value == true
                )
    }

    override fun onStop() {
        super.onStop()
        // The bookmark and balance are saved on stop only when this check passes.
        if (checkShowAndEndingAd()) {
            viewModel.checkProgressAndSaveBookmark()
            viewModel.updateBalanceNow()
        }
    }

    private fun openDialogBuyBook(
        initPage: BuyBookPage = BuyBookPage.Start,
        bookIdForPurchase: String? = null,
    ) {
        // Opens on the start page by default and buys the current book unless another book id is
        // given.
        BuyBookBottomSheetDialog.newInstance(
            "reader", "reader", "no_time_left",
            initPage = initPage,
            wasDiscountEnabled = viewModel.isWheelDiscountEnableForOffer(),
            bookId = (bookIdForPurchase ?: bookId)
        ).showSingle(childFragmentManager, "BuyBookDialog")
    }

    private fun updateUiBuyBook(binding: FragmentTextBookBinding, isBuyBook: Boolean) {
        // Bought books hide the balance and tell the view model to hide the remove banner.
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
        // Resets the chapter list flag before leaving, so the reader fills its list again when
        // reopened.
        viewModel.updateWasChaptersCreatedDefault()
        viewModel.reportEventOpenBook(bookId)
        val nav = findNavController()
        nav.navigateSafe(R.id.nav_book, bundleOf("bookId" to bookId))
    }

    private fun calculateFontSize(seekBarValue: Int, textSizeMin: Float, textSizeMax: Float): Float {
        val difference = textSizeMax - textSizeMin
        // Linear map from the 0..100 seekbar range: for 10..25, 20 gives 20 × 15 / 100 + 10 = 13
        // sp.
        return seekBarValue * difference / 100 + textSizeMin
    }

}
