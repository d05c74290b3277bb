package com.valdarix.fling.feature.text_books

import android.os.Handler
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResultListener
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.valdarix.fling.R
import com.valdarix.fling.abtest.MlRecommendationsAnalytics
import com.valdarix.fling.ads.nativead.ReaderNativeAdManager
import com.valdarix.fling.analytics.MarketingActivationAnalytics
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.databinding.FragmentTextBookBinding
import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.domain.manager.FlingPaywallAdsManager
import com.valdarix.fling.domain.manager.FlingRemoteConfig
import com.valdarix.fling.domain.manager.FlingTimeBalanceManager
import com.valdarix.fling.domain.usecase.CanClickAdsButtonUseCase
import com.valdarix.fling.event.LeaveBookEvent
import com.valdarix.fling.feature.ads_hypothesis.AdLoadMonitor
import com.valdarix.fling.feature.appreview.AppReviewManager
import com.valdarix.fling.feature.gifts.GiftManager
import com.valdarix.fling.ui.MainActivityViewModel
import com.valdarix.fling.ui.book.helper.FreeFmBookDownloadHelper
import com.valdarix.fling.ui.book.helper.TextEpisodeListParent
import com.valdarix.fling.utils.SafeRenderScriptBlur
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.sidesheet.SideSheetCallback
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import org.greenrobot.eventbus.EventBus
import javax.inject.Inject

