/*
 * Hosts the onboarding pager of recommended books. Pages are built by position once the first
 * non-empty list arrives from the ViewModel. The page fragments call the public methods here to
 * start listening, open the reader or the book page, and drive the pager through a fake drag while
 * their description text is being touched.
 */
package com.valdarix.fling.feature.on_boarding.recommendation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.valdarix.fling.R
import com.valdarix.fling.databinding.FragmentOnboardingRecommendationsBinding
import com.valdarix.fling.event.PlayBookEvent
import com.valdarix.fling.feature.on_boarding.OnboardingRecommendationBookFragment
import com.valdarix.fling.feature.on_boarding.endPageDrag
import com.valdarix.fling.feature.on_boarding.pageDragBy
import com.valdarix.fling.feature.on_boarding.startPageDrag
import com.valdarix.fling.utils.navigateSafe
import dagger.hilt.android.AndroidEntryPoint
import org.greenrobot.eventbus.EventBus

/** Onboarding pager of recommended books; its pages are built once the list has loaded. */
@AndroidEntryPoint(Fragment::class)
class OnboardingRecommendationsFragment : Hilt_OnboardingRecommendationsFragment() {

    /**
     * Public, unlike the binding, so code outside this class can reach the same ViewModel
     * instance.
     */
    val viewModel: OnboardingRecommendationsViewModel by viewModels()

    /**
     * Set in onCreateView and cleared in onDestroyView; the swipe methods do nothing while it is
     * null.
     */
    private var binding: FragmentOnboardingRecommendationsBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentOnboardingRecommendationsBinding.inflate(inflater, container, false)
        binding = b
        // The adapter is created only once, from the first non-empty list. Its item count is that
        // list's size, and later deliveries do not rebuild it.
        viewModel.recommendedBooks.observe(viewLifecycleOwner) { books ->
            if (b.recommendationsPager.adapter == null && books.isNotEmpty()) {
                // Tied to this fragment, so the page fragments live in its child fragment manager.
                // Each page receives only its position.
                b.recommendationsPager.adapter = object : FragmentStateAdapter(this) {
                    override fun getItemCount() = books.size
                    override fun createFragment(position: Int) = OnboardingRecommendationBookFragment.newInstance(position)
                }
            }
        }
        return b.root
    }

    /**
     * Cleared before super. Swipe calls that come in later go through null-safe calls and are
     * ignored.
     */
    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    /** Starts listening to the book. */
    fun openBook(bookId: String, openedFrom: String) {
        // Posted on the default EventBus; this fragment does not handle the event itself.
        EventBus.getDefault().post(PlayBookEvent(bookId, openedFrom))
    }

    fun openTextBook(bookId: String, openedFrom: String) {
        // The reader destination takes "sourceFrom", while the book page below takes "openedFrom";
        // the keys must match each destination's arguments.
        findNavController().navigateSafe(R.id.nav_text_book, bundleOf("bookId" to bookId, "sourceFrom" to openedFrom))
    }

    fun openBookPage(bookId: String, openedFrom: String) {
        findNavController().navigateSafe(R.id.nav_book, bundleOf("bookId" to bookId, "openedFrom" to openedFrom))
    }

    /**
     * Moves the pager only while a fake drag is active, so a call made before onStartSwipePager
     * does nothing.
     */
    fun onSwipeViewPagerProgrammatically(dx: Float) {
        binding?.recommendationsPager?.pageDragBy(dx)
    }

    /**
     * Turns off the pager's own touch handling and starts a fake drag if one is not already
     * running.
     */
    fun onStartSwipePager() {
        binding?.recommendationsPager?.startPageDrag()
    }

    /**
     * Ends any fake drag and turns the pager's touch input back on; it must follow
     * onStartSwipePager or the pager stays unresponsive.
     */
    fun onEndSwipePager() {
        binding?.recommendationsPager?.endPageDrag()
    }
}
