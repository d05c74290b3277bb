/*
 * A full-screen dialog shows one book's episodes and lets the user play, read, unlock, download or
 * remove them. The book id comes from the arguments set by newInstance and goes to
 * PlaylistViewModel. The view model's LiveData fill the header, the two book buttons and the
 * PlaylistItemAdapter. Clicks from the adapter and the buttons come back through tryStartPlaying,
 * onStartReading and the download and remove handlers. Each reads the view model's current flags,
 * checks time balance and purchase, then hands control to handleBookPlayback, MainActivity's
 * player, the navigation graph or a child dialog, whose results return through fragment result
 * listeners.
 */
package com.valdarix.fling.ui.audio

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.graphics.Color
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResultListener
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import com.valdarix.fling.MainActivity
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.databinding.FragmentPlaylistBinding
import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.domain.data.BookWithBookmark
import com.valdarix.fling.domain.data.EpisodeId
import com.valdarix.fling.domain.data.toTime
import com.valdarix.fling.domain.manager.AudioPlayerManager
import com.valdarix.fling.domain.manager.FlingPaywallAdsManager
import com.valdarix.fling.domain.manager.FlingRemoteConfig
import com.valdarix.fling.feature.auto_close_dialogs.CloseableDialog
import com.valdarix.fling.feature.buy_book.BuyBookBottomSheetDialog
import com.valdarix.fling.feature.buy_book.BuyBookPage
import com.valdarix.fling.feature.download.BookDownloadUiState
import com.valdarix.fling.feature.download.RemoveDownloadBottomDialog
import com.valdarix.fling.ui.FlingSnackbar
import com.valdarix.fling.ui.book.helper.FreeFmBookDownloadHelper
import com.valdarix.fling.ui.data.toBaseEpisodeUi
import com.valdarix.fling.utils.AdaptiveSpacingItemDecoration
import com.valdarix.fling.utils.applySystemBarsPaddings
import com.valdarix.fling.utils.dpToPxInt
import com.valdarix.fling.utils.getAttrColor
import com.valdarix.fling.utils.getAttrFont
import com.valdarix.fling.utils.handleBookPlayback
import com.valdarix.fling.utils.loadImage
import com.valdarix.fling.utils.navigateSafe
import com.valdarix.fling.utils.showBuyMissingCrystals
import com.valdarix.fling.utils.showBuyMissingCrystalsWithoutPremium
import com.valdarix.fling.utils.showSingle
import com.valdarix.fling.widget.TitleWithIcon
import com.valdarix.fling.widget.getDp
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A dialog fragment that is also a CloseableDialog, so code holding it as a CloseableDialog can
 * close it through onAutoClose.
 */
@AndroidEntryPoint(DialogFragment::class)
class PlaylistFragment : Hilt_PlaylistFragment(), CloseableDialog {
    /**
     * Scoped to this fragment, so the loaded book, chapters and progress live as long as the
     * fragment and not only as long as its view.
     */
    private val viewModel by viewModels<PlaylistViewModel>()

    @Inject
    lateinit var remoteConfig: FlingRemoteConfig

    @Inject
    lateinit var localStorage: AppLocalStorage

    @Inject
    lateinit var adsManager: FlingPaywallAdsManager

    @Inject
    lateinit var audioManager: AudioPlayerManager

    @Inject
    lateinit var analytics: SwissKnifeAnalytics

