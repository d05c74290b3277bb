/*
 * Shows a full-screen Christmas subscription offer whose content, loading state, premium status
 * and countdown come from ChristmasPaywallViewModel as LiveData tied to the view lifecycle.
 * Buttons send the close and purchase actions back to the view model. EventBus events from
 * elsewhere can also close the dialog: a book purchase, a discount start, or the user becoming
 * premium. In the purchase and premium cases it first posts a command to show
 * PremiumReceivedDialog. Registration with EventBus spans onCreate to onDestroy, longer than the
 * view.
 */
package com.valdarix.fling.feature.christmas2025Paywall.ui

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
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import com.valdarix.fling.R
import com.valdarix.fling.abtest.FreeSubGroup
import com.valdarix.fling.databinding.DialogChristmasPaywallBinding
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
class ChristmasPaywallDialog : Hilt_ChristmasPaywallDialog() {

    /**
     * Scoped to this fragment, so offer state and the timer outlive view recreation but not the
     * fragment itself.
     */
    private val viewModel: ChristmasPaywallViewModel by viewModels()

    @Inject
    lateinit var remoteConfig: FlingRemoteConfig

    /**
     * Non-null only between onCreateView and onDestroyView; helpers take the binding as a
     * parameter so they do not read this field.
     */
    private var binding: DialogChristmasPaywallBinding? = null

    /**
     * Falls back to "home" when no arguments or no source string were supplied; every analytics
     * call uses this value.
     */
    private fun getSource(): String = arguments?.getString(EXTRA_SOURCE) ?: HOME_SOURCE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here rather than with the view, so the subscriber methods below can run while
        // no view exists.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = DialogChristmasPaywallBinding.inflate(inflater, container, false)
        initUi(binding!!)
        subscribeUi(binding!!)
        binding!!.root.applySystemBarsPaddings()
        // Back presses and outside taps cannot dismiss the dialog; it closes only through the
        // close button, the premium observer or the EventBus handlers.
        dialog?.setCancelable(false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs on every view creation, so a recreated view reports another offer view.
        viewModel.christmasAnalytics.reportOfferViewed(getSource())
    }

    private fun initUi(binding: DialogChristmasPaywallBinding) = with(binding) {
        if (requireContext().isSmallScreen()) {
            updatePaddingForSmallScreen(binding)
        }

        btnClose.setOnClickListener { onCloseClicked() }
        subTerms.movementMethod = LinkMovementMethod.getInstance()
        subTerms.setLinkTextColor(requireContext().getAttrColor(com.valdarix.fling.R.attr.contentMainBrand))
        btnGoAdFree.setOnClickListener { onMainAction() }
        // Called with true at setup, which puts both the button and the view model into the
        // timer-bearing close state.
        updateStateCloseDialog(binding, true)
    }

    private fun subscribeUi(binding: DialogChristmasPaywallBinding) {
        // Observers bound to viewLifecycleOwner stop before onDestroyView clears the binding they
        // capture.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            updateLoading(binding, state.loading)
            updateOffer(binding, state.offerInfo)
        }

        viewModel.isUserPremium.observe(viewLifecycleOwner) { userIsPremium ->
            if (userIsPremium) {
                // Showing the follow-up dialog is handed to the event's receiver as a command,
                // since this dialog dismisses itself on the next line.
                EventBus.getDefault().post(FragmentCommandEvent {
                    PremiumReceivedDialog.newInstance().showSingle(it, NO_ADS_TAG)
                })
                dismissAllowingStateLoss()
            }
        }

