/*
 * Shows one recommended book as a page inside a pager hosted by RecommendationAfterBookDialog. The
 * page takes the book at its position from a view model it shares with that dialog. onCreateView
 * reads the position and lastRead arguments, then setupUi fills the title, stats, content
 * warnings, categories and start buttons from that entry. Touches on the info text go through a
 * BookPagerSwipeHelper, which either scrolls the text or asks the parent dialog to start, stop or
 * carry out a pager swipe. Clicks on the title and start buttons report analytics and then hand
 * off to navigation or the view model.
 */
package com.valdarix.fling.feature.recommendations_after_book

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.Color
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.core.ui.R
import com.valdarix.fling.databinding.FragmentRecommendationBookBinding
import com.valdarix.fling.domain.data.BookWithBookmark
import com.valdarix.fling.feature.on_boarding.BookPagerSwipeHelper
import com.valdarix.fling.feature.on_boarding.coerceScrollYBy
import com.valdarix.fling.feature.recommendations_after_book.models.ReasonBook
import com.valdarix.fling.feature.recommendations_after_book.models.RecommendationBook
import com.valdarix.fling.ui.adapter.RecsCategoriesAdapter
import com.valdarix.fling.utils.colorSpanned
import com.valdarix.fling.utils.dpToPxInt
import com.valdarix.fling.utils.formatShortForm
import com.valdarix.fling.utils.getAttrColor
import com.valdarix.fling.utils.getAttrFont
import com.valdarix.fling.utils.isSmallScreen
import com.valdarix.fling.utils.navigateSafe
import com.valdarix.fling.widget.TitleWithIcon
import com.valdarix.fling.widget.getDp
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import com.valdarix.fling.utils.updateContentWarningsUi

@AndroidEntryPoint(Fragment::class)
class RecommendationBookFragment : Hilt_RecommendationBookFragment() {

    companion object {
        /**
         * The "position" and "lastRead" keys must match the ones read in onCreateView, where
         * missing values fall back to 0 and false.
         */
        fun newInstance(position: Int, isLastRead: Boolean): RecommendationBookFragment {
            val args = Bundle()
            args.putInt("position", position)
            args.putBoolean("lastRead", isLastRead)
            val fragment = RecommendationBookFragment()
            fragment.arguments = args
            return fragment
        }
    }

    @Inject
    lateinit var analytics: SwissKnifeAnalytics

    /**
     * Set in onCreateView, so any read of binding before that throws through the !! in its getter.
     */
    private var _binding: FragmentRecommendationBookBinding? = null
    private val binding: FragmentRecommendationBookBinding
        get() = _binding!!

    /**
     * Scoped to the parent fragment, so every page in the pager shares one view model instance and
     * its recommendedBooks list. requireParentFragment throws if this fragment is not hosted as a
     * child fragment.
     */
    private val viewModel: RecommendationAfterBookViewModel by viewModels(ownerProducer = { requireParentFragment() })
    private val themeAdapter = RecsCategoriesAdapter()
    private var isLastRead: Boolean = false
    private var position: Int = 0
    private var linesChanged = false