    /**
     * Built in onCreate, because its lambdas need viewModel and the injected managers, and those
     * are ready only once the fragment is created.
     */
    private lateinit var downloadHelper: FreeFmBookDownloadHelper
    /**
     * Non-null only between onCreateView and onDestroyView. Handlers read binding?.root, so a
     * handler that runs after the view is gone passes a null root.
     */
    private var binding: FragmentPlaylistBinding? = null
    /**
     * Filled in onCreate from the arguments. It is empty when the "bookId" key is missing.
     */
    private lateinit var bookId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requireArguments throws when the fragment has no arguments at all. A bundle without
        // "bookId" gives the empty string.
        bookId = requireArguments().getString("bookId", "")
        // The two lambdas are the only path by which the helper's download choices reach the view
        // model. The click handlers below pass the helper just flags and the fragment manager.
        downloadHelper = FreeFmBookDownloadHelper(
            activity = this,
            adsManager = adsManager,
            appLocalStorage = localStorage,
            analytics = analytics,
            remoteConfig = remoteConfig,
            onDownloadEpisode = { episodeIndex ->
                viewModel.downloadEpisode(episodeIndex)
            },
            onDownloadAllBook = {
                viewModel.downloadAllBook()
            }
        )
        // Loading starts before any view exists. The STARTED block in subscribeUi loads the book
        // again each time the view becomes visible.
        viewModel.loadBook(bookId)

