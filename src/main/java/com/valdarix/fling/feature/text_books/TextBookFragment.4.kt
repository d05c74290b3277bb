package com.valdarix.fling.feature.text_books

import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.valdarix.fling.R
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.databinding.FragmentTextBookBinding
import com.valdarix.fling.feature.gifts.GiftStatus
import com.valdarix.fling.feature.gifts.reportGiftsOpened
import com.valdarix.fling.feature.gifts.ui.RewardsFragment
import com.valdarix.fling.feature.text_books.data.TextReaderFonts
import com.valdarix.fling.ui.book.helper.TextEpisodeListParent
import com.valdarix.fling.ui.free.FreeBalanceWithAdsForTextFragment
import com.valdarix.fling.ui.rewards.RewardState
import com.valdarix.fling.utils.Clone
import com.valdarix.fling.utils.getAttrFontTypeface
import com.valdarix.fling.utils.onVisibilityChanged
import com.valdarix.fling.utils.showSingle
import com.valdarix.fling.widget.PointerSnackbar
import com.valdarix.fling.widget.findSuitableParent
import com.google.android.material.sidesheet.SideSheetBehavior
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@AndroidEntryPoint
class TextBookFragment : Hilt_TextBookFragment(),
    OnSectionClickListener,
    OnBuyChapterClickListener,
    OnGoToChapterClickListener,
    OnImageClickListener,
    OnGoToBookClickListener,
    OnTextBookEpisodeClickListener,
    TextEpisodeListParent,
    OnGoToEndTimeClickListener {

    private var adapter: TextSectionsAdapter? = null

    private var binging: FragmentTextBookBinding? = null

    private var standardSideSheetBehavior: SideSheetBehavior<FrameLayout>? = null

    private val scope = CoroutineScope(Dispatchers.Main)

    private fun updateMarginsForRemoveBanner(
        b: FragmentTextBookBinding,
        isRemoveBanner: Boolean,
        isConnected: Boolean
    ) {
        Log.d("TextBookFragment", "updateMarginsForRemoveBanner $isRemoveBanner")
        val lpTabbar = b.textTabbar.layoutParams as ConstraintLayout.LayoutParams
        // The bottom margin is dropped only when the banner is removed and the device is
        // connected. Otherwise nav_view_margin_bottom leaves room below the tab bar.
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
        // The recycler's bottom padding follows the same rule, so the last lines are not hidden
        // under the bar.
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
        // Snackbar visibility depends on both views, so the gift state is re-evaluated whenever
        // either one's visibility changes.
        b.toolbar.onVisibilityChanged { updateGifts(b, giftManager.unreceivedBonus) }
        b.menuTextRewards.onVisibilityChanged { updateGifts(b, giftManager.unreceivedBonus) }

        // repeatOnLifecycle reruns the block each time the screen reaches RESUMED and cancels it
        // when the screen drops below that state.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // Refresh the gift state each time the screen is resumed
                updateGifts(b, giftManager.unreceivedBonus)
            }
        }
    }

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
        // The reward is claimable only when rewardMinutes is positive.
        val state = RewardState(
            gift.progress,
            gift.rewardMinutes > 0,
            false,
            viewModel.readerInverted
        )
        binding.menuTextRewards.updateState(state)

        // Both branches open the same dialog. The analytics flag records whether minutes were
        // available to claim.
        if (gift.rewardMinutes > 0) {
            binding.menuTextRewards.setOnClickListener {
                analytics.log(AnalyticsEvent.GiftsProgressBarClicked(true, "reader"))
                analytics.log(reportGiftsOpened(giftManager, "reader"))
                RewardsFragment.newInstance().showSingle(childFragmentManager, "Rewards")
            }
        } else {
            binding.menuTextRewards.setOnClickListener {
                analytics.log(AnalyticsEvent.GiftsProgressBarClicked(false, "reader"))
                analytics.log(reportGiftsOpened(giftManager, "reader"))
                RewardsFragment.newInstance().showSingle(childFragmentManager, "Rewards")
            }
        }
    }

    private fun updateGiftSnackbar(
        binding: FragmentTextBookBinding,
        gift: GiftStatus
    ) {
        // The claim snackbar appears only while the toolbar and rewards menu are visible and the
        // side sheet is hidden. A null side-sheet behavior gives a null state, which also counts
        // as not hidden.
        if (!binding.toolbar.isVisible || !binding.menuTextRewards.isVisible || standardSideSheetBehavior?.state != SideSheetBehavior.STATE_HIDDEN) {
            hideClaimGiftSnackbar(binding)
            return
        }

        val addedMinutes = gift.rewardMinutes
        if (addedMinutes == 0) {
            RewardState(
                crownClaimable = false,
                hasNotification = true
            )
            return
        }

        // maxOrNull gives null for an empty list, so -1 stands for "none". With ignored [1, 3] and
        // unlocked [2, 4], 3 < 4 and the snackbar shows. With both empty, -1 < -1 is false and it
        // stays hidden.
        val lastIgnoredGift = gift.ignoredGifts.maxOrNull() ?: -1
        val lastUnlockedGift = gift.unlockedGifts.maxOrNull() ?: -1
        if (lastIgnoredGift < lastUnlockedGift) {
            showClaimGiftSnackbar(binding, addedMinutes)
        } else {
            hideClaimGiftSnackbar(binding)
        }

        RewardState(
            crownClaimable = true,
            hasNotification = false
        )
    }

    private fun showClaimGiftSnackbar(
        binding: FragmentTextBookBinding,
        addedMinutes: Int
    ) {
        // Posting runs this after pending layout, so visibility is checked again here rather than
        // trusted from the caller.
        binding.menuTextRewards.post {
            if (!binding.menuTextRewards.isVisible) {
                return@post
            }

            giftManager.reportSnackbarShownIfNecessary()

            // The tag "snackbar_<menu id>" must match the one hideClaimGiftSnackbar looks up, or
            // shown snackbars can no longer be removed.
            val parent = binding.menuTextRewards.findSuitableParent()

            // Reuse the snackbar that is already shown, only updating its text
            parent?.findViewWithTag<View>("snackbar_${binding.menuTextRewards.id}")
                ?.let { view ->
                    view.findViewById<TextView>(R.id.message_text)?.let { messageTextView ->
                        messageTextView.text =
                            requireContext().getString(R.string.text_get_plus_minutes, addedMinutes)
                        // Returning here keeps a second snackbar from stacking over the existing
                        // one.
                        return@post
                    }
                }

            // A snackbar is created only when the anchor is attached and a suitable parent exists.
            // Otherwise nothing is shown.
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

    /**
     * This does nothing when no tagged snackbar is present, so it can be called repeatedly.
     */
    private fun hideClaimGiftSnackbar(binding: FragmentTextBookBinding) {
        val group = binding.menuTextRewards.findSuitableParent()
        group?.findViewWithTag<View>("snackbar_${binding.menuTextRewards.id}")?.let { view ->
            group.removeView(view)
        }
    }

    private fun setUpTabbar() {
        // This returns early when there is no binding, so no listeners are set without a view.
        val binging = binging ?: return

        // The safe cast skips setBookId when the container holds no
        // FreeBalanceWithAdsForTextFragment.
        binging.freeBalanceFragmentContainerView.visibility = View.VISIBLE
        (binging.freeBalanceFragmentContainerView.fragment as? FreeBalanceWithAdsForTextFragment)?.setBookId(
            bookId
        )

        val textTabbar = binging.textTabbar

        // Empty listeners keep taps from passing through these panels
        binging.fontSizePicker.setOnClickListener { }
        binging.fontSeekbar.setOnClickListener { }

        textTabbar.tabEpisodes?.setOnClickListener { openEpisodes(false) }
        textTabbar.tabFont?.setOnClickListener {
            closeTapInstruction()

            viewModel.bookModel.value?.let { book ->
                val chapter = viewModel?.currentChapter?.value ?: 0
                analytics.log {
                    AnalyticsEvent.TextReaderFontClicked(book, chapter)
                }
            }

            binging.fontSizePicker.visibility =
                if (binging.fontSizePicker.isVisible) View.GONE else View.VISIBLE
        }

        textTabbar.tabMode?.setOnClickListener {
            closeTapInstruction()

            val isDefault = Clone.appType.isDarkClone()
            val newInvert = !viewModel.readerInverted
            // Dark mode is on when exactly one of "inverted" and "dark clone" is true. For a dark
            // clone, inverting gives true xor true = false, which is light.
            val isDarkMode = newInvert xor isDefault
            viewModel.bookModel.value?.let { book ->
                val chapter = viewModel?.currentChapter?.value ?: 0
                analytics.log {
                    AnalyticsEvent.TextReaderModeClicked(book, chapter, isDarkMode)
                }
            }
            // The new inversion is stored only after the analytics event has been built from it.
            viewModel.readerInverted = newInvert

            changeColor(newInvert)
            hideFontSeekBar()
        }

        textTabbar.tabSwitch?.setOnClickListener {
            closeTapInstruction()

            viewModel.bookModel.value?.let { book ->
                val chapter = viewModel?.currentChapter?.value ?: 0
                analytics.log {
                    AnalyticsEvent.TextReaderSwitchClicked(book, chapter)
                }
            }

            tryStartPlaying(viewModel?.currentChapter?.value ?: -1)
        }

        binging.btnFontClose.setOnClickListener { hideFontSeekBar() }

        setupChipGroup(binging)
    }

    private fun openAllEpisodes(isClickDownloadButton: Boolean) {
        closeTapInstruction()

        viewModel?.bookModel?.value?.let { book ->
            val chapter = viewModel?.currentChapter?.value ?: 0
            analytics.logMany {
                listOf(
                    AnalyticsEvent.TextReaderEpisodesOpened(book, isClickDownloadButton, chapter)
                )
            }
        }

        standardSideSheetBehavior?.state = SideSheetBehavior.STATE_EXPANDED
    }

    private fun setupChipGroup(binding: FragmentTextBookBinding) {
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

        binding.chipGroupFonts.setOnCheckedStateChangeListener { _, checkedId ->
            when (checkedId.firstOrNull()) {
                R.id.chipFontDefault -> changeFont(TextReaderFonts.DEFAULT)
                R.id.chipFontADHDSerif -> changeFont(TextReaderFonts.ADHD_SERIF)
                R.id.chipFontADHDSans -> changeFont(TextReaderFonts.ADHD_SANS)
                R.id.chipFontClassic -> changeFont(TextReaderFonts.CLASSIC)
                R.id.chipFontModern -> changeFont(TextReaderFonts.MODERN)
            }
        }
    }

    private fun changeFont(readerFont: TextReaderFonts) {
        // The view model and adapter are both updated so that the stored font and the rendered
        // text agree.
        viewModel.changeReaderFont(readerFont)
        adapter?.changeTypeface(readerFont)
    }
}
