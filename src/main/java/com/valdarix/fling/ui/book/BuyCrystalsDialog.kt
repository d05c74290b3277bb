/*
 * Offers a way out when an unlock lacks crystals: a crystal pack from the store and, when the
 * caller asks for it, premium. newInstance puts the missing count, the premium flag and the source
 * into the arguments. onCreateView reads them, logs the showing and wires both buttons to
 * repository.purchase. A paid pack first adds CRYSTAL_PACK_SIZE crystals, and both purchase paths
 * then end in onPurchase. onPurchase sets the empty unlockResultKey result and closes the sheet,
 * while an unpaid result leaves the sheet open.
 */
package com.valdarix.fling.ui.book

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.setFragmentResult
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valdarix.fling.R
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.databinding.DialogBuyCrystalsBinding
import com.valdarix.fling.domain.usecase.CoinTransactionUseCase
import com.valdarix.fling.feature.billing.RevenueCatRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * The offer shown when an unlock lacks crystals: a crystal pack and, when suggested, premium. A paid purchase sets the
 * "unlockResultKey" result so that the screen retries the unlock.
 */
@AndroidEntryPoint(BottomSheetDialogFragment::class)
class BuyCrystalsDialog : Hilt_BuyCrystalsDialog() {

    @Inject
    lateinit var repository: RevenueCatRepository

    @Inject
    lateinit var coinTransactionUseCase: CoinTransactionUseCase

    @Inject
    lateinit var analytics: SwissKnifeAnalytics

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // requireArguments throws when the dialog was made without newInstance; a missing count
        // reads as 0 in both the event and the text.
        val args = requireArguments()
        val b = DialogBuyCrystalsBinding.inflate(inflater, container, false)
        val pack = repository.product(CRYSTAL_PACK)
        analytics.log(AnalyticsEvent("Buy_Crystals_Shown", mapOf("source" to args.getString(KEY_SOURCE), "missing" to args.getInt(KEY_MISSING))))
        b.textMissingCrystals.text = getString(R.string.crystals_missing, args.getInt(KEY_MISSING))
        b.btnBuyCrystals.text = getString(R.string.crystals_buy_pack, CRYSTAL_PACK_SIZE, pack?.formattedPrice.orEmpty())
        // With no store product the pack button is hidden, so its text, built with an empty price,
        // is never seen.
        b.btnBuyCrystals.isVisible = pack != null
        b.btnBuyCrystals.setOnClickListener {
            repository.purchase(requireActivity(), CRYSTAL_PACK) { paid ->
                if (paid) coinTransactionUseCase.add(CRYSTAL_PACK_SIZE)
                onPurchase(paid)
            }
        }
        b.btnGetPremium.isVisible = args.getBoolean(KEY_PREMIUM)
        b.btnGetPremium.setOnClickListener {
            // Takes the first adjustable offer. With none, the tap does nothing, and an offer
            // without an offerId is bought by its base plan id.
            val plan = repository.premiumProduct.adjustableFlingOffers().firstOrNull() ?: return@setOnClickListener
            repository.purchase(requireActivity(), plan.offerId ?: plan.basePlanId, ::onPurchase)
        }
        b.btnClose.setOnClickListener { dismissAllowingStateLoss() }
        return b.root
    }

    private fun onPurchase(paid: Boolean) {
        // Setting the result needs the parent fragment manager, which a detached fragment no
        // longer has; that is why the isAdded check comes first.
        if (!paid || !isAdded) return
        setFragmentResult("unlockResultKey", bundleOf())
        dismissAllowingStateLoss()
    }

    companion object {
        const val CRYSTAL_PACK = "crystals_50"
        const val CRYSTAL_PACK_SIZE = 50
        private const val KEY_MISSING = "missing"
        private const val KEY_PREMIUM = "premium"
        private const val KEY_SOURCE = "source"

        fun newInstance(missing: Int, suggestPremium: Boolean, source: String) = BuyCrystalsDialog().apply {
            arguments = bundleOf(KEY_MISSING to missing, KEY_PREMIUM to suggestPremium, KEY_SOURCE to source)
        }
    }
}