        // This listener is registered on the parent fragment manager with this fragment as
        // lifecycle owner. Any "unlockResultKey" result, whatever its bundle holds, repeats the
        // view model's last unlock without UI.
        setFragmentResultListener("unlockResultKey") { _, _ ->
            viewModel.contentUnlocker.repeatLastUnlockSilent()
        }
        // Called once per fragment creation with true. No code in this class sets it back to
        // false.
        viewModel.setListenerConnectionState(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The root is not attached here, because the dialog attaches the view that onCreateView
        // returns.
        binding = FragmentPlaylistBinding.inflate(inflater, container, false)

        binding?.root?.applySystemBarsPaddings()

        binding?.playlistFragmentCloseButton?.setOnClickListener {
            // dismissAllowingStateLoss lets the close button work even after the host's state has
            // been saved.
            dismissAllowingStateLoss()
        }

        val episodeAdapter = createPlayListAdapter()
        // A non-null alias to the binding assigned just above, used for the rest of the setup.
        val b = binding!!

        b.playlistBookChapterList.setAdapter(episodeAdapter)
        // Adds 16 dp between chapter rows. applyToFirst = false leaves no gap above the first row.
        b.playlistBookChapterList.addItemDecoration(
            AdaptiveSpacingItemDecoration(
                spacing = 16.dpToPxInt(),
                applyToFirst = false
            )
        )
        // The cover and the title both open the book page, through openBook.
        b.playlistBookImageContainer.setOnClickListener {
            openBook(bookId)
        }
        b.playlistBookTitle.setOnClickListener {
            openBook(bookId)
        }
        subscribeUi(b, episodeAdapter)

        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Registered on the child manager because onRemoveEpisode shows RemoveDownloadBottomDialog
        // there. It is bound to viewLifecycleOwner, so confirmations are handled only while the
        // view exists.
        childFragmentManager.setFragmentResultListener(
            "ConfirmRemoveRequestKey",
            viewLifecycleOwner
        ) { _, bundle ->
            val isRemoveAll = bundle.getBoolean("RemoveTypeALlBookKey")
            // This local bookId comes from the dialog's bundle and hides the fragment's field. It
            // is empty when the key is missing.
            val bookId = bundle.getString("RemoveBookIdKey", "")
            val episodeIndex = bundle.getInt("RemoveEpisodeIndexKey")

            // Missing keys read as false and 0. Example: a bundle with false, "b1" and 3 leads to
            // removeEpisode(EpisodeId("b1", 3)).
            if (isRemoveAll) {
                viewModel.removeAllBook(bookId!!)
            } else {
                val episodeId = EpisodeId(bookId!!, episodeIndex)
                viewModel.removeEpisode(episodeId)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references, because the fragment can outlive its view.
        binding = null
    }

    /**
     * The adapter's callbacks map onto this fragment's handlers. For reading, the clicked episode
     * is compared with episodeProgress. Example: with progress on book "b1", chapter 2, clicking
     * chapter 2 resumes (isFromStart = false), and chapter 4 starts from the beginning. With no
     * progress the comparison uses ("", -1), so a clicked episode of a real book starts from the
     * beginning.
     */
    private fun createPlayListAdapter() =
        PlaylistItemAdapter(
            context = requireContext(),
            onEpisodeClicked = {
                tryStartPlaying(it)
            },
            onStartReadingClicked = { episodeId: EpisodeId ->
                val currentEpisodeId = EpisodeId(
                    viewModel.episodeProgress.value?.bookId ?: "",
                    viewModel.episodeProgress.value?.chapterIndex ?: -1
                )
                // Start from the beginning unless it is the episode currently in progress
                onStartReading(
                    episodeId,
                    !(episodeId.bookId == currentEpisodeId.bookId &&
                        episodeId.episodeIndex == currentEpisodeId.episodeIndex)
                )
            },
            onUnlockEpisodeClicked = ::unlockChapter,
            onDownloadEpisodeClicked = ::onDownloadEpisodeClicked,
            onDeleteEpisodeClicked = ::onRemoveEpisode,
            onErrorStartReadingClicked = ::onShowError,
        )

    /**
     * All observers are bound to the view lifecycle, so they end with the view. Two coroutines
     * rerun work each time the view reaches STARTED and RESUMED.
     */
    private fun subscribeUi(b: FragmentPlaylistBinding, episodeAdapter: PlaylistItemAdapter) {
        // suggestPremium true shows the missing-crystals sheet with the premium offer, tagged
        // "book_episodes". Any other non-null value shows the sheet without premium, and null
        // shows nothing. Both sheets go to the parent fragment manager.
        viewModel.contentUnlocker.crystalDemandData.observe(viewLifecycleOwner) { crystalDemandData ->
            if (crystalDemandData?.suggestPremium == true) {
                showBuyMissingCrystals(
                    crystalDemandData = crystalDemandData,
                    context = "book_episodes",
                    fragmentManager = parentFragmentManager
                )
            } else if (crystalDemandData != null) {
                showBuyMissingCrystalsWithoutPremium(
                    crystalDemandData = crystalDemandData,
                    fragmentManager = parentFragmentManager
                )
            }
        }

        // Emissions before the book loads are null and are skipped. Each non-null book rebuilds
        // the cover, title, info line and both buttons.
        viewModel.bookModel.observe(viewLifecycleOwner) { bookModel ->
            bookModel ?: return@observe

            b.playlistBookImage.loadImage(bookModel.imageRef)

            // The title is Compose content. Its font and colour are read from theme attributes on
            // each emission, and it wraps to at most two lines.
            b.playlistBookTitle.setContent {
                TitleWithIcon(
                    title = bookModel.title,
                    icon = com.valdarix.fling.R.drawable.arrow_25,
                    fontRes = requireContext().getAttrFont(com.valdarix.fling.core.ui.R.attr.font_700),
                    fontSize = getDp(20),
                    color = Color(
                        requireContext().getAttrColor(
                            com.valdarix.fling.R.attr.contentMainPrimary
                        )
                    ),
                    maxLines = 2,
                    horizontalArrangement = Arrangement.Start
                )
            }

            b.playlistBookImage.loadImage(bookModel.imageRef)

            with(b) {
                bookInfo.text = bookModel.buildInfoStringSizeWithDuration(context = requireContext())
                // Both book buttons pass episode index -1, meaning the whole book. The read button
                // always passes isFromStart = false, so reading resumes rather than restarting.
                updateStateBookButtons(
                    binding = b,
                    bookModel = bookModel,
                    readOnClickListener = {
                        onStartReading(EpisodeId(bookId, -1), false)
                    },
                    playOnClickListener = {
                        tryStartPlaying(EpisodeId(bookId, -1))
                    }
                )
            }
        }

        // A null chapter list clears the adapter, since it becomes an empty list.
        viewModel.chapters.observe(viewLifecycleOwner) { listChapters ->
            val episodes = listChapters?.list?.map { episodeUi ->
                episodeUi.toBaseEpisodeUi()
            }.orEmpty()
            episodeAdapter.setEpisodes(episodes)
        }

        viewModel.bookPlayingState.observe(viewLifecycleOwner) { bookPlayingState ->
            episodeAdapter.setPlayingInfo(bookPlayingState)
        }

        viewModel.episodeProgress.observe(viewLifecycleOwner) { chapterProgress ->
            episodeAdapter.setEpisodeProgress(chapterProgress)
        }

        viewModel.canPlayPremiumBooks.observe(viewLifecycleOwner) { canPlayPremiumBooks ->
        }

        viewModel.networkConnected.observe(viewLifecycleOwner) { networkConnected ->
            episodeAdapter.setNetworkConnected(networkConnected)
        }

        // repeatOnLifecycle cancels its block when the view drops below the given state and starts
        // it again on return. So the book reloads on every start, and the progress poll runs only
        // while the dialog is resumed.
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                subscribeUiWhileStarted(b, episodeAdapter)
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                subscribeUiWhileResumed(b)
            }
        }
    }

