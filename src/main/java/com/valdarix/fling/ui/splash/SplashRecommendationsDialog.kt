/*
 * Shows one recommended book in a full-screen dialog and lets the user start it by audio or text,
 * open its page, or close. The view is inflated and fitted to the screen, a progress bar shows
 * while the load start time is stored on the view model, and then the dialog observes the view
 * model's book. A non-null book fills the layout, swaps progress for content and logs how long
 * loading took. A null book shows an error snackbar. Both start actions first ask the view model
 * whether the book can be started. If not, they open the buy sheet and keep the dialog open; if
 * so, they hand off to the player or the text reader and dismiss.
 */
package com.valdarix.fling.ui.splash

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.Color
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.valdarix.fling.MainActivity
import com.valdarix.fling.R
import com.valdarix.fling.abtest.MlRecommendationsAnalytics
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.databinding.DialogSplashRecommendationsBinding
import com.valdarix.fling.domain.data.BookWithBookmark
import com.valdarix.fling.domain.manager.FlingTimeBalanceManager
import com.valdarix.fling.feature.auto_close_dialogs.CloseableDialog
import com.valdarix.fling.feature.buy_book.BuyBookBottomSheetDialog
import com.valdarix.fling.feature.buy_book.BuyBookPage
import com.valdarix.fling.ui.FlingSnackbar
import com.valdarix.fling.ui.adapter.RecsCategoriesAdapter
import com.valdarix.fling.ui.book.helper.EpisodeListParent
import com.valdarix.fling.utils.showSingle
import com.valdarix.fling.utils.getAttrColor
import com.valdarix.fling.utils.getAttrFont
import com.valdarix.fling.utils.dpToPxInt
import com.valdarix.fling.utils.formatShortForm
import com.valdarix.fling.utils.loadImage
import com.valdarix.fling.utils.MarginItemDecoration
import com.valdarix.fling.utils.navigateSafe
import com.valdarix.fling.utils.applySystemBarsPaddings
import com.valdarix.fling.utils.isSmallScreen
import com.valdarix.fling.widget.dp
import com.valdarix.fling.widget.TitleWithIcon
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import com.valdarix.fling.utils.updateContentWarningsUi

