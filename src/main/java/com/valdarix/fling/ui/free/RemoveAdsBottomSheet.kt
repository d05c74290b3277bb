/*
 * Shows a bottom sheet that sells a subscription to remove ads and starts the purchase for the
 * plan picked by the view model's paywall version string. onCreate reads the launch arguments.
 * onCreateView then inflates the layout, wires the close button and calls subscribeUi. There, the
 * view model's product LiveData binds the buy button and the price and terms text through
 * updateOffers and updateOfferUi, and its premium LiveData closes the sheet once a subscription is
 * active. The sheet is on the default EventBus from onCreate to onDestroy, and it logs analytics
 * when it is closed and when buy is clicked.
 */
package com.valdarix.fling.ui.free

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valdarix.fling.R
import com.valdarix.fling.abtest.FreeSubGroup
import com.valdarix.fling.abtest.getPeriodType
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.FlingAnalytics
import com.valdarix.fling.databinding.DialogRemoveAdsBottomBinding
import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.domain.manager.FlingRemoteConfig
import com.valdarix.fling.domain.manager.SubscriptionFree
import com.valdarix.fling.domain.manager.SubscriptionStoreItem
import com.valdarix.fling.event.DiscountStartEvent
import com.valdarix.fling.event.FragmentCommandEvent
import com.valdarix.fling.ui.store.PremiumReceivedDialog
import com.valdarix.fling.utils.getAttrColor
import com.valdarix.fling.utils.getAttrFont
import com.valdarix.fling.utils.showSingle
import com.valdarix.fling.widget.StrikeTextView
import com.valdarix.fling.widget.getDp
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@AndroidEntryPoint(BottomSheetDialogFragment::class)
class RemoveAdsBottomSheet : Hilt_RemoveAdsBottomSheet() {

    @Inject
    lateinit var analytics: FlingAnalytics

    @Inject
    lateinit var localStorage: AppLocalStorage
    @Inject
    lateinit var remoteConfig: FlingRemoteConfig

    /**
     * Set in onCreateView and cleared in onDestroyView, so the sheet holds no views while its view
     * is gone; the other methods use the binding passed to them as a parameter.
     */
    private var binding: DialogRemoveAdsBottomBinding? = null
    /**
     * Screen the sheet was opened from; it goes to every purchase launch and to both analytics
     * events as fromScreen, and stays empty when no source argument was given.
     */
    private var source: String = ""
    /**
     * Offer type from the arguments; it goes to purchases as offerType and to analytics as
     * offerSource.
     */
    private var offerType: String = ""

    /**
     * Only read for the "weekly_discount_sellbooks" paywall and for the WeeklyDiscountSellbooks
     * group; other paths use viewModel.isWheelDiscountEnable instead.
     */
    private var wasDiscountEnabled: Boolean = false

    /**
     * Default title, kept when the arguments carry no title resource.
     */
    private var dialogTitleResId: Int = R.string.remove_ads_dialog_title_ruining

    /**
     * The view model is scoped to this fragment, so its LiveData and purchase state live as long
     * as the sheet does.
     */
    private val viewModel: PaywallFreeViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering here rather than in onCreateView means events can arrive while no view
        // exists; onEvent only dismisses, so it never touches the binding.
        EventBus.getDefault().register(this@RemoveAdsBottomSheet)

        // Each read falls back to the field's current value, so a missing key or a key mapped to
        // null keeps the defaults above; newInstance stores null for an omitted title or source.
        arguments?.let { args ->
            dialogTitleResId = args.getInt(KEY_TITLE_RES_ID, dialogTitleResId)
            wasDiscountEnabled = args.getBoolean(KEY_DISCOUNT_SUB, wasDiscountEnabled)
            offerType = args.getString(KEY_TYPE, offerType)
            source = args.getString(SOURCE, source)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment attaches the returned root view itself.
        val binding = DialogRemoveAdsBottomBinding.inflate(inflater, container, false)
        this@RemoveAdsBottomSheet.binding = binding

        binding.title.text = getString(dialogTitleResId)
        binding.closeBtn.apply {
            setOnClickListener {
                // The close event is logged before dismissing, while the view model and flags
                // still hold the values it reports.
                reportEventPremiumOfferClosed()
                // The allowing-state-loss variant does not throw if the fragment's state has
                // already been saved.
                dismissAllowingStateLoss()
            }
        }
        subscribeUi(binding)
        return binding.root
    }

