/*
 * Shows a bottom-sheet recommendation for a single book and lets the user read it, listen to it,
 * open its details or close the sheet. All book data comes from SplashRecommendationsViewModel's
 * bookModel LiveData. subscribeUi fills the layout and sets the buttons whenever that model
 * changes. Read and listen first check the time balance and open the buy-book sheet if it is
 * spent; otherwise they navigate or start the player and then dismiss. Each dismissal posts a
 * fragment result so the host can react.
 */
package com.valdarix.fling.ui.splash

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.Color
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.valdarix.fling.MainActivity
import com.valdarix.fling.R
import com.valdarix.fling.abtest.MlRecommendationsAnalytics
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.databinding.DialogRecommendNotFitBinding
import com.valdarix.fling.domain.data.BookWithBookmark
import com.valdarix.fling.domain.data.toTime
import com.valdarix.fling.domain.manager.FlingRemoteConfig
import com.valdarix.fling.feature.auto_close_dialogs.CloseableDialog
import com.valdarix.fling.feature.buy_book.BuyBookBottomSheetDialog
import com.valdarix.fling.feature.buy_book.BuyBookPage
import com.valdarix.fling.ui.book.helper.EpisodeListParent
import com.valdarix.fling.utils.dpToPxInt
import com.valdarix.fling.utils.formatShortForm
import com.valdarix.fling.utils.getAttrColor
import com.valdarix.fling.utils.getAttrFont
import com.valdarix.fling.utils.loadImage
import com.valdarix.fling.utils.navigateSafe
import com.valdarix.fling.utils.showSingle
import com.valdarix.fling.widget.TitleWithIcon
import com.valdarix.fling.widget.getDp
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(BottomSheetDialogFragment::class)
class RecommendationBookNotFitDialog : Hilt_RecommendationBookNotFitDialog(), EpisodeListParent,
    CloseableDialog {

    /**
     * Scoped to this fragment, so the view-logged flag and book model survive view recreation but
     * not removal of the dialog.
     */
    private val viewModel: SplashRecommendationsViewModel by viewModels()

    @Inject
    lateinit var remoteConfig: FlingRemoteConfig

    @Inject
    lateinit var mlRecommendationsAnalytics: MlRecommendationsAnalytics

    @Inject
    lateinit var analytics: SwissKnifeAnalytics

    /**
     * Set in onCreateView and cleared in onDestroyView; the observer checks it for null so late
     * updates don't touch a destroyed view.
     */
    private var binding: DialogRecommendNotFitBinding? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        if (dialog is BottomSheetDialog) {
            // Opens the sheet with 520dp visible; this only applies when the framework dialog
            // really is a BottomSheetDialog.
            dialog.behavior.peekHeight = 520.dpToPxInt()
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogRecommendNotFitBinding.inflate(inflater, container, false)
        // The close event is logged only when a book has loaded, but the sheet is dismissed in
        // every case.
        binding!!.closeBtn.setOnClickListener {
            viewModel.bookModel.value?.let { book ->
                analytics.log {
                    closeLogAction(
                        this@RecommendationBookNotFitDialog,
                        book
                    )
                }
            }
            dismissAllowingStateLoss()
        }
        // Records the user's start and logs it before tryStartPlaying runs, so the action is
        // counted even when the buy sheet is shown instead of the player.
        binding!!.bookPlayButton.setOnClickListener {
            viewModel.bookModel.value?.let { book ->
                mlRecommendationsAnalytics.onBookUserAction(
                    bookId = book.id,
                    userStarted = true
                )
                analytics.log {
                    bookPlayLogAction(
                        this@RecommendationBookNotFitDialog,
                        book
                    )
                }
            }
            tryStartPlaying()
        }
        binding!!.bookReadButton.setOnClickListener {
            viewModel.bookModel.value?.let { book ->
                mlRecommendationsAnalytics.onBookUserAction(
                    bookId = book.id,
                    userStarted = true
                )
                analytics.log {
                    bookReadLogAction(
                        this@RecommendationBookNotFitDialog,
                        book
                    )
                }
            }
            // Reading always starts from chapter index 0.
            onStartReading(0)
        }
        // The card and the title both open the book details screen.
        binding!!.bookCard.setOnClickListener {
            openBook(viewModel.bookModel.value?.id)
        }
        binding!!.bookName.setOnClickListener {
            openBook(viewModel.bookModel.value?.id)
        }
        subscribeUi()
        return binding!!.root
    }

    override fun onStartReading(numberChapter: Int, fromStart: Boolean) {
        // The buy sheet opens only when all three hold: the balance has run out, the book is not
        // bought, and premium play is not allowed. A null book or a null premium flag counts as
        // not bought or not allowed. For example, with a zero balance, isBought false and
        // canPlayPremiumBooks null, the buy sheet opens.
        if (viewModel.timeBalance.toTime() <= 0 && viewModel.bookModel.value?.isBought != true && viewModel.canPlayPremiumBooks.value != true) {
            openDialogBuyBook("no_time_left", viewModel.bookModel.value?.id)
            return
        }

        // If the book hasn't loaded, nothing happens and the sheet stays open.
        viewModel.bookModel.value?.let {
            findNavController().navigate(
                R.id.nav_text_book,
                bundleOf(
                    "bookId" to it.id,
                    "sourceFrom" to "book_recommendation"
                )
            )
            dismissAllowingStateLoss()
        }
    }

    override fun tryStartPlaying(index: Int) {
        val time = viewModel.timeBalance
        // Returns silently when no book is loaded, so the buy sheet is never shown without a book
        // id.
        val book = viewModel.bookModel.value ?: return
        if (time.toTime() <= 0 && !book.isBought && viewModel.canPlayPremiumBooks.value != true) {
            openDialogBuyBook("no_time_left", book.id)
            return
        }
        val player = (requireActivity() as MainActivity).player
        // Passes the player's current mini-player state back in, so showing the book keeps that
        // state.
        player.show("book_recommendation", true, book.id, index, player.isMiniPlayer())
        dismissAllowingStateLoss()
    }

    private fun subscribeUi() {

        // The view event is logged once per view model, because the viewLogged flag lives there
        // and not in the view.
        viewModel.bookModel.observe(viewLifecycleOwner) { book ->
            if (!viewModel.viewLogged) {
                viewModel.viewLogged = true
                viewModel.bookModel.value?.let { book ->
                    analytics.log {
                        viewLogAction(
                            this@RecommendationBookNotFitDialog,
                            book
                        )
                    }
                }
            }
            if (book != null && binding != null) {
                setData(binding!!, book)
                updateStartBookButtons(binding!!, book)
            }
        }


    }

    private fun updateStartBookButtons(view: DialogRecommendNotFitBinding, book: BookWithBookmark) {
        // A book with both formats gets the short "listen" and "read" labels. A single-format book
        // gets the "start" labels. Each button is shown only when its format exists, so a book
        // with neither format shows no buttons.
        if (book.hasText && book.hasAudio) {
            view.bookPlayButton.text = this.getString(R.string.book_button_listen)
            view.bookReadButton.text =
                this.getString(R.string.book_button_read)    // read and listen
        } else {
            view.bookPlayButton.text =
                this.getString(R.string.book_button_start_listening)  // only listen
            view.bookReadButton.text = this.getString(R.string.book_button_start_reading)// only read
        }
        view.bookPlayButton.isVisible = book.hasAudio
        view.bookReadButton.isVisible = book.hasText
    }

    private fun setData(
        view: DialogRecommendNotFitBinding,
        book: BookWithBookmark
    ) {
        // Gives the 1-based position in the series. If the id is not in the list, indexOf returns
        // -1 and the number becomes 0. For example, the third id of five shows "3 of 5".
        val currentSeriesNumber = book.bookSeries.books.indexOf(book.id) + 1
        view.image.loadImage(book.imageRef)
        // Falls back to the full info when the short info is empty.
        view.desc.text = book.shortInfo.ifEmpty { book.info }
        view.bookRating.text = book.rating.formatShortForm()
        view.bookViews.text = book.viewCount.formatShortForm()
        view.bookNewBadge.isVisible = book.isBookNew
        view.spicinessLevel.setActiveCountSpicy(book.spiceLevel)
        view.bookTileBadgeBookSeries.text = getString(
            R.string.text_x_of_y,
            currentSeriesNumber,
            book.bookSeries.books.size
        )
        // The badge is hidden whenever the series reports empty, whatever number was computed
        // above.
        view.bookTileBadgeBookSeries.isGone = book.bookSeries.isEmpty()

        // The title is drawn with Compose and takes its font and color from theme attributes of
        // the current context.
        view.bookName.setContent {
            TitleWithIcon(
                title = book.title,
                icon = R.drawable.arrow_25,
                fontRes = getAttrFont(
                    requireContext(),
                    com.valdarix.fling.core.ui.R.attr.font_700
                ),
                fontSize = getDp(20),
                color = Color(requireContext().getAttrColor(com.valdarix.fling.R.attr.contentMainPrimary))
            )
        }
    }

    /**
     * Uses the child fragment manager, so the buy sheet is owned by this dialog and shown under
     * the tag "BuyBookDialog".
     */
    private fun openDialogBuyBook(source: String, bookId: String?) {
        BuyBookBottomSheetDialog.newInstance(
            sourcePurchase = source,
            sourceDialog = "book_recommendation",
            offerType = "book_recommendation",
            initPage = BuyBookPage.Start,
            wasDiscountEnabled = viewModel.isWheelDiscountEnableForOffer(),
            bookId = bookId
        ).showSingle(childFragmentManager, "BuyBookDialog")
    }

    /**
     * Required by EpisodeListParent, but has no effect in this dialog.
     */
    override fun onDownloadEpisodeClicked(index: Int) {
    }

    /**
     * Required by EpisodeListParent, but has no effect in this dialog.
     */
    override fun unlockChapter(episodeIndex: Int) {
    }

    /**
     * The book id may be null and is passed on unchanged. After navigating, the view model closes
     * all dialogs, not just this one.
     */
    private fun openBook(bookId: String?) {
        viewModel.reportEventOpenBook(bookId)
        findNavController().navigateSafe(
            R.id.nav_book, bundleOf(
                "bookId" to bookId
            )
        )
        viewModel.closeAllDialog()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Fires on every dismissal, whether from close, navigation or auto-close, and sends an
        // empty bundle under "book_recommendation_dismissed".
        setFragmentResult("book_recommendation_dismissed", bundleOf())
    }

    override fun onDestroyView() {
        // Releases the binding before the view is destroyed, so the view can be garbage-collected
        // while the fragment lives on.
        this@RecommendationBookNotFitDialog.binding = null
        super.onDestroyView()
    }

    companion object {
        /**
         * Stores the previous book id in the arguments under the key "prevBookId".
         */
        fun newInstance(prevBookId: String) =
            RecommendationBookNotFitDialog().apply {
                arguments = bundleOf(
                    "prevBookId" to prevBookId
                )
            }
    }

    override fun onAutoClose() {
        // Skips the dismiss when the fragment is no longer attached, because dismissing a detached
        // fragment has no manager to act on.
        if (isAdded) {
            dismissAllowingStateLoss()
        }
    }
}