@AndroidEntryPoint(DialogFragment::class)
class SplashRecommendationsDialog : Hilt_SplashRecommendationsDialog(),
    EpisodeListParent, CloseableDialog {

    /**
     * Nullable view binding. Helpers reach it through ?.let, so they do nothing when it is unset.
     */
    private var binding: DialogSplashRecommendationsBinding? = null
    private val viewModel: SplashRecommendationsViewModel by viewModels()
    /**
     * One adapter is created lazily and reused; each observed book replaces its items through
     * setItems.
     */
    private val categoriesAdapter by lazy { RecsCategoriesAdapter() }
    @Inject
    lateinit var timeBalanceManager: FlingTimeBalanceManager
    @Inject
    lateinit var mlRecommendationsAnalytics: MlRecommendationsAnalytics

    @Inject
    lateinit var analytics: SwissKnifeAnalytics

    override fun getTheme(): Int {
        return R.style.FullScreenDialogTheme
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The root is not attached here because the dialog attaches it itself. The small-screen
        // tweak runs before the binding is stored.
        val b = DialogSplashRecommendationsBinding.inflate(inflater, container, false)
        updateViewForSmallScreen(b)
        binding = b
        binding?.root?.applySystemBarsPaddings()
        // The binding was assigned from b just above, so root is present at this point.
        return binding?.root!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.let {
            showHideProgress(it, true)
            // The start time is recorded before subscribing, so the first book emission can be
            // measured against it.
            viewModel.startTimeLoadingBooksSplash = System.currentTimeMillis()
            setupAdapter(it)
            setupListeners(it)
        }
        subscribeUi(viewModel)
    }

    private fun updateViewForSmallScreen(b: DialogSplashRecommendationsBinding) {
        // On small screens the image guideline moves to 35% of the parent. The params are assigned
        // back so the change takes effect.
        if(requireContext().isSmallScreen()) {
            with(b.guidelineImage.layoutParams as ConstraintLayout.LayoutParams) {
                guidePercent = 0.35f
                b.guidelineImage.layoutParams = this
            }
        }
    }

    private fun setupListeners(b: DialogSplashRecommendationsBinding) {
        // The start is reported on tap, even if the buy sheet opens instead of playback.
        b.bookPlayButton.setOnClickListener {
            reportSplashRecommendationStart()
            tryStartPlaying()
        }
        b.bookReadButton.setOnClickListener {
            reportSplashRecommendationStart()
            onStartReading(0)
        }
        // The close is logged even when no book has loaded, so the id may be null.
        b.closeButton.setOnClickListener {
            reportSplashRecommendationClose()
            dismissAllowingStateLoss()
        }
        b.bookName.setOnClickListener {
            // The id may be null if the title is tapped before a book arrives.
            openBook(viewModel.bookModel.value?.id)
        }
    }

    private fun reportSplashRecommendationClose() {
        val bookId = viewModel.bookModel.value?.id
        analytics.log { splashRecommendationClose(bookId) }
    }

    private fun reportSplashRecommendationStart() {
        // Start events are sent only once a book with an id has loaded.
        viewModel.bookModel.value?.id?.let { id ->
            mlRecommendationsAnalytics.onBookUserAction(
                bookId = id,
                isSplash = true
            )
            analytics.log { splashRecommendationStart(id) }
        }
    }

    private fun setupAdapter(b: DialogSplashRecommendationsBinding) {
        // The root is used as a list: a margin decoration is added and the categories adapter is
        // attached.
        b.bookThemesLayout.root.apply {
            addItemDecoration(
                MarginItemDecoration(
                    24.dpToPxInt(),
                    24.dpToPxInt(),
                    2.dpToPxInt()
                )
            )
            adapter = categoriesAdapter
        }
    }

    private fun subscribeUi(viewModel: SplashRecommendationsViewModel) {
        // Bound to the view lifecycle, so updates stop when the view is destroyed. On null the
        // progress bar stays visible and only the snackbar appears.
        viewModel.bookModel.observe(viewLifecycleOwner) { book: BookWithBookmark? ->
            if (book != null) {
                analytics.log { splashRecommendationShown(book, this@SplashRecommendationsDialog) }
                binding?.let {
                    setData(it, book)
                    updateStartBookButtons(it, book)
                }
                showHideProgress(binding, false)
                // This runs on every non-null emission, but the timing fields are reset after the
                // first report, so later emissions log nothing.
                reportAnalyticsLoadBooksRecommend(book.id)
            } else {
                FlingSnackbar(requireView())
                    .showError(requireContext().getString(R.string.snack_failed_to_load_data))
            }
        }
    }

    private fun updateStartBookButtons(b: DialogSplashRecommendationsBinding, bookModel: BookWithBookmark) {
        // Both start buttons share the brand colour.
        val primaryColor =
            requireContext().getAttrColor(R.attr.contentMainBrand)

        bookModel.isPremium()
        b.bookPlayButton.backgroundTintList = ColorStateList.valueOf(primaryColor)
        // Short labels are used when both formats exist; otherwise the labels read as a single
        // start action. Each button is shown only for the format it opens, so an audio-only book
        // shows just the play button.
        if (bookModel.hasText && bookModel.hasAudio) {
            b.bookPlayButton.text = getString(R.string.book_button_listen)
            b.bookReadButton.text = getString(R.string.book_button_read)
        } else {
            b.bookPlayButton.text = getString(R.string.book_button_start_listening)
            b.bookReadButton.text = getString(R.string.book_button_start_reading)
        }
        b.bookReadButton.backgroundTintList = ColorStateList.valueOf(primaryColor)
        b.bookPlayButton.isVisible = bookModel.hasAudio
        b.bookReadButton.isVisible = bookModel.hasText
    }

    private fun setData(b: DialogSplashRecommendationsBinding, book: BookWithBookmark) {
        // The position is one-based: a book at index 2 in the series list gives 3, shown as "3 of
        // N". An id missing from the list gives -1 + 1 = 0.
        val bookSeriesIndex = book.bookSeries.books.indexOf(book.id) + 1
            b.ivBookRecommendation.loadImage(book.imageRef)
        b.bookName.setContent {
            TitleWithIcon(
                title = book.title,
                icon = R.drawable.arrow_25,
                fontRes = requireContext().getAttrFont(com.valdarix.fling.core.ui.R.attr.font_700),
                fontSize = 25.dp,
                color = Color(requireContext().getAttrColor(R.attr.contentMainPrimary))
            )
        }
        b.content.text = book.info
        b.bookRating.text = book.rating.formatShortForm()
        b.bookViews.text = book.viewCount.formatShortForm()
        categoriesAdapter.setItems(book.bookCats)

        // Hidden when there are no warnings or both warning lists are present but empty
        b.contentWarnings.isGone = book.contentWarnings == null ||
            (book.contentWarnings?.endings?.isEmpty() == true && book.contentWarnings?.triggers?.isEmpty() == true)
        // Fills the two pairs of perk and warning views from the warning data.
        book.contentWarnings?.let {
            it.updateContentWarningsUi(
                b.perks1,
                b.warningsFirst,
                b.perks2,
                b.warningsSecond
            )
        }

        // The opening is logged only when the card is currently hidden. Each toggle also rotates
        // the arrow a further 180 degrees, so the arrow flips in step with the card.
        b.contentWarnings.setOnClickListener {
            if (b.warningsCard.isGone) {
                analytics.log { contentWarningsOpened(book) }
            }
            b.warningsCard.isGone = !b.warningsCard.isGone
            b.icArrowWarning.rotation = b.icArrowWarning.rotation + 180
        }

        // Toggles the card and arrow the same way as the header, but logs nothing.
        b.btnCloseWarning.setOnClickListener {
            b.warningsCard.isGone = !b.warningsCard.isGone
            b.icArrowWarning.rotation = b.icArrowWarning.rotation + 180
        }

        b.spicinessLevel.setActiveCountSpicy(book.spiceLevel)

        // The badge text is always set, but the badge is hidden when the series is empty.
        with(book.bookSeries) {
            b.bookTileBadgeBookSeries.text = getString(
                R.string.text_x_of_y, bookSeriesIndex, books.size)
            b.bookTileBadgeBookSeries.isGone = this.isEmpty()
        }
    }

    /**
     * Progress and content are mutually exclusive: one is visible while the other is gone.
     */
    private fun showHideProgress(b: DialogSplashRecommendationsBinding?, isVisibleProgress: Boolean) {
        b?.progressBooksSplash?.isVisible = isVisibleProgress
        b?.containerSplashBook?.isGone = isVisibleProgress
    }

    private fun reportAnalyticsLoadBooksRecommend(bookId: String?) {
        viewModel.endTimeLoadingBooksSplash = System.currentTimeMillis()
        // A zero start means this load was already reported. For example, start 1000 and end 1750
        // gives a logged duration of 750 ms.
        if (viewModel.startTimeLoadingBooksSplash > 0) {
            val duration = viewModel.endTimeLoadingBooksSplash - viewModel.startTimeLoadingBooksSplash
            analytics.log {
                loadBooksRecommend(bookId, duration)
            }
        }

        // Both fields are reset so a repeat emission cannot log a second duration.
        viewModel.startTimeLoadingBooksSplash = 0L
        viewModel.endTimeLoadingBooksSplash = 0L
    }

    /**
     * Does nothing when no book is loaded. If the book can't be started, the buy sheet opens and
     * the dialog stays. Otherwise the player is shown for this book at the given index, keeping
     * its current mini-player state, and the dialog is dismissed.
     */
    override fun tryStartPlaying(index: Int) {
        viewModel.bookModel.value?.let { book ->
            if (viewModel.canNotStartBook()) {
                openDialogBuyBook("recommendation_splash", book.id)
                return
            }
            val player = (requireActivity() as MainActivity).player
            player.show("recommendation_splash", true, book.id, index, player.isMiniPlayer())
            dismissAllowingStateLoss()
        }
    }

    override fun onStartReading(numberChapter: Int, fromStart: Boolean) {
        // The start check runs before the book null check, so the buy sheet can open with a null
        // id.
        if (viewModel.canNotStartBook()) {
            openDialogBuyBook("recommendation_splash", viewModel.bookModel.value?.id)
            return
        }
        viewModel.bookModel.value?.let {
            // Opens the text reader with the book id and the splash source tag, then dismisses.
            findNavController().navigate(R.id.nav_text_book, bundleOf( "bookId" to it.id,
                "sourceFrom" to "recommendation_splash"))
            dismissAllowingStateLoss()
        }
    }

    override fun unlockChapter(episodeIndex: Int) {
    }

    override fun onDownloadEpisodeClicked(index: Int) {
    }


    /**
     * Shown on the child fragment manager under a fixed tag. The discount flag comes from the view
     * model.
     */
    private fun openDialogBuyBook(sourceFrom: String, bookId: String?) {
        BuyBookBottomSheetDialog.newInstance(
            sourceFrom,
            "book_recommendation",
            "book_recommendation",
            initPage = BuyBookPage.Start,
            wasDiscountEnabled = viewModel.isWheelDiscountEnableForOffer(),
            bookId = bookId
        ).showSingle(childFragmentManager, "BuyBookDialog")
    }

    /**
     * Navigates to the book screen with a possibly null id. Instead of dismissing itself, it asks
     * the view model to close all dialogs.
     */
    private fun openBook(bookId: String?) {
        viewModel.reportEventOpenBook(bookId)
        findNavController().navigateSafe(
            R.id.nav_book,
            bundleOf("bookId" to bookId)
        )
        viewModel.closeAllDialog()
    }

    override fun onAutoClose() {
        // Auto-close can arrive when the fragment is not attached, so it dismisses only while
        // added.
        if (isAdded) {
            dismissAllowingStateLoss()
        }
    }

}