    /**
     * MAIN delivery runs the handler on the main thread, which dismissing a dialog needs. The
     * sheet only closes for events flagged fromActivity, and only while the remote A/B group is
     * WeeklyDiscountSellbooks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DiscountStartEvent) {
        if (event.fromActivity && remoteConfig.abTests.freeSubGroup.value == FreeSubGroup.WeeklyDiscountSellbooks) {
            dismissAllowingStateLoss()
        }
    }

    /**
     * Both observers are tied to viewLifecycleOwner, so they stop with the view and are added
     * again if the view is recreated.
     */
    private fun subscribeUi(dialogBinding: DialogRemoveAdsBottomBinding) {

        // Each new product value replaces the buy listener, so a click always uses the latest
        // subscriptionItem; only the localized branch reads it, but updateOffers redraws the price
        // on every emission.
        viewModel.premiumProduct.observe(viewLifecycleOwner) { subscriptionItem ->
            dialogBinding.buyPremiumButton.setOnClickListener {
                reportEventPremiumOfferStartClick()

                // A version string matching no branch logs the click event but starts no purchase,
                // because this when has no else branch.
                when (viewModel.abPaywallVersion) {
                    "weekly" -> {
                        // The weekly plan id comes from the view model, and the label "$9.99" is
                        // passed as a fixed string rather than read from the store offer.
                        viewModel.launchPremiumPurchase(
                            requireActivity(),
                            viewModel.weeklyBasePlanId,
                            source,
                            "weekly",
                            "$9.99",
                            viewModel.freeTrialUsed,
                            offerType = offerType
                        )
                    }
                    "monthly" -> {
                        // Trial-based variants pick the no-trial base plan once the trial is used.
                        // For example, freeTrialUsed true gives MONTH_BASE and false gives MONTH.
                        viewModel.launchPremiumPurchase(
                            requireActivity(),
                            if (viewModel.freeTrialUsed) SubscriptionFree.MONTH_BASE.basePlanId else SubscriptionFree.MONTH.basePlanId,
                            source, "monthly", "$9.99",
                            viewModel.freeTrialUsed, offerType = offerType
                        )
                    }
                    "weekly_no_trial" -> {
                        // The "_no_trial" variants always use the base plan and pass true as the
                        // trial-used flag, even for a user who never took a trial.
                        viewModel.launchPremiumPurchase(
                            requireActivity(),
                            SubscriptionFree.WEEK_BASE.basePlanId,
                            source, "weekly", "$9.99",
                            true, offerType = offerType
                        )
                    }
                    "weekly_16" -> {
                        viewModel.launchPremiumPurchase(
                            requireActivity(),
                            if (viewModel.freeTrialUsed) SubscriptionFree.WEEK_BASE16.basePlanId else SubscriptionFree.WEEK16.basePlanId,
                            source, "weekly", "$15.99",
                            viewModel.freeTrialUsed, offerType = offerType
                        )
                    }
                    "weekly_16_no_trial" -> {
                        viewModel.launchPremiumPurchase(
                            requireActivity(),
                            SubscriptionFree.WEEK_BASE16.basePlanId,
                            source, "weekly", "$15.99",
                            true, offerType = offerType
                        )
                    }
                    "weekly_7" -> {
                        viewModel.launchPremiumPurchase(
                            requireActivity(),
                            if (viewModel.freeTrialUsed) SubscriptionFree.WEEK_BASE7.basePlanId else SubscriptionFree.WEEK7.basePlanId,
                            source, "weekly", "$6.99",
                            viewModel.freeTrialUsed, offerType = offerType
                        )
                    }
                    "weekly_7_no_trial" -> {
                        viewModel.launchPremiumPurchase(
                            requireActivity(),
                            SubscriptionFree.WEEK_BASE7.basePlanId,
                            source, "weekly", "$6.99",
                            true, offerType = offerType
                        )
                    }
                    "weekly_localized_v1" -> {
                        // Price label for a localized plan: a used trial searches
                        // adjustableFreeOffers for WEEK_LOCALIZED_BASE, and otherwise
                        // adjustableFlingOffers is searched for WEEK_LOCALIZED. The label joins
                        // the currency label and the amount, so a currency label "€" and an amount
                        // "4.99" give "€4.99". If no offer matches, an empty string is passed.
                        val priceLabel = if (viewModel.freeTrialUsed) {
                            subscriptionItem.adjustableFreeOffers().find { it.basePlanId == SubscriptionFree.WEEK_LOCALIZED_BASE.basePlanId }
                        } else {
                            subscriptionItem.adjustableFlingOffers().find { it.basePlanId == SubscriptionFree.WEEK_LOCALIZED.basePlanId }
                        }?.run {
                            getCurrencyLabel() + getAmountFromPrice()
                        } ?: ""
                        viewModel.launchPremiumPurchase(
                            requireActivity(),
                            if (viewModel.freeTrialUsed) {
                                SubscriptionFree.WEEK_LOCALIZED_BASE.basePlanId
                            } else {
                                SubscriptionFree.WEEK_LOCALIZED.basePlanId
                            },
                            source, "weekly", priceLabel,
                            viewModel.freeTrialUsed, offerType = offerType
                        )
                    }
                    "weekly_discount" -> {
                        // The plan id and price both come from the view model's wheel-discount
                        // properties; "weekly_discount_v2" below makes the same call.
                        viewModel.launchPremiumPurchase(
                            requireActivity(),
                            viewModel.planIdForWheelDiscount,
                            source, "weekly", viewModel.priceWheelDiscount,
                            viewModel.freeTrialUsed, offerType = offerType
                        )
                    }
                    "weekly_discount_v2" -> {
                        viewModel.launchPremiumPurchase(
                            requireActivity(),
                            viewModel.planIdForWheelDiscount,
                            source, "weekly", viewModel.priceWheelDiscount,
                            viewModel.freeTrialUsed, offerType = offerType
                        )
                    }
                    "weekly_discount_sellbooks" -> {
                        // Unlike the other discount variants, the plan and price here depend on
                        // the wasDiscountEnabled argument and not on the view model's wheel flag.
                        viewModel.launchPremiumPurchase(
                            requireActivity(),
                            viewModel.getPlanIdForWheelDiscountMix(wasDiscountEnabled),
                            source, "weekly",
                            viewModel.getPriceQuarterlyWheelDiscount(false, wasDiscountEnabled),
                            viewModel.freeTrialUsed, offerType = offerType
                        )
                    }
                }
            }
            updateOffers(subscriptionItem, dialogBinding)
        }

        // Only a true value acts; false emissions are ignored.
        viewModel.isPremium.observe(viewLifecycleOwner) { isPremium ->
            if (isPremium) {
                // The confirmation dialog is posted as a command, and whichever subscriber runs it
                // supplies the argument it is shown with. Because of that, showing it does not
                // depend on this sheet, which dismisses on the next line. The tag "No Ads" goes to
                // showSingle.
                EventBus.getDefault().post(FragmentCommandEvent {
                    PremiumReceivedDialog.newInstance().showSingle(
                        it, "No Ads"
                    )
                })
                dismissAllowingStateLoss()
            }
        }
    }

