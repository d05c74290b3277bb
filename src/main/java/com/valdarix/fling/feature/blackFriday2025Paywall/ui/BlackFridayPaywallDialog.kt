/*
 * Shows a full-screen paywall dialog with a discounted subscription offer and starts its purchase.
 * The view model supplies the loading state, the offer details, the countdown text for the close
 * button and the premium flag, all observed through the view lifecycle. Clicks go back to the view
 * model for purchases and timer checks. The dialog is registered on EventBus from onCreate to
 * onDestroy, so purchase and discount events can close it. When premium status or a bought book
 * arrives, it posts a command to show the premium-received dialog and dismisses itself.
 */
package com.valdarix.fling.feature.blackFriday2025Paywall.ui

import android.content.DialogInterface
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.compose.ui.graphics.Color
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import com.valdarix.fling.R
import com.valdarix.fling.abtest.FreeSubGroup
import com.valdarix.fling.databinding.DialogBlackfridayPaywallBinding
import com.valdarix.fling.domain.manager.FlingRemoteConfig
import com.valdarix.fling.event.BookBoughtEvent
import com.valdarix.fling.event.DiscountStartEvent
import com.valdarix.fling.event.FragmentCommandEvent
import com.valdarix.fling.ui.store.PremiumReceivedDialog
import com.valdarix.fling.utils.applySystemBarsPaddings
import com.valdarix.fling.utils.getAttrColor
import com.valdarix.fling.utils.getAttrFont
import com.valdarix.fling.utils.isSmallScreen
import com.valdarix.fling.utils.showSingle
import com.valdarix.fling.widget.StrikeTextView
import com.valdarix.fling.widget.dp
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@AndroidEntryPoint(DialogFragment::class)
class BlackFridayPaywallDialog : Hilt_BlackFridayPaywallDialog() {

    private val viewModel: BlackFridayPaywallViewModel by viewModels()

    @Inject
    lateinit var remoteConfig: FlingRemoteConfig

    /**
     * Set in onCreateView and cleared in onDestroyView so the view tree is not held after the view
     * is gone; the UI helpers receive the binding as a parameter instead of reading this field.
     */
    private var binding: DialogBlackfridayPaywallBinding? = null

    /**
     * Falls back to "home" when there are no arguments or no "source" key; this value goes with
     * every analytics report and purchase launch.
     */
    private val source get() = arguments?.getString("source") ?: "home"

    override fun getTheme(): Int = R.style.FullScreenDialogTheme

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with unregister in onDestroy, so events that arrive between onDestroyView and
        // onDestroy still reach the handlers, which do not use the binding.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogBlackfridayPaywallBinding.inflate(inflater, container, false)
        binding?.let {
            initUi(it)
            subscribeUi(it)
            it.root.applySystemBarsPaddings()
        }
        // Back presses and outside touches cannot close the dialog; only the close button, premium
        // status or the subscribed events dismiss it.
        dialog?.setCancelable(false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on every view creation, so a recreated view reports the offer as viewed again.
        viewModel.analytics.reportOfferViewed(source = source)
    }

    private fun initUi(ui: DialogBlackfridayPaywallBinding) {
        if (requireContext().isSmallScreen()) {
            updatePaddingForSmallScreen(ui)
        }

        ui.btnClose.setOnClickListener { onCloseClicked() }
        ui.subTerms.movementMethod = LinkMovementMethod.getInstance()
        ui.subTerms.setLinkTextColor(requireContext().getAttrColor(R.attr.contentMainBrand))

        ui.btnGoAdFree.setOnClickListener { onMainAction() }

        // The close button starts in its timer state, and the same flag is passed to the view
        // model.
        updateStateCloseDialog(ui, true)
    }

    private fun subscribeUi(ui: DialogBlackfridayPaywallBinding) {
        viewModel.state.observe(viewLifecycleOwner) { state ->
            updateLoading(ui, state.loading)
            updateOffer(ui, state.offerInfo)
        }
        // Only a true value acts; false is ignored.
        viewModel.isUserPremium().observe(viewLifecycleOwner) {
            if (it) {
                // The next dialog is shown by whichever handler receives the command, using its
                // own manager, because this dialog dismisses itself right after.
                EventBus.getDefault().post(FragmentCommandEvent { manager ->
                    PremiumReceivedDialog.newInstance()
                        .showSingle(manager, "No Ads")
                })
                dismissAllowingStateLoss()
            }
        }

        viewModel.formattedOfferTime.observe(viewLifecycleOwner) { formattedTime ->
            ui.btnClose.updateTime(formattedTime)
        }
    }

