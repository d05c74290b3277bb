/*
 * Shows one recommended book inside the onboarding recommendations pager. The fragment reads its
 * index from its arguments and looks up the book in the parent fragment's view model. It then
 * fills in the title, rating, view count, description, spice level, content warnings and
 * categories. Button taps first report to the parent's view model and then ask the parent to open
 * the book as audio or text, or to open its page. Touches on the description go through a swipe
 * helper that drives the parent's pager and scrolls the description.
 */
package com.valdarix.fling.feature.on_boarding

import android.os.Bundle
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.Color
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.core.ui.R
import com.valdarix.fling.databinding.FragmentOnBoardingRecommendationBookBinding
import com.valdarix.fling.feature.on_boarding.recommendation.OnboardingRecommendedBookUi
import com.valdarix.fling.feature.on_boarding.recommendation.OnboardingRecommendationsFragment
import com.valdarix.fling.firerepository.pdo.areEmpty
import com.valdarix.fling.ui.adapter.RecsCategoriesAdapter
import com.valdarix.fling.utils.formatShortForm
import com.valdarix.fling.utils.getAttrColor
import com.valdarix.fling.utils.getAttrFont
import com.valdarix.fling.widget.TitleWithIcon
import com.valdarix.fling.widget.dp
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import com.valdarix.fling.utils.updateContentWarningsUi

@AndroidEntryPoint(Fragment::class)
class OnboardingRecommendationBookFragment : Hilt_OnboardingRecommendationBookFragment() {

    @Inject
    lateinit var analytics: SwissKnifeAnalytics

    /**
     * Set in onCreateView; the other methods take the binding as a parameter instead of reading
     * this field.
     */
    private var binding: FragmentOnBoardingRecommendationBookBinding? = null
    /**
     * Index into the parent's recommendedBooks list, taken from the "position" argument that
     * newInstance stores.
     */
    private var position = 0
    /**
     * Resolved on every access; the cast throws ClassCastException if this fragment is not hosted
     * by an OnboardingRecommendationsFragment.
     */
    private val parent: OnboardingRecommendationsFragment
        get() = parentFragment as OnboardingRecommendationsFragment

    /**
     * Makes updateInfoTextVisibleLinesAmount set maxLines at most once, and only after a run that
     * does not throw.
     */
    private var linesChanged = false

    private var themeAdapter: RecsCategoriesAdapter = RecsCategoriesAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentOnBoardingRecommendationBookBinding.inflate(inflater, container, false)
        binding = b

        // requireArguments throws IllegalStateException when no arguments were set; newInstance
        // always sets them.
        position = requireArguments().getInt("position", 0)

        setupUi(b)
        subscribeUi(b)

