/*
 * Renders the remove-all-downloads button on the books collection screen from each RemovingUiState
 * emitted to it. Each emission sets the view's visibility and rebuilds its Compose content as a
 * ButtonWithLoading styled from theme attributes, so the button shows a loading state while
 * removal runs. A tap reports an event through the fragment and opens the remove-download dialog
 * for all items.
 */
package com.valdarix.fling.feature.library.books.details

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.isVisible
import com.valdarix.fling.R
import com.valdarix.fling.databinding.FragmentLibraryBooksCollectionBinding
import com.valdarix.fling.feature.download.RemoveDownloadBottomDialog
import com.valdarix.fling.utils.getAttrColor
import com.valdarix.fling.utils.getAttrDrawableResId
import com.valdarix.fling.utils.getAttrFont
import com.valdarix.fling.utils.showSingle
import com.valdarix.fling.widget.ButtonWithLoading
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collect this only while the fragment's view exists, because every emit writes to the binding and
 * calls requireContext.
 */
internal class RemovingStateCollector(
    private val binding: FragmentLibraryBooksCollectionBinding,
    private val fragment: LibraryBooksCollectionFragment
) : FlowCollector<RemovingUiState> {

    /**
     * Runs view updates, so emissions must arrive on the main thread, and requireContext throws if
     * the fragment is detached.
     */
    override suspend fun emit(value: RemovingUiState) {
        binding.btnRemoveAllDownloads.isVisible = value.isVisible
        // setContent replaces the previous composition on each emission, so the button always
        // shows the latest state.
        binding.btnRemoveAllDownloads.setContent {
            // The inner isVisible is false during removal even though the outer view may stay
            // shown. isLoading uses the same isRemoving flag, and the label text shows
            // downloadsSizeMb.
            ButtonWithLoading(
                isVisible = value.isVisible && !value.isRemoving,
                onClick = {
                    fragment.reportEventOfflineRemoveClicked()
                    RemoveDownloadBottomDialog.newInstance(
                        "mybooks",
                        removeAll = true,
                        null
                    ).showSingle(fragment.childFragmentManager, "Remove")
                },
                actionText = fragment.requireContext().getString(R.string.offline_mode_label_btn_removing_book),
                iconRes = fragment.requireContext()
                    .getAttrDrawableResId(R.attr.deleteEpisodeIcon),
                defaultText = fragment.requireContext()
                    .getString(R.string.offline_mode_label_btn_remove_all_with_size, value.downloadsSizeMb),
                isLoading = value.isRemoving,
                fontSize = 15.sp,
                fontRes = fragment.requireContext().getAttrFont(com.valdarix.fling.core.ui.R.attr.font_400),
                enabledTextColor = fragment.requireContext().getAttrColor(R.attr.contentButtonTagsPrimaryBrand).let(::Color),
                indicatorColor = fragment.requireContext().getAttrColor(R.attr.bgMainSecondary).let(::Color),
                enabledColor = fragment.requireContext().getAttrColor(R.attr.bgMainSecondary).let(::Color),
                disabledColor = fragment.requireContext().getAttrColor(R.attr.contentMainPrimary).let(::Color),
                disabledTextColor = fragment.requireContext()
                    .getAttrColor(R.attr.contentButtonTagsDisabled)
                    .let(::Color),
                paddingHorizontal = 15.dp
            )
        }
    }
}