    /** Back in view (from the player or the reader): the book's chapters, downloads and place are read anew. */
    private fun subscribeUiWhileStarted(b: FragmentPlaylistBinding, episodeAdapter: PlaylistItemAdapter) =
        viewModel.loadBook(bookId)

    /** In front: the playing chapter's progress follows the player's saved place. */
    private suspend fun subscribeUiWhileResumed(b: FragmentPlaylistBinding) {
        // The loop ends only through cancellation, which delay honours. Example: a sheet covering
        // the dialog pauses it and stops the polling, and resuming refreshes at once, then every
        // 1000 ms.
        while (true) {
            viewModel.refreshProgress(bookId)
            delay(1000)
        }
    }

    /**
     * All flags are read before the time gate so they reflect the same moment. When the gate does
     * not return early, handleBookPlayback decides whether the action runs. The attempt is logged
     * either way, even when no book is loaded yet.
     */
    private fun tryStartPlaying(episodeId: EpisodeId) {
        val timeBalance = viewModel.timeBalance
        // Index -1 means "the book as a whole". It is resolved to activeEpisodeIndex only for the
        // download check; the player still receives -1 as startEpisodeIndex.
        val isDownloadedEpisode = if (episodeId.episodeIndex == -1) {
            viewModel.checkEpisodeDownloaded(EpisodeId(episodeId.bookId, viewModel.activeEpisodeIndex))
        } else {
            viewModel.checkEpisodeDownloaded(episodeId)
        }

        val isNetworkConnected = viewModel.isNetworkConnected
        val isSubscriptionActive =
            viewModel.canPlayPremiumBooks.value ?: false
        val isAllBookDownloaded = viewModel.isAllBookDownloaded
        val hasAnyOtherDownloadedEpisodes = viewModel.hasAnyOtherDownloadedChapters()

        // The buy dialog opens only when all three hold: toTime() of the balance is zero or less,
        // the loaded book has isBought == false, and premium playback is not true. Example:
        // balance 0, book not bought, no premium gives the buy dialog and no analytics. If the
        // book is not loaded, isBought == false is false, so the check passes.
        if (timeBalance.toTime() <= 0L) {
            if (viewModel.bookModel.value?.isBought == false &&
                viewModel.canPlayPremiumBooks.value != true
            ) {
                openDialogBuyBook()
                return
            }
        }

        // Nothing is shown until the book is loaded. The action opens MainActivity's player with
        // source "book_episode", and fromMiniPlayer is taken from the player's current state.
        viewModel.bookModel.value?.let {
            requireContext().handleBookPlayback(
                rootView = binding?.root,
                isNetworkConnected = isNetworkConnected,
                isAllBookDownloaded = isAllBookDownloaded,
                isDownloadedEpisode = isDownloadedEpisode,
                hasAnyOtherDownloadedEpisodes = hasAnyOtherDownloadedEpisodes,
                isSubscriptionActive = isSubscriptionActive,
                analytics = analytics,
                action = {
                    val player = (requireActivity() as MainActivity).player

                    player.show(
                        "book_episode",
                        true,
                        bookId = it.id,
                        startEpisodeIndex = episodeId.episodeIndex,
                        fromMiniPlayer = player.isMiniPlayer(),
                        isDownloadedEpisode = isDownloadedEpisode,
                    )
                }
            )
        }

        // Logged after handleBookPlayback returns, whether or not it ran the action.
        reportTryStartPlaying(episodeId)
    }

