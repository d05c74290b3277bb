/*
 * Shows the daily gifts or the crystal balance in a full-screen dialog, with the page chosen by
 * the arguments. The gift rows are rebuilt from GiftManager's status every time showGifts runs,
 * including after each claim. Closing the dialog marks the unlocked but unclaimed gifts as ignored
 * and sends a fragment result to the parent.
 */
package com.valdarix.fling.feature.gifts.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import com.valdarix.fling.R
import com.valdarix.fling.databinding.FragmentRewardsBinding
import com.valdarix.fling.databinding.ItemGiftBinding
import com.valdarix.fling.domain.usecase.CoinTransactionUseCase
import com.valdarix.fling.feature.gifts.GiftManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** The gifts screen: today's daily gifts to claim (page 0) or the crystal balance (page 1). */
@AndroidEntryPoint(DialogFragment::class)
class RewardsFragment : Hilt_RewardsFragment() {

    @Inject
    lateinit var giftManager: GiftManager

    @Inject
    lateinit var coinTransactionUseCase: CoinTransactionUseCase

    override fun getTheme(): Int = R.style.FullScreenDialogTheme

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentRewardsBinding.inflate(inflater, container, false)
        // With no arguments, or a page other than 1, the gifts page is shown.
        val crystalsPage = arguments?.getInt(KEY_PAGE) == 1
        b.giftsPage.isVisible = !crystalsPage
        b.crystalsPage.isVisible = crystalsPage
        b.btnClose.setOnClickListener { dismissAllowingStateLoss() }
        // The balance is read once, when the view is created; this text does not follow later
        // changes.
        b.textCrystalBalance.text = getString(R.string.gifts_crystal_balance, coinTransactionUseCase.balance.value)
        showGifts(b)
        return b.root
    }

    private fun showGifts(b: FragmentRewardsBinding) {
        // For example, 900 seconds today gives progress 900 / (30·60) = 0.5, which is shown as 50.
        val status = giftManager.unreceivedBonus
        b.textGiftsProgress.text = getString(R.string.gifts_progress, (status.progress * 100).toInt())
        // showGifts runs again after every claim, so the old rows must be removed first or they
        // would pile up.
        b.giftsList.removeAllViews()
        GiftManager.GIFTS.forEachIndexed { index, gift ->
            val row = ItemGiftBinding.inflate(layoutInflater, b.giftsList, true)
            val claimed = giftManager.isClaimed(index)
            val unlocked = index in status.unlockedGifts
            row.textGift.text = getString(R.string.gift_item, gift.afterMinutes, gift.rewardMinutes)
            row.btnClaimGift.setText(
                when {
                    claimed -> R.string.gift_claimed
                    unlocked -> R.string.gift_claim
                    else -> R.string.gift_locked
                },
            )
            // Only an unlocked, unclaimed gift can be tapped; claim itself also ignores any other
            // index.
            row.btnClaimGift.isEnabled = unlocked && !claimed
            row.btnClaimGift.setOnClickListener {
                // Claims first and then rebuilds the rows from fresh status, so the button label
                // and the progress both update.
                giftManager.claim(index)
                showGifts(b)
            }
        }
    }

    override fun onDestroy() {
        // Runs on every destroy of the fragment, so any unlocked gift left unclaimed here is added
        // to the ignored set for today.
        giftManager.ignoreUnclaimed()
        // The result is skipped once the parent manager has saved its state, for example when the
        // dialog is destroyed during a configuration change.
        if (!parentFragmentManager.isStateSaved) setFragmentResult("DestroyGiftsDialogKey", bundleOf())
        super.onDestroy()
    }

    companion object {
        const val KEY_PAGE = "page"

        /**
         * Passes no arguments, so this instance always opens on the gifts page.
         */
        fun newInstance() = RewardsFragment()
    }
}