        viewModel.formattedOfferTime.observe(viewLifecycleOwner) { formattedTime ->
            binding.btnClose.updateTime(formattedTime)
        }
    }

    override fun onDestroyView() {
        // The timer is cancelled while the view is torn down, so a recreated view restarts from
        // whatever the view model does next.
        viewModel.cancelTimer()
        binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun getTheme(): Int = R.style.FullScreenDialogTheme

    /**
     * Delivered on the main thread, so UI calls and dismissal are allowed here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BookBoughtEvent) {
        EventBus.getDefault().post(FragmentCommandEvent {
            PremiumReceivedDialog.newInstance(
                isBuyBook = true,
                bookName = viewModel.state.value?.offerInfo?.title,
            )

                .showSingle(it, NO_ADS_TAG)
        })
        dismissAllowingStateLoss()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DiscountStartEvent) {
        // Dismisses only when both hold: the event came from an activity and the free-sub A/B
        // group is WeeklyChristmas2025; any other group keeps the dialog open.
        if (event.fromActivity && remoteConfig.abTests.freeSubGroup.value == FreeSubGroup.WeeklyChristmas2025) {
            dismissAllowingStateLoss()
        }
    }

    private fun onCloseClicked() {
        // Dismissal and the close report happen only when checkTimerLaunching returns false; when
        // it returns true the click does nothing more here.
        if (viewModel.checkTimerLaunching().not()) {
            viewModel.christmasAnalytics.reportPaywallClosed(getSource())
            dismissAllowingStateLoss()
        }
    }

    private fun updateLoading(binding: DialogChristmasPaywallBinding, loading: Boolean) {
        binding.loadingLayout.isVisible = loading
    }

    private fun updateOffer(binding: DialogChristmasPaywallBinding, data: ChristmasPaywallOfferUi?) = with(binding) {
        // With no offer yet, the subscription page keeps whatever visibility the layout gives it.
        if (data == null) return@with
        sellSubscriptionPage.isVisible = true
        subscriptionPrice.setContent {
            StrikeTextView(
                fullText = data.price.orEmpty(),
                strikedText = data.oldPrice.orEmpty(),
                fontSize = 20.dp,
                textColor = Color(requireContext().getAttrColor(com.valdarix.fling.R.attr.contentMainPrimary)),
                fontId = requireContext().getAttrFont(com.valdarix.fling.core.ui.R.attr.font_400),
                strokeWidth = 2f,
            )
        }
        subTerms.text = data.offerTerms
    }

    private fun onMainAction() {
        // No offer means no analytics and no purchase; a present offer with a null offerId still
        // reports the click but launches nothing.
        viewModel.state.value?.offerInfo?.let { data ->
            viewModel.christmasAnalytics.reportPremiumOfferClicked(getSource())
            data.offerId?.let {
                viewModel.launchPremiumPurchase(
                    activity = requireActivity(),
                    source = getSource(),
                    offerToken = it,
                )
            }
        }
    }

    private fun updateStateCloseDialog(binding: DialogChristmasPaywallBinding, containsTimerValue: Boolean) {
        binding.btnClose.updateState(containsTimerValue)
        viewModel.updateStateCloseDialog(containsTimerValue)
    }

    companion object {
        private const val EXTRA_SOURCE = "source"
        private const val HOME_SOURCE = "home"
        private const val NO_ADS_TAG = "No Ads"
        private const val KEY_DISMISS_EVENT = "dismissEventKey"
        fun newInstance(source: String): ChristmasPaywallDialog {
            return ChristmasPaywallDialog().apply {
                arguments = bundleOf().apply {
                    putString(EXTRA_SOURCE, source)
                }
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // A fragment result with an empty bundle is sent only if the arguments carry a key string
        // under KEY_DISMISS_EVENT; listeners registered for that key learn the dialog closed.
        arguments?.getString(KEY_DISMISS_EVENT)?.let { dismissEventKey ->
            setFragmentResult(dismissEventKey, bundleOf())
        }
        super.onDismiss(dialog)
    }

    private fun updatePaddingForSmallScreen(binding: DialogChristmasPaywallBinding) = with(binding) {
        // Only on small screens: a divider is shown after the last perk and the top spacer gets a
        // fixed top margin.
        subscriptionPerks.showDividers = LinearLayout.SHOW_DIVIDER_END
        purplePaywallTopSpace.updateLayoutParams<ConstraintLayout.LayoutParams> {
            topMargin = 50
        }
    }
}