    private fun reportTryStartPlaying(episodeId: EpisodeId) {
        analytics.log {
            AnalyticsEvent.BookTryListen(
                book = bookMeta(episodeId.bookId),
                episodeIndex = episodeId.episodeIndex
            )
        }
    }

    /**
     * The click is reported first, for every state. A running download is cancelled and nothing
     * else happens. Idle and Partial go on to the space check, and every other state stops here.
     */
    fun onClickDownloadBook(state: BookDownloadUiState) {
        viewModel.reportEventOfflineDownloadClicked(
            bookId = bookId,
            isAllBook = true,
            episodeIndex = null,
        )

        when (state) {
            is BookDownloadUiState.Downloading -> {
                viewModel.cancelDownloadingBook()
                return
            }

            is BookDownloadUiState.Idle, is BookDownloadUiState.Partial -> Unit
            else -> {
                return
            }
        }

        // With enough space, the helper gets the purchase, discount and subscription flags and
        // decides the next step. Otherwise an error snackbar on this view reports that storage is
        // full.
        if (viewModel.hasEnoughSpace()) {
            val isSubscriptionActive = viewModel.canPlayPremiumBooks.value == true
            downloadHelper.onDownloadAllBookClicked(
                fragmentManager = childFragmentManager,
                bookId = bookId,
                isSubscriptionActive = isSubscriptionActive,
                isBought = viewModel.bookModel.value?.isBought == true,
                isDiscount = viewModel.isDiscount,
                sourceFrom = "book_episodes"
            )
        } else {
            FlingSnackbar(requireView())
                .showError(
                    message = requireContext().getString(
                        com.valdarix.fling.R.string.offline_mode_storage_is_full
                    )
                )
        }
    }

    /**
     * The view model reports the offline-download click, the helper handles the request, and the
     * analytics event BookEpisodeDownloadClicked is logged whatever the helper does.
     */
    fun onDownloadEpisodeClicked(episodeId: EpisodeId) {
        viewModel.reportEventOfflineDownloadClicked(
            bookId = bookId,
            isAllBook = false,
            episodeIndex = episodeId.episodeIndex,
        )

        val isSubscriptionActive = viewModel.canPlayPremiumBooks.value == true
        downloadHelper.onDownloadEpisodeClicked(
            fragmentManager = childFragmentManager,
            episodeId = episodeId,
            isSubscriptionActive = isSubscriptionActive,
            isBought = viewModel.bookModel.value?.isBought == true,
            isDiscount = viewModel.isDiscount,
            sourceFrom = "book_episodes"
        )
        analytics.log {
            AnalyticsEvent.BookEpisodeDownloadClicked(
                book = bookMeta(bookId),
                episodeIndex = episodeId.episodeIndex
            )
        }
    }

    /**
     * Only the confirmation sheet is shown here. The removal itself happens when that sheet posts
     * "ConfirmRemoveRequestKey" to the listener set in onViewCreated.
     */
    fun onRemoveEpisode(episodeId: EpisodeId) {
        viewModel.reportEventOfflineRemoveClicked(
            bookId = bookId,
            isAllBook = false,
            episodeIndex = episodeId.episodeIndex,
        )
        val dialog = RemoveDownloadBottomDialog.newInstance(
            source = "book_episodes",
            removeAll = false,
            bookId = episodeId.bookId,
            numberChapter = episodeId.episodeIndex
        )
        dialog.showSingle(childFragmentManager, "Remove")
    }