    /**
     * Every offer in adjustableFreeOffers is checked, and a branch only draws when its plan id and
     * the current paywall version both match. When two offers match, the later one in the list
     * overwrites the earlier. For example, "weekly" matches both the WEEK entry and the discount
     * entry, and "weekly_localized_v1" matches both localized entries.
     */
    private fun updateOffers(
        offer: SubscriptionStoreItem,
        dialogBinding: DialogRemoveAdsBottomBinding,
    ) {
        val offers = offer.adjustableFreeOffers()
        offers.forEach { offerInfo ->
            when (offerInfo.basePlanId) {
                // A trial is advertised only while the view model reports the trial unused.
                SubscriptionFree.WEEK.basePlanId -> {
                    if (viewModel.abPaywallVersion == "weekly") {
                        updateOfferUi(
                            dialogBinding,
                            offerInfo.getFormattingPriceWithCurrencyLabel(),
                            withTrial = !viewModel.freeTrialUsed
                        )
                    }
                }
                SubscriptionFree.WEEK16.basePlanId -> {
                    if (viewModel.abPaywallVersion == "weekly_16") {
                        updateOfferUi(
                            dialogBinding,
                            offerInfo.getFormattingPriceWithCurrencyLabel(),
                            withTrial = !viewModel.freeTrialUsed
                        )
                    }
                }
                SubscriptionFree.WEEK7.basePlanId -> {
                    if (viewModel.abPaywallVersion == "weekly_7") {
                        updateOfferUi(
                            dialogBinding,
                            offerInfo.getFormattingPriceWithCurrencyLabel(),
                            withTrial = !viewModel.freeTrialUsed
                        )
                    }
                }
                // Base-plan branches always pass withTrial false, which selects the terms text
                // without a trial.
                SubscriptionFree.WEEK_BASE.basePlanId -> {
                    if (viewModel.abPaywallVersion == "weekly_no_trial") {
                        updateOfferUi(
                            dialogBinding,
                            offerInfo.getFormattingPriceWithCurrencyLabel(),
                            withTrial = false
                        )
                    }
                }
                SubscriptionFree.WEEK_BASE7.basePlanId -> {
                    if (viewModel.abPaywallVersion == "weekly_7_no_trial") {
                        updateOfferUi(
                            dialogBinding,
                            offerInfo.getFormattingPriceWithCurrencyLabel(),
                            withTrial = false
                        )
                    }
                }
                SubscriptionFree.WEEK_BASE16.basePlanId -> {
                    if (viewModel.abPaywallVersion == "weekly_16_no_trial") {
                        updateOfferUi(
                            dialogBinding,
                            offerInfo.getFormattingPriceWithCurrencyLabel(),
                            withTrial = false
                        )
                    }
                }
                SubscriptionFree.WEEK_LOCALIZED_BASE.basePlanId -> {
                    if (viewModel.abPaywallVersion == "weekly_localized_v1") {
                        updateOfferUi(
                            dialogBinding,
                            offerInfo.getFormattingPriceWithCurrencyLabel(),
                            withTrial = false
                        )
                    }
                }
                SubscriptionFree.WEEK_LOCALIZED.basePlanId -> {
                    if (viewModel.abPaywallVersion == "weekly_localized_v1") {
                        updateOfferUi(
                            dialogBinding,
                            offerInfo.getFormattingPriceWithCurrencyLabel(),
                            withTrial = !viewModel.freeTrialUsed
                        )
                    }
                }
                // The price is passed as priceMonth, so the terms text uses the month wording
                // instead of the week wording.
                SubscriptionFree.MONTH.basePlanId -> {
                    if (viewModel.abPaywallVersion == "monthly") {
                        updateOfferUi(
                            dialogBinding,
                            priceMonth = offerInfo.getFormattingPriceWithCurrencyLabel(),
                            withTrial = !viewModel.freeTrialUsed
                        )
                    }
                }
                // The base plan can be missing from the list, and then nothing is shown struck
                // through.
                SubscriptionFree.WEEK_DISCOUNT.basePlanId, SubscriptionFree.WEEK_DISCOUNT_WITHOUT_TRIAL.basePlanId -> {
                    // The regular weekly plan's price is shown struck through next to the discounted one
                    val basePlan =
                        offers.find { it.basePlanId == SubscriptionFree.WEEK_BASE.basePlanId }

                    // The check uses only the view model's version; the sellbooks case differs
                    // only in which flag decides the old price.
                    if (setOf(
                            "weekly", "weekly_discount", "weekly_discount_v2", "weekly_discount_sellbooks"
                        ).contains(viewModel.abPaywallVersion)
                    ) {
                        // The start price comes from getStartWeekPrice using the discount offer
                        // and the base plan. For example, with "weekly_discount" and the wheel
                        // discount enabled, oldPriceWeek is the base plan's formatted price and is
                        // drawn struck through next to the new price.
                        updateOfferUi(
                            dialogBinding,
                            viewModel.getStartWeekPrice(offerInfo, basePlan),
                            withTrial = !viewModel.freeTrialUsed,
                            oldPriceWeek = if (viewModel.abPaywallVersion == "weekly_discount_sellbooks") {
                                if (wasDiscountEnabled) basePlan?.getFormattingPriceWithCurrencyLabel() else null
                            } else {
                                if (viewModel.isWheelDiscountEnable) basePlan?.getFormattingPriceWithCurrencyLabel() else null
                            }
                        )
                    }
                }
            }
        }
    }

