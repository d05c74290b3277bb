/*
 * Shows the recommended books in a full-screen pager and carries out the choice made on a page.
 * The view model loads the list, and the first list it publishes fixes the pager's page count.
 * Each page is a RecommendationBookFragment given its position and the isLastRead flag. When the
 * view model posts startBook, the dialog either opens the text reader or posts a PlayBookEvent,
 * then dismisses itself. Code outside the dialog can also drag the pager through the three swipe
 * methods.
 */
package com.valdarix.fling.feature.recommendations_after_book

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.valdarix.fling.R
import com.valdarix.fling.databinding.DialogRecommendationAfterBookBinding
import com.valdarix.fling.event.PlayBookEvent
import com.valdarix.fling.feature.auto_close_dialogs.CloseableDialog
import com.valdarix.fling.feature.on_boarding.endPageDrag
import com.valdarix.fling.feature.on_boarding.pageDragBy
import com.valdarix.fling.feature.on_boarding.startPageDrag
import com.valdarix.fling.utils.navigateSafe
import dagger.hilt.android.AndroidEntryPoint
import org.greenrobot.eventbus.EventBus

/** Full-screen pager of the books recommended after one was finished. */
@AndroidEntryPoint(DialogFragment::class)
class RecommendationAfterBookDialog : Hilt_RecommendationAfterBookDialog(), CloseableDialog {

    private val viewModel: RecommendationAfterBookViewModel by viewModels()

    /**
     * Set only between onCreateView and onDestroyView; while it is null, the swipe methods do
     * nothing.
     */
    private var binding: DialogRecommendationAfterBookBinding? = null

    /** The user last read rather than listened (the opener says); the pages offer Read first then. */
    private val isLastRead get() = requireArguments().getBoolean("isLastRead")

    override fun getTheme() = R.style.FullScreenDialogTheme

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = DialogRecommendationAfterBookBinding.inflate(inflater, container, false)
        binding = b
        // The toast shows only when the dialog is first created, not when a configuration change
        // recreates the view with saved state.
        if (savedInstanceState == null && requireArguments().getBoolean("showToast")) {
            Toast.makeText(requireContext(), R.string.recs_toast_book_finished, Toast.LENGTH_SHORT).show()
        }
        b.btnClose.setOnClickListener { dismissAllowingStateLoss() }
        viewModel.recommendedBooks.observe(viewLifecycleOwner) { books ->
            if (b.recommendationsPager.adapter == null) {
                b.recommendationsPager.adapter = object : FragmentStateAdapter(this) {
                    override fun getItemCount() = books.size
                    override fun createFragment(position: Int) = RecommendationBookFragment.newInstance(position, isLastRead)
                }
            }
        }
        // With read true, the chosen book opens in the text reader; with false, it goes to the
        // event bus to be played. In both cases the dialog then closes, and allowing state loss
        // lets that happen after the state has been saved.
        viewModel.startBook.observe(viewLifecycleOwner) { (bookId, read) ->
            if (read) {
                findNavController().navigateSafe(R.id.nav_text_book, bundleOf("bookId" to bookId, "sourceFrom" to SOURCE))
            } else {
                EventBus.getDefault().post(PlayBookEvent(bookId, SOURCE))
            }
            dismissAllowingStateLoss()
        }
        return b.root
    }

    override fun onDestroyView() {
        // The binding is dropped before super, so the old view can be freed while the fragment
        // lives on.
        binding = null
        super.onDestroyView()
    }

    /**
     * These three forward to the pager's drag helpers, and they are meant to be called in order:
     * start, then one drag by dx per step, then end.
     */
    fun onSwipeViewPagerProgrammatically(dx: Float) {
        binding?.recommendationsPager?.pageDragBy(dx)
    }

    fun onStartSwipePager() {
        binding?.recommendationsPager?.startPageDrag()
    }

    fun onEndSwipePager() {
        binding?.recommendationsPager?.endPageDrag()
    }

    /**
     * The isAdded check keeps a close-all request from dismissing a dialog that is no longer
     * attached.
     */
    override fun onAutoClose() {
        if (isAdded) dismissAllowingStateLoss()
    }

    companion object {
        private const val SOURCE = "recommendation_after_book"

        /**
         * The view model reads bookId from these arguments through its SavedStateHandle; this
         * dialog reads showToast and isLastRead itself.
         */
        fun newInstance(bookId: String, showToast: Boolean, isLastRead: Boolean) = RecommendationAfterBookDialog().apply {
            arguments = bundleOf("bookId" to bookId, "showToast" to showToast, "isLastRead" to isLastRead)
        }
    }
}