    /**
     * Uses the same flags and time gate as tryStartPlaying and resolves index -1 the same way for
     * the download check. Unlike playback, BookStartRead is logged only inside the action, so it
     * records reads that were allowed.
     */
    private fun onStartReading(episodeId: EpisodeId, isFromStart: Boolean) {
        val isDownloadedEpisode = if (episodeId.episodeIndex == -1) {
            viewModel.checkEpisodeDownloaded(EpisodeId(episodeId.bookId, viewModel.activeEpisodeIndex))
        } else {
            viewModel.checkEpisodeDownloaded(episodeId)
        }

        val isNetworkConnected = viewModel.isNetworkConnected
        val isSubscriptionActive =
            viewModel.canPlayPremiumBooks.value ?: false
        val isAllBookDownloaded = viewModel.isAllBookDownloaded
        val hasAnyOtherDownloadedEpisodes = viewModel.hasAnyOtherDownloadedChapters()

        if (viewModel.timeBalance.toTime() <= 0L) {
            if (viewModel.bookModel.value?.isBought == false &&
                viewModel.canPlayPremiumBooks.value != true
            ) {
                openDialogBuyBook()
                return
            }
        }
        // The reader receives progress as a fraction. Example: chapterProgress 40f is passed as
        // 0.4f, and no progress gives 0f. The playlist dismisses itself after it navigates.
        requireContext().handleBookPlayback(
            rootView = binding?.root,
            isNetworkConnected = isNetworkConnected,
            isAllBookDownloaded = isAllBookDownloaded,
            isDownloadedEpisode = isDownloadedEpisode,
            hasAnyOtherDownloadedEpisodes = hasAnyOtherDownloadedEpisodes,
            isSubscriptionActive = isSubscriptionActive,
            analytics = analytics,
            action = {
                val numberChapter = episodeId.episodeIndex
                findNavController().navigate(
                    com.valdarix.fling.R.id.nav_text_book, bundleOf(
                        "bookId" to bookId,
                        "numberChapter" to numberChapter,
                        "sourceFrom" to "playlist",
                        "fromStart" to isFromStart,
                        "chapterDownloaded" to isDownloadedEpisode,
                        "progress" to (viewModel.episodeProgress.value?.chapterProgress
                            ?: 0f) / 100
                    )
                )
                dismissAllowingStateLoss()

                analytics.log {
                    AnalyticsEvent.BookStartRead(
                        book = bookMeta(bookId),
                        episodeIndex = numberChapter,
                    )
                }
            }
        )
    }

    /**
     * Any crystal shortfall from this unlock comes back through the contentUnlocker's
     * crystalDemandData observed in subscribeUi. The analytics event is logged right after the
     * request, not after the unlock succeeds.
     */
    fun unlockChapter(episodeId: EpisodeId) {
        viewModel.unlockEpisode(episodeId)
        analytics.log {
            AnalyticsEvent.BookUnlockEpisode(
                book = bookMeta(episodeId.bookId),
                episodeIndex = episodeId.episodeIndex,
            )
        }
    }

    /**
     * Opened only by the zero-balance gate, which matches offerType "no_time_left". It opens on
     * the Start page unless a caller passes another page.
     */
    private fun openDialogBuyBook(initPage: BuyBookPage = BuyBookPage.Start) {
        val buyBookDialog = BuyBookBottomSheetDialog.newInstance(
            sourcePurchase = "playlist",
            sourceDialog = "book",
            offerType = "no_time_left",
            initPage = initPage,
            wasDiscountEnabled = viewModel.isDiscount,
            bookId = bookId
        )
        buyBookDialog.showSingle(childFragmentManager, "BuyBookDialog")
    }