    /**
     * Callers pass either priceWeek or priceMonth; a null result from formatOfferPrice leaves the
     * price text empty.
     */
    private fun updateOfferUi(
        dialogBinding: DialogRemoveAdsBottomBinding,
        priceWeek: String? = null,
        priceMonth: String? = null,
        withTrial: Boolean,
        oldPriceWeek: String? = null
    ) {
        val priceResult = formatOfferPrice(
            dialogBinding.root.context, priceWeek = priceWeek, priceMonth = priceMonth,
            hasActiveTrialPeriod = withTrial, oldPriceWeek = oldPriceWeek
        )
        val newPrice = priceResult?.toString() ?: ""
        // subscriptionPrice hosts Compose content, so each call replaces what it shows with a new
        // StrikeTextView; an empty strikedText means nothing is struck through.
        dialogBinding.subscriptionPrice.apply {
            setContent {
                StrikeTextView(
                    fullText = newPrice,
                    strikedText = oldPriceWeek.orEmpty(),
                    fontSize = 20.getDp(),
                    textColor = Color(requireContext().getAttrColor(R.attr.contentMainPrimary)),
                    fontId = requireContext().getAttrFont(com.valdarix.fling.core.ui.R.attr.font_400),
                    strokeWidth = 2f
                )
            }
        }
        (priceWeek ?: priceMonth)?.let {
            // The terms text is only updated when a price exists. A non-null priceWeek picks the
            // week wording and otherwise the month wording is used, while withTrial picks the
            // trial or no-trial terms string.
            formatTermsOfUse(
                dialogBinding.subTerms,
                it,
                getString(if (priceWeek != null) R.string.week_for_terms else R.string.month_for_terms),
                if (withTrial) R.string.remove_ads_dialog_terms_of_use else R.string.remove_ads_dialog_terms_of_use_without_trial
            )
        }
    }