    /**
     * Throws ClassCastException when the parent is any other fragment type. The swipe callbacks
     * resolve it each time they run.
     */
    private val parent: RecommendationAfterBookDialog
        get() = this.parentFragment as RecommendationAfterBookDialog

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentRecommendationBookBinding.inflate(inflater, container, false)
        // Both arguments are read before setupUi because it indexes the recommendation list by
        // position and sets button visibility from isLastRead.
        position = requireArguments().getInt("position", 0)
        isLastRead = requireArguments().getBoolean("lastRead", false)
        setupUi()
        subscribeUi()
        return binding.root
    }

    private fun setupUi() {
        // Created first because the info text's touch listener captures this helper.
        val eventHelper = createMotionEventHelper()

        setLayoutParamsInfoBook()

        // getOrNull skips the whole book section if the list is not loaded yet or position is past
        // its end. In that case only the small-screen guideline change below still runs.
        viewModel.recommendedBooks.value?.getOrNull(position)?.let { recommendation ->
            recommendation.book.let { book ->
                binding.bookTitle.apply {
                    // bookTitle is a Compose host. The title is drawn with an arrow icon, and its
                    // font and color are resolved from theme attributes at composition time.
                    setContent {
                        TitleWithIcon(
                            title = book.title,
                            icon = com.valdarix.fling.R.drawable.arrow_25,
                            fontRes = requireContext().getAttrFont(R.attr.font_700),
                            fontSize = getDp(25),
                            color = Color(requireContext().getAttrColor(com.valdarix.fling.R.attr.contentMainPrimary))
                        )
                    }

                    setOnClickListener {
                        openBook(book.id)
                    }
                }
                binding.bookInfo.text = book.info
                binding.spicinessLevel.setActiveCountSpicy(book.spiceLevel)
                binding.bookRating.text = book.rating.formatShortForm()
                binding.bookViews.text = book.viewCount.formatShortForm()
                // no-op listener so clicks on the card don't reach the views below it
                binding.warningsCard.setOnClickListener {

                }
                // hidden when there are no warnings or both lists are empty
                binding.contentWarnings.isGone = book.contentWarnings == null ||
                        (book.contentWarnings?.endings?.isEmpty() == true
                                && book.contentWarnings?.triggers?.isEmpty() == true)
                // Fills the two rows of trigger and ending chips only when a warnings object
                // exists. Visibility of the header was already decided above.
                book.contentWarnings?.let {
                    updateContentWarningsUi(
                        cw = it,
                        firstRowTriggers = binding.perks1,
                        firstRowTextView = binding.warningsFirst,
                        secondRowTriggers = binding.perks2,
                        secondRowTextView = binding.warningsSecond
                    )
                }

                // Each click flips the card's visibility. Analytics is logged only on the opening
                // click, because isGone is checked before the flip. The arrow's rotation keeps
                // adding 180, so after two clicks it reads 360 and looks as it did at the start.
                binding.contentWarnings.setOnClickListener {
                    if (binding.warningsCard.isGone) {
                        analytics.log(book.logRecommendationBook())
                    }
                    binding.warningsCard.isGone = !binding.warningsCard.isGone
                    binding.icArrowWarning.rotation = binding.icArrowWarning.rotation + 180
                }
                // Flips the same card and arrow state as the header but logs nothing, which keeps
                // the arrow in step with the card.
                binding.btnCloseWarning.setOnClickListener {
                    binding.warningsCard.isGone = !binding.warningsCard.isGone
                    binding.icArrowWarning.rotation = binding.icArrowWarning.rotation + 180
                }
                binding.titleAfterBook.text =
                    getRecommendationTitle(recommendation.reason, recommendation.subString)

                binding.bookViews.setCompoundDrawablesWithIntrinsicBounds(
                    getDrawableViews(), null, null, null
                )

                // The touch listener below returns true for every event, so text scrolling happens
                // through the helper's move callback rather than this movement method's own touch
                // handling.
                binding.bookInfo.movementMethod = ScrollingMovementMethod()
                binding.bookInfo.setOnTouchListener { _, event ->
                    eventHelper.onTouch(event)
                    // the touch is always consumed
                    true
                }

                binding.titleAfterBook.visibility = View.VISIBLE
                setupAdapterThemes(book)
                // Only SERIES recommendations get the "continue" labels; every other reason shows
                // "start".
                updateStartBookButtons(getContinueListening(recommendation.reason), book.hasText)

                // Both buttons report the same event name; the view model picks the book by
                // position.
                binding.bookPlayButton.setOnClickListener {
                    reportAnalytics("Recommendation_Start_Clicked", recommendation, position)
                    viewModel.startListening(position)
                }
                binding.bookReadButton.setOnClickListener {
                    reportAnalytics("Recommendation_Start_Clicked", recommendation, position)
                    viewModel.startReading(position)
                }
            }
        }

        // On small screens the guideline is moved to 42.5% of the layout height.
        if (isSmallScreen(requireContext())) {
            val params = binding.topHorizontal05.layoutParams as ConstraintLayout.LayoutParams
            params.guidePercent = 0.425f
            binding.topHorizontal05.layoutParams = params
        }
    }

    private fun createMotionEventHelper(): BookPagerSwipeHelper {
        // Down tells the parent a swipe may start and up tells it the swipe ended. A move also
        // ends the pager swipe and scrolls the info text by the move amount through
        // coerceScrollYBy. A swipe that is not at the end makes the parent swipe its pager in the
        // given direction.
        return BookPagerSwipeHelper(
            doOnSwipeToNotEnd = { direction ->
                parent.onSwipeViewPagerProgrammatically(direction)
            }, doOnTouchMove = {
                parent.onEndSwipePager()
                binding.bookInfo.coerceScrollYBy(it.toInt())
            }, doOnTouchDown = {
                parent.onStartSwipePager()
            }, doOnTouchUp = {
                parent.onEndSwipePager()
            })
    }

    private fun setLayoutParamsInfoBook() {
        val params = binding.bookTitle.layoutParams as ConstraintLayout.LayoutParams
        // 25dp margins on the left and right, none on the top or bottom.
        params.setMargins(dpToPxInt(25), dpToPxInt(0), dpToPxInt(25), 0)
        binding.bookTitle.layoutParams = params
    }

    private fun updateStartBookButtons(isContinue: Boolean, bookHasText: Boolean) {
        binding.bookPlayButton.text = getString(
            if (isContinue) com.valdarix.fling.R.string.book_button_continue_listening
            else com.valdarix.fling.R.string.book_button_start_listening
        )
        binding.bookReadButton.text = getString(
            if (isContinue) com.valdarix.fling.R.string.book_button_continue_reading
            else com.valdarix.fling.R.string.book_button_start_reading
        )
        // Exactly one button is visible in every case. If not last read, Play shows. If last read
        // and the book has text, only Read shows. If last read and the book has no text, Play
        // shows again.
        binding.bookPlayButton.isVisible = !isLastRead || !bookHasText
        binding.bookReadButton.isVisible = bookHasText && isLastRead
    }

    private fun updateInfoTextVisibleLinesAmount(): Boolean {
        if (!linesChanged) {
            val height = binding.bookInfo.height
            val scrollY = binding.bookInfo.scrollY
            try {
                val lineForVertical = binding.bookInfo.layout.getLineForVertical(scrollY + height)
                binding.bookInfo.maxLines = lineForVertical
                binding.bookInfo.ellipsize = TextUtils.TruncateAt.END
                linesChanged = true
            } catch (e: Exception) {
                Log.d("FlingOnboarding", e.message.toString())
            }
        }
        return true
    }

    private fun setupAdapterThemes(book: BookWithBookmark) {
        // The adapter is attached before items are set, so the list renders once the adapter is
        // notified.
        binding.bookThemesLayout.root.adapter = themeAdapter
        themeAdapter.setItems(book.bookCats)
    }

    private fun subscribeUi() {
    }

    /**
     * Reports the open and navigates to nav_book with the bookId argument. It then asks the view
     * model to close all dialogs, so the recommendation dialog does not stay over the book screen.
     */
    private fun openBook(bookId: String) {
        viewModel.reportEventOpenBook(bookId)
        findNavController().navigateSafe(
            resId = com.valdarix.fling.R.id.nav_book, args = bundleOf("bookId" to bookId)
        )
        viewModel.closeAllDialog()
    }

    private fun getDrawableViews(): Drawable? =
        ContextCompat.getDrawable(
            requireContext(), com.valdarix.fling.R.drawable.icon_only_audio
        )

    private fun getBackgroundScreen() =
        when (position) {
            0 -> com.valdarix.fling.R.drawable.bg_recommend_0
            1 -> com.valdarix.fling.R.drawable.bg_recommend_1
            2 -> com.valdarix.fling.R.drawable.bg_recommend_2
            else -> com.valdarix.fling.R.drawable.bg_recommend_1
        }

    /**
     * The when has no else branch, so adding a ReasonBook constant stops compilation until it is
     * mapped here and in getRecommendationTitle.
     */
    private fun getContinueListening(reason: ReasonBook): Boolean {
        return when (reason) {
            ReasonBook.SERIES -> true
            ReasonBook.AUTHOR,
            ReasonBook.CATEGORY,
            ReasonBook.HOT,
            ReasonBook.ML -> false
        }
    }

    /**
     * AUTHOR and CATEGORY insert subString into their format strings; SERIES, HOT and ML use fixed
     * strings. colorSpanned is then given subString and the brand color, so the inserted author or
     * category name is what gets colored.
     */
    private fun getRecommendationTitle(reason: ReasonBook, subString: String?): SpannableString {

        val recommendString = when (reason) {
            ReasonBook.AUTHOR -> getString(com.valdarix.fling.R.string.recs_screen_title_enjoy_author, subString)
            ReasonBook.CATEGORY -> getString(com.valdarix.fling.R.string.recs_screen_title_explore, subString)
            ReasonBook.SERIES -> getString(com.valdarix.fling.R.string.recs_screen_title_continue_series)
            ReasonBook.HOT,
            ReasonBook.ML -> getString(com.valdarix.fling.R.string.recs_dialog_title_also_like)
        }

        return recommendString.colorSpanned(
            subString, requireContext().getAttrColor(com.valdarix.fling.R.attr.contentMainBrand)
        )
    }

    /**
     * The position parameter shadows the field of the same name; the start buttons pass the field.
     * The event pairs the source book from viewModel.bookId with the recommended book, its reason
     * and this page's lastRead flag.
     */
    private fun reportAnalytics(
        event: String,
        recommend: RecommendationBook,
        position: Int
    ) {
        reportEvent(
            analytics = analytics,
            event = event,
            bookId = viewModel.bookId,
            recommendedBookId = recommend.book.id,
            position = position,
            recommendedBookReason = recommend.reason,
            lastRead = isLastRead
        )
    }
}