@AndroidEntryPoint
class TextBookFragment : BaseGestureDetectorFragment<FragmentTextBookBinding>(),
    OnSectionClickListener,
    OnBuyChapterClickListener,
    OnGoToChapterClickListener,
    OnImageClickListener, OnGoToBookClickListener, OnTextBookEpisodeClickListener,
    TextEpisodeListParent, OnGoToEndTimeClickListener {

    private val viewModel: TextBookViewModel by viewModels()
    private val activityViewModel: MainActivityViewModel by activityViewModels()

    private val scope = MainScope()
    private var adapter: TextSectionsAdapter? = null
    internal var episodesAdapter: TextEpisodesAdapter? = null
    private var standardSideSheetBehavior: SideSheetBehavior<FrameLayout>? = null
    private val listPanelHandler = Handler()
    private var timeChangeJob: Job? = null
    private val scrollHandler = Handler()
    private var scrolledToInitProgress = false
    private var freeFmDownloadHelper: FreeFmBookDownloadHelper? = null

    val sideSheetCallback: SideSheetCallback = object : SideSheetCallback() {
        override fun onSlide(sideSheet: View, slideOffset: Float) {}
        // Fires on every state change. The close analytics event is logged only for the hidden
        // state, and only once a book model exists. The gift counter is refreshed for every state.
        override fun onStateChanged(sideSheet: View, newState: Int) {
            // 5 is the hidden sheet state
            if (newState == 5) {
                viewModel.bookModel.value?.let { book ->
                    val chapter = viewModel.currentChapter.value ?: 0
                    analytics.log { chapterListClosed(book, chapter) }
                }
            }
            binging?.let {
                updateGifts(it, giftManager.unreceivedBonus)
            }
        }
    }

    private val backClickHandler = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // The tap instruction overlay takes the first back press: it is closed, the press is
            // consumed and the reader stays open.
            if (binging?.tapInstruction?.visibility == View.VISIBLE) {
                closeTapInstruction()
                return
            }
            // Pops first, then posts LeaveBookEvent. Chapter falls back to 0 and isBought to false
            // when the book has not loaded yet. The progress is read from the text list's layout
            // manager as it is at this moment.
            findNavController().popBackStack()
            EventBus.getDefault().post(
                LeaveBookEvent(
                    true,
                    bookId,
                    viewModel.currentChapter.value ?: 0,
                    getProgress(binging?.textRecycler?.layoutManager),
                    viewModel.bookModel.value?.isBought ?: false
                )
            )
            handleBookLeavePopups()
        }
    }

    /**
     * Reading counts as started only when the window has focus and the fragment is visible to the
     * user. Every other combination pauses it. Any exception thrown here is swallowed, so a focus
     * change cannot crash the screen.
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

    private val moveListPanelAction = Runnable {
        // Hides the side sheet, using the same state value 5 as the callback.
        standardSideSheetBehavior?.state = 5
    }

    // Scrolls the text to the block nearest to the saved starting progress
    private val initScrollAction = Runnable {
        viewModel.startingProgress.value?.let { progress ->
            viewModel.resultItemsList.value?.let { items ->
                binging?.textRecycler?.scrollToPosition(
                    viewModel.findNearestBlock(items.size, progress.second)
                )
                // Set only when both the starting progress and the item list are present.
                // Otherwise the action does nothing and the flag stays false.
                scrolledToInitProgress = true
            }
        }
    }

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
     * Assigned in onCreateView. Code that can run without a view reaches it through ?. checks.
     */
    private var binging: FragmentTextBookBinding? = null

    private var nativeAdManager: ReaderNativeAdManager? = null
    private var nativeAdsActive = false

    private val initialEpisodeNumber get() = args.numberChapter

    private val chapterIsDownloaded get() = args.chapterDownloaded

    private val chapterProgress get() = args.progress

    private val initialFromStart get() = args.fromStart

    private val bookId: String get() = args.bookId

    override fun getToolbar(): Toolbar? = binging?.toolbar

    /**
     * Loading starts here rather than in onCreateView, so it runs once per fragment instance and
     * not again when the view is recreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel.loadImages(bookId)
        viewModel.loadBook(
            bookId, initialEpisodeNumber,
            requireContext(), initialFromStart, chapterIsDownloaded, chapterProgress
        )
        viewModel.loadReviews(bookId)

        viewModel.checkTimeIsUp(bookId)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {

        val b = FragmentTextBookBinding.inflate(inflater, container, false)
        binging = b
        createOnBackPressedDispatcher()

        standardSideSheetBehavior = SideSheetBehavior.from(b.standardSideSheet)

        // The chapter list side sheet starts hidden.
        standardSideSheetBehavior?.state = 5
        // The callback is added after the initial hidden state is set, so that first hide does not
        // log chapterListClosed.
        standardSideSheetBehavior?.addCallback(sideSheetCallback)

        val activity = this
        freeFmDownloadHelper =
            FreeFmBookDownloadHelper(
                activity, adsManager, appLocalStorage,
                analytics = analytics,
                remoteConfig = remoteConfig,
                onDownloadEpisode = { viewModel.downloadEpisode(it) }
            ) { viewModel.downloadAllBook() }

        // When an unlock flow returns its result, the last unlock is repeated silently.
        setFragmentResultListener("unlockResultKey") { _, _ ->
            viewModel.contentUnlocker.repeatLastUnlockSilent()
        }

        setFragmentResultListener("DestroyGiftsDialogKey") { _, _ -> }

        b.tapInstruction.setOnClickListener { closeTapInstruction() }
        b.instrCloseButton.setOnClickListener { closeTapInstruction() }

        val radius = 12f

        b.blurView.setupWith(b.rootLayout, SafeRenderScriptBlur(requireContext()))
            .setBlurRadius(radius)

        b.bookCrystalCounter.root.visibility = View.GONE
        b.bookCrystalCounter.root.setOnClickListener {
            // Chapter 0 is reported when no chapter is loaded yet.
            val n = viewModel.currentChapter.value ?: 0
            analytics.logMany { crystalCounterClicked(bookId, n) }
            // Opens the gifts screen on page 1.
            findNavController().navigate(R.id.nav_gifts, bundleOf("page" to 1))
        }

        b.bookHeader.setOnClickListener {
            openBook(bookId)
        }

        // Runs after every view above is wired, so observers can touch any of them.
        subscribeUi(b)
        return b.root
    }

}