    /**
     * offerVersion is the remote group's period type, or empty when no group is set. isDiscount
     * uses the same choice between the argument flag and the wheel flag as updateOffers.
     * isFreeTrial comes from local storage and not from the view model.
     */
    private fun reportEventPremiumOfferClosed() {
        analytics.logEvent(
            AnalyticsEvent.PremiumOfferClosed(
                offerSource = offerType,
                offerVersion = (remoteConfig.abTests.freeSubGroup.value)?.getPeriodType()
                    .orEmpty(),
                offerPrice = viewModel.getPriceOfferForAnalytics(false, wasDiscountEnabled),
                isDiscount = if (remoteConfig.abTests.freeSubGroup.value == FreeSubGroup.WeeklyDiscountSellbooks) {
                    wasDiscountEnabled
                } else {
                    viewModel.isWheelDiscountEnable
                },
                isWelcomeBack = false,
                isFreeTrial = !localStorage.freeTrialUsed,
                fromScreen = source,
            )
        )
    }

    /**
     * Fills the same offer fields as the close event and adds the view model's ad-break and
     * ads-plus state, but does not report isFreeTrial.
     */
    private fun reportEventPremiumOfferStartClick() {
        analytics.logEvent(
            AnalyticsEvent.PremiumOfferStartClick(
                offerSource = offerType,
                offerVersion = (remoteConfig.abTests.freeSubGroup.value)?.getPeriodType()
                    .orEmpty(),
                offerPrice = viewModel.getPriceOfferForAnalytics(false, wasDiscountEnabled),
                isDiscount = if (remoteConfig.abTests.freeSubGroup.value == FreeSubGroup.WeeklyDiscountSellbooks) {
                    wasDiscountEnabled
                } else {
                    viewModel.isWheelDiscountEnable
                },
                isWelcomeBack = false,
                isAdBreak = viewModel.isAdBreakActive,
                adType = viewModel.adBreakType,
                isAdsPlus = viewModel.isAdsPlus,
                fromScreen = source,
            )
        )
    }

    override fun onDestroyView() {
        // The binding is dropped before the view is torn down, so no reference to the old layout
        // outlives it.
        binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Unregistering here matches the registration in onCreate, so a sheet kept alive without a
        // view still gets events until it is destroyed.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    companion object {
        /**
         * These keys link newInstance to the argument reads in onCreate; renaming one on only one
         * side makes the sheet fall back to its defaults.
         */
        const val KEY_TITLE_RES_ID = "TitleResIdKey"
        const val KEY_DISCOUNT_SUB = "wasDiscountEnabledKey"
        const val KEY_TYPE = "typeKey"
        const val SOURCE = "sourceKey"

        /**
         * A null titleResId or source is stored as null in the bundle and then read back as the
         * default title and the empty source. For example, newInstance(false, "banner") shows the
         * default title and reports an empty fromScreen.
         */
        fun newInstance(
            wasDiscountEnabled: Boolean,
            type: String,
            @StringRes titleResId: Int? = null,
            source: String? = null
        ): RemoveAdsBottomSheet {
            return RemoveAdsBottomSheet().apply {
                arguments = bundleOf(
                    KEY_TITLE_RES_ID to titleResId,
                    KEY_DISCOUNT_SUB to wasDiscountEnabled,
                    KEY_TYPE to type,
                    SOURCE to source
                )
            }
        }
    }
}