        return b.root
    }

    private fun setupUi(b: FragmentOnBoardingRecommendationBookBinding) = with(b) {

        val motionHelper = createMotionEventHelper(b)

        // If the list is not loaded or the position is out of range, setup stops here and no
        // listeners are attached.
        val book = parent.viewModel.recommendedBooks.value?.getOrNull(position) ?: return

        with(bookTitle) {
            setContent {
                TitleWithIcon(
                    title = book.title,
                    icon = com.valdarix.fling.R.drawable.arrow_25,
                    fontRes = getAttrFont(requireContext(), R.attr.font_700),
                    fontSize = 25.dp,
                    color = Color(getAttrColor(requireContext(), com.valdarix.fling.R.attr.contentMainPrimary)),
                )
            }
        }
        with(bookRating) {
            text = book.rating.toString()
        }

        bookViews.text = book.viewCount.formatShortForm()

        bookInfo.apply {
            text = book.description
            movementMethod = ScrollingMovementMethod()

            // Returning true consumes every touch, so the TextView's own touch handling never runs
            // and scrolling happens only through the helper's move callback.
            setOnTouchListener { _, event ->
                motionHelper.onTouch(event)
                true
            }
        }
        // Attaching a click listener makes the card clickable, so taps on it are consumed by the
        // card.
        warningsCard.setOnClickListener {
            //do nothing
        }
        spicinessLevel.setActiveCountSpicy(book.spiceLevel)

        updateStartBookButtons(b, book)

        // With no warnings the header is hidden; otherwise the warnings are spread over two pairs
        // of views.
        if (book.contentWarnings.areEmpty()) {
            contentWarnings.isVisible = false
        } else {
            contentWarnings.isVisible = true
            book.contentWarnings?.updateContentWarningsUi(
                perks1, warningsFirst, perks2, warningsSecond
            )
        }

        with(contentWarnings) {
            // Analytics are logged only when the card is opening. Each tap flips visibility and
            // adds 180 degrees to the arrow, so the arrow's angle follows the open or closed
            // state.
            setOnClickListener {
                if (warningsCard.isGone) {
                    analytics.log(logWarningsOpened(book))
                }
                warningsCard.isVisible = warningsCard.isGone
                icArrowWarning.rotation += 180
            }
        }

        // Same toggle as the header, but without logging.
        with(btnCloseWarning) {
            setOnClickListener {
                warningsCard.isVisible = warningsCard.isGone
                icArrowWarning.rotation += 180
            }
        }

        with(bookThemesLayout.root) {
            adapter = themeAdapter
        }
        themeAdapter.setItems(book.categories)

        // Both buttons record the click with the book id and position before opening the book;
        // only the flag arguments differ.
        bookPlayButton.setOnClickListener {
            parent.viewModel.onRecommendationBookClicked(book.id, position, true)
            parent.openBook(bookId = book.id, openedFrom = "recommendation_onboarding")
        }

        bookReadButton.setOnClickListener {
            parent.viewModel.onRecommendationBookClicked(book.id, position, false, true)
            parent.openTextBook(bookId = book.id, openedFrom = "recommendation_onboarding")
        }
        bookTitle.setOnClickListener {
            parent.openBookPage(bookId = book.id, openedFrom = "recommendation")
        }
    }

    /**
     * Touch down marks the start of a pager swipe on the parent, and touch up ends it. A move ends
     * the pager swipe and scrolls the description by the passed delta.
     */
    private fun createMotionEventHelper(b: FragmentOnBoardingRecommendationBookBinding) = BookPagerSwipeHelper(
        doOnSwipeToNotEnd = {
            parent.onSwipeViewPagerProgrammatically(it)
        },
        doOnTouchMove = {
            parent.onEndSwipePager()
            with(b.bookInfo) {
                // toInt truncates toward zero, so a delta of 3.7 scrolls by 3.
                coerceScrollYBy(it.toInt())
            }
        },
        doOnTouchDown = {
            parent.onStartSwipePager()
        },
        doOnTouchUp = {
            parent.onEndSwipePager()
        }
    )

    /**
     * A book with both formats gets the short labels. Otherwise the "start" labels are used and
     * only the matching button shows; for example, audio only gives a visible play button labelled
     * "start listening" and a hidden read button.
     */
    private fun updateStartBookButtons(b: FragmentOnBoardingRecommendationBookBinding, bookModel: OnboardingRecommendedBookUi) {
        with(b) {
            if (bookModel.hasText && bookModel.hasAudio) {
                bookPlayButton.text = getString(com.valdarix.fling.R.string.book_button_listen)
                bookReadButton.text = getString(com.valdarix.fling.R.string.book_button_read)
            } else {
                bookPlayButton.text = getString(com.valdarix.fling.R.string.book_button_start_listening)
                bookReadButton.text = getString(com.valdarix.fling.R.string.book_button_start_reading)
            }

            bookPlayButton.isVisible = bookModel.hasAudio
            bookReadButton.isVisible = bookModel.hasText
        }
    }

    /**
     * Limits the description to the lines above its visible bottom edge. For example, with height
     * 300 and scrollY 0, if y=300 falls in line index 9, maxLines becomes 9 and that line is cut
     * off with an ellipsis. A null layout before the first pass throws, which is logged and leaves
     * linesChanged false for a retry.
     */
    private fun updateInfoTextVisibleLinesAmount(b: FragmentOnBoardingRecommendationBookBinding): Boolean {
        if (!linesChanged) {
            try {
                val viewHeight = b.bookInfo.height
                val viewStart = b.bookInfo.scrollY
                val viewEnd = viewHeight + viewStart
                val layout = b.bookInfo.layout
                val line = layout.getLineForVertical(viewEnd)
                b.bookInfo.maxLines = line
                b.bookInfo.ellipsize = TextUtils.TruncateAt.END
                linesChanged = true
            } catch (e: Exception) {
                Log.d("FlingOnboarding", "${e.message}")
            }
        }
        return true
    }

    private fun subscribeUi(b: FragmentOnBoardingRecommendationBookBinding) {
    }

    companion object {
        /**
         * Stores the position under the same key that onCreateView reads.
         */
        fun newInstance(position: Int) = OnboardingRecommendationBookFragment().apply {
            arguments = bundleOf(
                "position" to position,
            )
        }
    }
}
