/*
 * Shows the day-X discount offer in a full-screen dialog and starts its purchase. The view model
 * picks the discounted weekly plan, using the variant without a trial once the user's free trial
 * is used. It turns that plan into display data with planUi and exposes the discount's end time
 * and the premium state from its base class. The fragment binds the price, old price, terms and
 * buy button, then hands the close button to the base class's countdown. When premium arrives, it
 * asks the host to show the premium dialog and closes itself.
 */
package com.valdarix.fling.feature.xdaydiscount.ui

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.Color
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import com.valdarix.fling.R
import com.valdarix.fling.databinding.DialogDayXDiscountBinding
import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.domain.manager.SubscriptionFree
import com.valdarix.fling.event.FragmentCommandEvent
import com.valdarix.fling.feature.billing.RevenueCatRepository
import com.valdarix.fling.feature.blackfriday.ui.EventPaywallViewModel
import com.valdarix.fling.feature.blackfriday.ui.planUi
import com.valdarix.fling.feature.xdaydiscount.XdayDiscount
import com.valdarix.fling.ui.store.PremiumReceivedDialog
import com.valdarix.fling.utils.getAttrColor
import com.valdarix.fling.utils.getAttrFont
import com.valdarix.fling.utils.showSingle
import com.valdarix.fling.widget.StrikeTextView
import com.valdarix.fling.widget.dp
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus

/** The day-X discount plan (the discounted week) and the time the discount has left. */
@HiltViewModel
class DayXdiscountViewModel @Inject constructor(
    @ApplicationContext context: Context,
    revenueCatRepository: RevenueCatRepository,
    localStorage: AppLocalStorage,
    xdayDiscount: XdayDiscount,
) : EventPaywallViewModel(revenueCatRepository) {
    val endMs = xdayDiscount.endMs
    /**
     * Null when the billing repository has no product for the base plan id; the dialog then leaves
     * the price, terms and buy button unbound.
     */
    val offer = revenueCatRepository.product(
        (if (localStorage.freeTrialUsed) SubscriptionFree.WEEK_DISCOUNT_WITHOUT_TRIAL else SubscriptionFree.WEEK_DISCOUNT).basePlanId
    )?.let { context.planUi(it) }
    /**
     * Re-exposes the base class's premium state as a read-only LiveData for the fragment to
     * observe.
     */
    val isUserPremium: LiveData<Boolean> = premium

    fun launchPremiumPurchase(activity: Activity, offerId: String) = buy(activity, offerId)
}

/** The day-X discount offer, opened from the main screen's bubble; [newInstance]'s flag turns on the close countdown. */
@AndroidEntryPoint(DialogFragment::class)
class DayXdiscountDialog : Hilt_DayXdiscountDialog() {

    private val viewModel: DayXdiscountViewModel by viewModels()

    override fun getTheme(): Int = R.style.FullScreenDialogTheme

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // requireArguments throws when the dialog was built without newInstance, because there is
        // then no argument bundle.
        val enableTimer = requireArguments().getBoolean("enableTimer")
        val b = DialogDayXDiscountBinding.inflate(inflater, container, false)
        // endMs is read from remote config once, when the view model is created, so a later config
        // change does not move this countdown.
        b.timeLeft.offerTime = viewModel.endMs
        viewModel.offer?.let { offer ->
            b.subscriptionPrice.setContent {
                StrikeTextView(
                    fullText = offer.price.orEmpty(),
                    strikedText = offer.oldPrice.orEmpty(),
                    fontSize = 20.dp,
                    textColor = Color(requireContext().getAttrColor(R.attr.contentMainPrimary)),
                    fontId = requireContext().getAttrFont(com.valdarix.fling.core.ui.R.attr.font_400),
                    strokeWidth = 2f,
                )
            }
            b.subTerms.text = offer.offerTerms
            // A tap does nothing when the offer has no offerId.
            b.btnGoAdFree.setOnClickListener { offer.offerId?.let { viewModel.launchPremiumPurchase(requireActivity(), it) } }
        }
        // This is needed so that links inside the terms text respond to taps; it is set even when
        // there is no offer.
        b.subTerms.movementMethod = LinkMovementMethod.getInstance()
        // The dialog closes only when checkTimerLaunching() returns false; otherwise the tap is
        // left to the base class.
        b.btnClose.setOnClickListener { if (!viewModel.checkTimerLaunching()) dismissAllowingStateLoss() }
        b.btnClose.updateState(enableTimer)
        // The button and the view model both receive the flag, so the label and the close check
        // follow the same mode.
        viewModel.updateStateCloseDialog(enableTimer)
        viewModel.formattedOfferTime.observe(viewLifecycleOwner) { b.btnClose.updateTime(it) }
        viewModel.isUserPremium.observe(viewLifecycleOwner) { premium ->
            if (premium) {
                // The premium dialog is posted as a command rather than shown here, because this
                // dialog dismisses at once; whichever host handles FragmentCommandEvent shows it
                // with its own fragment manager under the tag "No Ads".
                EventBus.getDefault().post(FragmentCommandEvent { PremiumReceivedDialog.newInstance().showSingle(it, "No Ads") })
                dismissAllowingStateLoss()
            }
        }
        return b.root
    }

    override fun onDestroyView() {
        // The base class's timer is cancelled before the view goes away, since its ticks update
        // this view's close button.
        viewModel.cancelTimer()
        super.onDestroyView()
    }

    companion object {
        /**
         * Both values go into the fragment's argument bundle, so they survive the dialog being
         * recreated.
         */
        fun newInstance(source: String, enableTimer: Boolean) = DayXdiscountDialog().apply {
            arguments = bundleOf("source" to source, "enableTimer" to enableTimer)
        }
    }
}
