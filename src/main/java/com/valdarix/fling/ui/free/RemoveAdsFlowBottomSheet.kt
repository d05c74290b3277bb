/*
 * Shows two plan cards, weekly and yearly, and lets the user pick one and buy it. The arguments
 * and whether the free trial was already used decide which products the cards hold. onCreateView
 * gets both products from the repository and fills each card. A tap on a card goes to a local
 * select function, which moves the highlight stroke and rewrites the terms text. The buy button
 * purchases whichever card was last selected. A paid result posts an event that shows the
 * premium-received dialog and then closes this sheet.
 */
package com.valdarix.fling.ui.free

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valdarix.fling.R
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.FlingAnalytics
import com.valdarix.fling.databinding.ItemStateBuyBookOrSubsBinding
import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.domain.manager.SubscriptionFree
import com.valdarix.fling.event.FragmentCommandEvent
import com.valdarix.fling.feature.billing.RevenueCatRepository
import com.valdarix.fling.ui.store.PremiumReceivedDialog
import com.valdarix.fling.utils.dpToPxInt
import com.valdarix.fling.utils.showSingle
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus

/** The remove-ads offer flow: premium by the week (discounted while a discount runs) or by the year. */
@AndroidEntryPoint(BottomSheetDialogFragment::class)
class RemoveAdsFlowBottomSheet : Hilt_RemoveAdsFlowBottomSheet() {

    @Inject
    lateinit var revenueCatRepository: RevenueCatRepository

    @Inject
    lateinit var localStorage: AppLocalStorage

    @Inject
    lateinit var analytics: FlingAnalytics

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = ItemStateBuyBookOrSubsBinding.inflate(inflater, container, false)
        val args = requireArguments()
        val trialUsed = localStorage.freeTrialUsed
        val weekly = when {
            // The weekly plan follows two flags, discount and trial used. Example: discount on
            // with the trial used gives WEEK_DISCOUNT_WITHOUT_TRIAL; discount off with the trial
            // unused gives WEEK.
            args.getBoolean(KEY_DISCOUNT) -> if (trialUsed) SubscriptionFree.WEEK_DISCOUNT_WITHOUT_TRIAL else SubscriptionFree.WEEK_DISCOUNT
            else -> if (trialUsed) SubscriptionFree.WEEK_BASE else SubscriptionFree.WEEK
        }
        // Index 0 is weekly and index 1 is yearly, matching the card order. An entry is null when
        // the repository has no product for its id, and then that card shows no price.
        val plans = listOf(revenueCatRepository.product(weekly.basePlanId), revenueCatRepository.product(if (trialUsed) "year-base" else "year-trial"))
        val cards = listOf(b.layoutItemBuyBook, b.layoutItemSubs)
        // A stored value outside 0..1 is clamped: 5 becomes 1 (yearly) and -1 becomes 0 (weekly).
        var selected = args.getInt(KEY_ACTIVE_TYPE).coerceIn(0, 1)
        fun select(index: Int) {
            selected = index
            // Only the chosen card gets the 2dp stroke, and the other is reset to 0, so picking a
            // card clears the old highlight.
            cards.forEachIndexed { i, card -> card.cardRoot.strokeWidth = if (i == index) 2.dpToPxInt() else 0 }
            // A plan with a trial period gets the trial wording. A null plan sets the terms text
            // to null.
            b.subTerms.text = plans[index]?.let {
                getString(if (it.freeTrialPeriod != null) R.string.offer_trial_terms else R.string.offer_terms, it.startWeekPrice())
            }
        }
        cards.forEachIndexed { i, card ->
            card.titleOption.setText(if (i == 0) R.string.paywall_screen_text_weekly else R.string.paywall_screen_text_yearly)
            card.iconOption.setImageResource(R.drawable.ic_books_filled)
            card.textPrice.text = plans[i]?.startWeekPrice()
            card.textOldPrice.text = plans[i]?.oldPrice
            card.textOldPrice.isVisible = plans[i]?.oldPrice != null
            card.root.setOnClickListener { select(i) }
        }
        // Runs once after the cards are filled, so the first highlight and terms match the
        // argument.
        select(selected)
        b.btnGoAdFree.setOnClickListener {
            // Reads the var that select writes, so the button buys the card tapped last. With no
            // product for that card, the tap does nothing.
            val plan = plans[selected] ?: return@setOnClickListener
            // The product's offer id is used when present, otherwise its base plan id.
            revenueCatRepository.purchase(requireActivity(), plan.offerId ?: plan.basePlanId) { paid ->
                if (paid) {
                    // The dialog is shown through a posted event rather than by this sheet, which
                    // is dismissed right after posting.
                    EventBus.getDefault().post(FragmentCommandEvent { PremiumReceivedDialog.newInstance().showSingle(it, "No Ads") })
                    dismissAllowingStateLoss()
                }
            }
        }
        // Runs on every onCreateView, so a recreated view logs the view event again.
        analytics.logEvent(
            AnalyticsEvent(
                "Premium_Offer_Viewed",
                mapOf("source" to args.getString(KEY_SOURCE), "offer_source" to args.getString(KEY_OFFER_SOURCE), "book_id" to args.getString(KEY_BOOK_ID)),
            )
        )
        return b.root
    }

    companion object {
        /**
         * These keys tie the bundle built in newInstance to the reads in onCreateView.
         */
        private const val KEY_ACTIVE_TYPE = "removeAdOfferActiveType"
        private const val KEY_DISCOUNT = "isCurrentDiscountState"
        private const val KEY_SOURCE = "source"
        private const val KEY_BOOK_ID = "currentBookId"
        private const val KEY_OFFER_SOURCE = "offerSource"

        /** [removeAdOfferActiveType]: the plan selected first, 0 weekly, 1 yearly. */
        fun newInstance(
            removeAdOfferActiveType: Int,
            isCurrentDiscountState: Boolean = false,
            source: String,
            currentBookId: String?,
            offerSource: String? = null,
        ) = RemoveAdsFlowBottomSheet().apply {
            arguments = bundleOf(
                KEY_ACTIVE_TYPE to removeAdOfferActiveType, KEY_DISCOUNT to isCurrentDiscountState, KEY_SOURCE to source,
                KEY_BOOK_ID to currentBookId, KEY_OFFER_SOURCE to offerSource,
            )
        }
    }
}