    override fun onDestroyView() {
        viewModel.cancelTimer()
        binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BookBoughtEvent) {
        // The book name comes from the current offer title and is null if the state or offer has
        // not loaded.
        EventBus.getDefault().post(FragmentCommandEvent { manager ->
            PremiumReceivedDialog.newInstance(isBuyBook = true, bookName = viewModel.state.value?.offerInfo?.title)
                .showSingle(manager, "No Ads")
        })
        dismissAllowingStateLoss()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DiscountStartEvent) {
        // Dismisses only when the event came from the activity and the user is in the
        // WeeklyBlackFriday2025 group; other cases are ignored.
        if (event.fromActivity && remoteConfig.abTests.freeSubGroup.value == FreeSubGroup.WeeklyBlackFriday2025) {
            dismissAllowingStateLoss()
        }
    }

    private fun onCloseClicked() {
        // While checkTimerLaunching() returns true, the click neither reports nor dismisses.
        if (!viewModel.checkTimerLaunching()) {
            viewModel.analytics.reportPaywallClosed(source)
            dismissAllowingStateLoss()
        }
    }

    private fun updateLoading(ui: DialogBlackfridayPaywallBinding, loading: Boolean) {
        ui.loadingLayout.isVisible = loading
    }

    private fun updateOffer(ui: DialogBlackfridayPaywallBinding, offerInfo: BlackFridayPaywallOfferUi?) {
        // A null offer leaves the page as it was, so once shown it stays visible.
        if(offerInfo == null) return
        ui.sellSubscriptionPage.isVisible = true
        // A missing price or old price is drawn as an empty string.
        ui.subscriptionPrice.setContent {
            StrikeTextView(
                fullText = offerInfo.price ?: "",
                strikedText = offerInfo.oldPrice ?: "",
                fontSize = 20.dp,
                textColor = Color(requireContext().getAttrColor(R.attr.contentMainPrimary)),
                fontId = requireContext().getAttrFont(com.valdarix.fling.core.ui.R.attr.font_400),
                strokeWidth = 2.0f
            )
        }
        ui.subTerms.text = offerInfo.offerTerms
    }



    private fun onMainAction() {
        // Clicks do nothing until an offer has loaded; with an offer but a null offerId, the click
        // is reported but no purchase starts.
        viewModel.state.value?.offerInfo?.let {
            viewModel.analytics.reportPremiumOfferClicked(source = source)
            it.offerId?.let { offerId ->
                viewModel.launchPremiumPurchase(requireActivity(), offerId, source)
            }
        }
    }

    private fun updateStateCloseDialog(ui: DialogBlackfridayPaywallBinding, containsTimer: Boolean) {
        ui.btnClose.updateState(containsTimer)
        viewModel.updateStateCloseDialog(containsTimer)
    }



    /**
     * newInstance sets only "source", so a result is sent only if a caller added "dismissEventKey"
     * to the arguments; the result is an empty bundle under that key.
     */
    override fun onDismiss(dialog: DialogInterface) {
        arguments?.getString("dismissEventKey")?.let {
            setFragmentResult(it, bundleOf())
        }
        super.onDismiss(dialog)
    }



    companion object {
        fun newInstance(source: String):BlackFridayPaywallDialog{
            return BlackFridayPaywallDialog().apply {
                arguments = bundleOf("source" to source)
            }
        }
    }

    /**
     * On small screens the perks list shows a divider only at its end, and the top space gets a
     * raw margin of 50 pixels. The layout params are assigned back so the change takes effect.
     */
    private fun updatePaddingForSmallScreen(ui: DialogBlackfridayPaywallBinding) {
        val sellSubscriptionPage = ui.sellSubscriptionPage
        ui.subscriptionPerks.showDividers = LinearLayout.SHOW_DIVIDER_END
        val layoutParams = ui.purplePaywallTopSpace.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.topMargin = 50
        ui.purplePaywallTopSpace.layoutParams = layoutParams
    }
}
