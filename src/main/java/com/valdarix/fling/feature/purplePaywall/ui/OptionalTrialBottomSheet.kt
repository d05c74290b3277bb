/*
 * Bottom sheet offering a plan's free trial, built from the offer id and the tracking values in
 * its arguments. It shows the product's price in the terms when the product is known. Start logs
 * every argument and launches the purchase; a paid result posts a command to show the premium
 * dialog and closes the sheet. Every dismissal, however it happens, posts a closed event on
 * EventBus.
 */
package com.valdarix.fling.feature.purplePaywall.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valdarix.fling.R
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.FlingAnalytics
import com.valdarix.fling.databinding.BottomSheetOptionalTrialBinding
import com.valdarix.fling.event.FragmentCommandEvent
import com.valdarix.fling.feature.billing.RevenueCatRepository
import com.valdarix.fling.ui.store.PremiumReceivedDialog
import com.valdarix.fling.utils.showSingle
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus

/** The last-chance offer shown when a paywall is closed: start the plan's free trial instead. */
@AndroidEntryPoint(BottomSheetDialogFragment::class)
class OptionalTrialBottomSheet : Hilt_OptionalTrialBottomSheet() {

    /**
     * Field injection fills these before onCreateView uses them.
     */
    @Inject
    lateinit var revenueCatRepository: RevenueCatRepository

    @Inject
    lateinit var analytics: FlingAnalytics

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = BottomSheetOptionalTrialBinding.inflate(inflater, container, false)
        // A missing offer id becomes "", and that value is still passed to the product lookup and
        // the purchase.
        val offerId = requireArguments().getString(KEY_OFFER_ID).orEmpty()
        // When no product is found, the terms text is left as the layout defines it.
        revenueCatRepository.product(offerId)?.let { b.trialTerms.text = getString(R.string.offer_trial_terms, it.formattedPrice) }
        b.btnStartTrial.setOnClickListener {
            // Sends every argument as an event parameter: hasOldPrice, source, offerId, skuName
            // and offerSource.
            analytics.logEvent(AnalyticsEvent("Optional_Trial_Start_Click", requireArguments().run { keySet().associateWith { get(it) } }))
            // Only a paid result acts. On failure or cancel the sheet stays open so the user can
            // retry or decline.
            revenueCatRepository.purchase(requireActivity(), offerId) { paid ->
                if (paid) {
                    // The dialog is shown by whichever handler receives the event, using the
                    // fragment manager it passes in, not by this sheet, which is about to go.
                    EventBus.getDefault().post(FragmentCommandEvent {
                        PremiumReceivedDialog.newInstance().showSingle(it, "No Ads")
                    })
                    dismissAllowingStateLoss()
                }
            }
        }
        b.btnNoThanks.setOnClickListener { dismissAllowingStateLoss() }
        return b.root
    }

    /**
     * Runs for the buttons and for any other dismissal alike, so listeners get one closed event
     * for each time the sheet closes.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        EventBus.getDefault().post(OptionalTrialBottomClosed())
    }

    companion object {
        /**
         * The only argument key this class reads by name; the others reach analytics only through
         * the bundle dump.
         */
        private const val KEY_OFFER_ID = "offerId"

        fun newInstance(hasOldPrice: Boolean, source: String, offerId: String, skuName: String, offerSource: String) =
            OptionalTrialBottomSheet().apply {
                arguments = bundleOf(
                    "hasOldPrice" to hasOldPrice, "source" to source, KEY_OFFER_ID to offerId,
                    "skuName" to skuName, "offerSource" to offerSource,
                )
            }
    }
}