    /**
     * Navigates to the book page, then asks the view model to close all dialogs.
     */
    private fun openBook(bookId: String) {
        viewModel.reportEventOpenBook(bookId)
        findNavController().navigateSafe(
            resId = com.valdarix.fling.R.id.nav_book,
            args = bundleOf("bookId" to bookId)
        )
        viewModel.closeAllDialog()
    }

    /**
     * Makes the dialog use the full-screen style.
     */
    override fun getTheme(): Int {
        return com.valdarix.fling.R.style.FullScreenDialogTheme
    }

    /**
     * Dismissing is skipped when the fragment is not attached, because it then has no fragment
     * manager to dismiss through.
     */
    override fun onAutoClose() {
        if (isAdded) {
            dismissAllowingStateLoss()
        }
    }

    /**
     * Calls handleBookPlayback with an empty action, so its own reaction to the flags is the only
     * effect. There is no time gate, and the episode index is checked as given, without resolving
     * -1.
     */
    fun onShowError(episodeId: EpisodeId) {
        val isNetworkConnected = viewModel.isNetworkConnected
        val isSubscriptionActive = viewModel.canPlayPremiumBooks.value ?: false
        val isAllBookDownloaded = viewModel.isAllBookDownloaded
        val hasAnyOtherDownloadedEpisodes = viewModel.hasAnyOtherDownloadedChapters()
        val isDownloadedEpisode = viewModel.checkEpisodeDownloaded(episodeId)

        requireContext().handleBookPlayback(
            rootView = binding?.root,
            isNetworkConnected = isNetworkConnected,
            isAllBookDownloaded = isAllBookDownloaded,
            isDownloadedEpisode = isDownloadedEpisode,
            hasAnyOtherDownloadedEpisodes = hasAnyOtherDownloadedEpisodes,
            isSubscriptionActive = isSubscriptionActive,
            analytics = analytics,
            action = { }
        )
    }

    /**
     * Labels depend on the mix of content. Example: a book with text and audio shows both buttons,
     * labelled book_button_listen and book_button_read. An audio-only book shows only play,
     * labelled book_button_start_listening. Each button's tag holds nextEpisodeIndex, which
     * defaults to 0.
     */
    private fun updateStateBookButtons(
        binding: FragmentPlaylistBinding,
        bookModel: BookWithBookmark?,
        playOnClickListener: View.OnClickListener,
        readOnClickListener: View.OnClickListener,
        nextEpisodeIndex: Int = 0
    ) {
        val hasTextAndAudio = bookModel?.hasText == true && bookModel.hasAudio
        val hasAudio = bookModel?.hasAudio == true
        val hasText = bookModel?.hasText == true

        val textPlayButton = if (hasTextAndAudio) {
            requireContext().getString(
                com.valdarix.fling.R.string.book_button_listen
            )
        } else {
            requireContext().getString(
                com.valdarix.fling.R.string.book_button_start_listening
            )
        }

        val textReadButton = if (hasTextAndAudio) {
            requireContext().getString(
                com.valdarix.fling.R.string.book_button_read
            )
        } else {
            requireContext().getString(
                com.valdarix.fling.R.string.book_button_start_reading
            )
        }

        with(binding.bookPlayButton) {
            text = textPlayButton
            isVisible = hasAudio
            tag = nextEpisodeIndex
            setOnClickListener(playOnClickListener)
        }
        with(binding.bookReadButton) {
            text = textReadButton
            isVisible = hasText
            tag = nextEpisodeIndex
            setOnClickListener(readOnClickListener)
        }
    }

    /**
     * newInstance builds an instance with "bookId" in its arguments, which onCreate reads back.
     */
    companion object {
        fun newInstance(bookId: String): PlaylistFragment {
            return PlaylistFragment().apply {
                arguments = bundleOf("bookId" to bookId)
            }
        }
    }
}
