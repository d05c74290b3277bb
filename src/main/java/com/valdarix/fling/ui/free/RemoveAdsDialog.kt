/*
 * Shows a full-screen paywall dialog for removing ads, with a close button, a buy button, a price
 * line and terms text. Prices come from the view model's premiumProduct LiveData. Each emission
 * re-binds the buy click handler and calls updateOffers, which picks the offer whose base plan
 * matches viewModel.abPaywallVersion and renders it through updateOfferUi. The close button logs
 * an event, notifies onRewardListener and dismisses, but only when the view model reports no timer
 * launching. When isPremium becomes true, the dialog posts an EventBus command to show a
 * premium-received dialog and then dismisses itself.
 */
package com.valdarix.fling.ui.free

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.Color
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.media3.exoplayer.ExoPlayer
import com.valdarix.fling.R
import com.valdarix.fling.abtest.getPeriodType
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.FlingAnalytics
import com.valdarix.fling.databinding.DialogRemoveAdsBinding
import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.domain.manager.FlingRemoteConfig
import com.valdarix.fling.domain.manager.OnRewardListener
import com.valdarix.fling.domain.manager.SubscriptionFree
import com.valdarix.fling.domain.manager.SubscriptionStoreItem
import com.valdarix.fling.event.FragmentCommandEvent
import com.valdarix.fling.ui.store.PremiumReceivedDialog
import com.valdarix.fling.utils.AppType
import com.valdarix.fling.utils.Clone
import com.valdarix.fling.utils.applyStatusBarsMargin
import com.valdarix.fling.utils.getAttrColor
import com.valdarix.fling.utils.getAttrFont
import com.valdarix.fling.utils.playLooped
import com.valdarix.fling.utils.showSingle
import com.valdarix.fling.utils.toUri
import com.valdarix.fling.widget.StrikeTextView
import com.valdarix.fling.widget.getDp
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus

@AndroidEntryPoint(DialogFragment::class)
class RemoveAdsDialog : Hilt_RemoveAdsDialog() {

    /**
     * The viewModels delegate scopes the view model to this fragment, so timer and offer state
     * survive configuration changes but end with the dialog.
     */
    private val viewModel by viewModels<PaywallFreeViewModel>()

    @Inject
    lateinit var remoteConfig: FlingRemoteConfig

    @Inject
    lateinit var analytics: FlingAnalytics

    @Inject
    lateinit var localStorage: AppLocalStorage

    /**
     * The binding is non-null only between onCreateView and onDestroyView. release() reaches the
     * video player through it, so release() must run before the binding is cleared.
     */
    private var binding: DialogRemoveAdsBinding? = null
    /**
     * Re-read from the arguments bundle on each access. It is false when there are no arguments or
     * the key is absent.
     */
    private val enableTimer get() = arguments?.getBoolean(ENABLE_TIMER) ?: false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Order matters here. The binding is stored first so release() can find the player later.
        // initUi then creates the player and close behaviour, and subscribeUi attaches observers
        // to viewLifecycleOwner.
        return DialogRemoveAdsBinding.inflate(inflater, container, false).run {
            binding = this
            closeButton.applyStatusBarsMargin()
            initUi(this)
            dialog?.setCancelable(false)
            subscribeUi(this)
            root
        }
    }

    /**
     * release() runs before binding is nulled because it reaches the player through the binding.
     * cancelTimer stops the view-model countdown that feeds formattedOfferTime to the close
     * button.
     */
    override fun onDestroyView() {
        release()
        binding = null
        viewModel.cancelTimer()
        super.onDestroyView()
    }

    /**
     * The timer state is pushed to the close button and the view model before the click listener
     * is set, so checkTimerLaunching sees the enableTimer argument.
     */
    private fun initUi(b: DialogRemoveAdsBinding) {
        updateStateCloseDialog(b, enableTimer)
        // Only DEFAULT builds an ExoPlayer and plays the bundled paywall video. Every other listed
        // app type just hides the player view, so release() then finds no player.
        when (Clone.appType) {
            AppType.DEFAULT -> {
                // The player is attached to the view before playback starts. That lets release()
                // stop and free it later through binding.videoPlayer.player.
                val player = ExoPlayer.Builder(requireContext()).build().also {
                    b.videoPlayer.player = it
                }
                player.playLooped("asset:///video/paywall-1.mp4".toUri())
            }

            AppType.LOVELLA,
            AppType.CADENCE,
            AppType.LOVE_NOVEL,
            AppType.REVERIE,
            AppType.DESIRA,
            AppType.ELLAROSE,
            AppType.MOONLIT,
            AppType.MYLUNA,
            AppType.SERENADE,
            AppType.LUNARA,
            AppType.CRAVE,
            AppType.NOCTALE,
            AppType.MOONFANG,
            AppType.SHADOWLUNE,
            AppType.ALLURE,
            AppType.SWOON,
            AppType.MOONARA,
            AppType.LUNESSA,
            AppType.MOONVELLE,
            AppType.LUNELLE,
            AppType.RICH_NOVEL,
            AppType.AMORA,
            AppType.LOVELIT,
            AppType.NOIRLIT,-> {
                b.videoPlayer.isVisible = false
            }
        }

        // The default "" means a missing argument fails the comparison, so the title from the
        // layout stays unless offerType is exactly "offline".
        if (arguments?.getString(OFFER_TYPE, "") == "offline") {
            b.title.text = getString(R.string.paywall_screen_title_unlim_offline)
        }

        // Taps do nothing while viewModel.checkTimerLaunching() is true. Otherwise the closed
        // event is logged, the listener is notified and the dialog is dismissed, in that order.
        b.closeButton.setOnClickListener {
            if (viewModel.checkTimerLaunching().not()) {
                val offerType = arguments?.getString(OFFER_TYPE, "") ?: ""
                // An empty string is used when the remote-config group value is null.
                val periodType = remoteConfig.abTests.freeSubGroup.value
                    ?.getPeriodType() ?: ""
                val priceLabel: String = viewModel.getPriceOfferForAnalytics()
                val discount = viewModel.isWheelDiscountEnable
                // isFreeTrial is reported as true while the locally stored trial flag is still
                // unused.
                val isTrial = localStorage.freeTrialUsed.not()
                analytics.logEvent(
                    AnalyticsEvent.PremiumOfferClosed(
                        offerSource = offerType,
                        offerVersion = periodType,
                        offerPrice = priceLabel,
                        isDiscount = discount,
                        isWelcomeBack = false,
                        isFreeTrial = isTrial,
                    )
                )
                // The listener is set by the caller after newInstance. When it is null, closing
                // notifies no one.
                onRewardListener?.onClick()
                // The AllowingStateLoss variant avoids the exception a plain dismiss throws after
                // the host's state has been saved.
                dismissAllowingStateLoss()
            }
        }
    }

    /**
     * Public, and does nothing when the binding or the player is null. It can therefore run for
     * app types that never created a player. The player is stopped before it is released, and then
     * detached from the view.
     */
    fun release() {
        binding?.videoPlayer?.player?.run {
            stop()
            release()
        }

        if (binding?.videoPlayer?.player != null) binding?.videoPlayer?.player = null
    }

    /**
     * Observers are tied to viewLifecycleOwner, so they stop delivering at onDestroyView, matching
     * the lifetime of the binding.
     */
    private fun subscribeUi(b: DialogRemoveAdsBinding) = with(viewModel) {
        // Each offer emission replaces the buy button's click listener, so a later tap works with
        // the newest offer.
        premiumProduct.observe(viewLifecycleOwner) { offer ->
            b.buyPremiumButton.setOnClickListener {
                // The start-click event is logged before the version is checked, so it is also
                // sent when the else branch returns without a purchase.
                reportEventPremiumOfferStartClick()
                // Most versions call launchPremiumPurchase themselves and then return from the
                // listener. Only the two discount versions yield a (planId, price) pair that falls
                // through to the shared call at the bottom. For example, WEEKLY_DISCOUNT yields
                // planIdForWheelDiscount with priceWheelDiscount.
                val (planId, priceForAnalytics) = when (abPaywallVersion) {
                    WEEKLY -> {
                        // The analytics price is the fixed label "$9.99", not a price read from
                        // the offer.
                        launchPremiumPurchase(requireActivity(),
                            planId = weeklyBasePlanId,
                            offerType = arguments?.getString(OFFER_TYPE, "") ?: "",
                            productValue = "weekly",
                            priceForAnalytics = "$9.99",
                            withTrial = freeTrialUsed
                        )
                        return@setOnClickListener
                    }

                    // NO_TRIAL versions always buy the base plan, whatever the value of
                    // freeTrialUsed.
                    WEEKLY_NO_TRIAL -> {
                        launchPremiumPurchase(requireActivity(),
                            planId = SubscriptionFree.WEEK_BASE.basePlanId,
                            offerType = arguments?.getString(OFFER_TYPE, "") ?: "",
                            productValue = "weekly",
                            priceForAnalytics = "$9.99",
                            withTrial = true
                        )
                        return@setOnClickListener
                    }

                    // When freeTrialUsed is true this buys WEEK_BASE7, otherwise WEEK7. The 16 and
                    // monthly versions below follow the same rule with their own plans.
                    WEEKLY_7 -> {
                        launchPremiumPurchase(requireActivity(),
                            planId = if (freeTrialUsed) SubscriptionFree.WEEK_BASE7.basePlanId
                            else SubscriptionFree.WEEK7.basePlanId,
                            offerType = arguments?.getString(OFFER_TYPE, "") ?: "",
                            productValue = "weekly",
                            priceForAnalytics = "$6.99",
                            withTrial = freeTrialUsed
                        )
                        return@setOnClickListener
                    }

                    WEEKLY_7_NO_TRIAL -> {
                        launchPremiumPurchase(requireActivity(),
                            planId = SubscriptionFree.WEEK_BASE7.basePlanId,
                            offerType = arguments?.getString(OFFER_TYPE, "") ?: "",
                            productValue = "weekly",
                            priceForAnalytics = "$6.99",
                            withTrial = true
                        )
                        return@setOnClickListener
                    }

                    WEEKLY_16 -> {
                        launchPremiumPurchase(requireActivity(),
                            planId = if (freeTrialUsed) SubscriptionFree.WEEK_BASE16.basePlanId
                            else SubscriptionFree.WEEK16.basePlanId,
                            offerType = arguments?.getString(OFFER_TYPE, "") ?: "",
                            productValue = "weekly",
                            priceForAnalytics = "$15.99",
                            withTrial = freeTrialUsed
                        )
                        return@setOnClickListener
                    }

                    WEEKLY_16_NO_TRIAL -> {
                        launchPremiumPurchase(requireActivity(),
                            planId = SubscriptionFree.WEEK_BASE16.basePlanId,
                            offerType = arguments?.getString(OFFER_TYPE, "") ?: "",
                            productValue = "weekly",
                            priceForAnalytics = "$15.99",
                            withTrial = true
                        )
                        return@setOnClickListener
                    }

                    MONTHLY -> {
                        launchPremiumPurchase(requireActivity(),
                            planId = if (freeTrialUsed) SubscriptionFree.MONTH_BASE.basePlanId
                            else SubscriptionFree.MONTH.basePlanId,
                            offerType = arguments?.getString(OFFER_TYPE, "") ?: "",
                            productValue = "monthly",
                            priceForAnalytics = "$9.99",
                            withTrial = freeTrialUsed
                        )
                        return@setOnClickListener
                    }

                    // Discount variants buy the wheel discount plan below
                    WEEKLY_DISCOUNT -> {
                        planIdForWheelDiscount to priceWheelDiscount
                    }

                    WEEKLY_DISCOUNT_V2 -> {
                        planIdForWheelDiscount to priceWheelDiscount
                    }

                    WEEKLY_LOCALIZED -> {
                        // The same freeTrialUsed flag picks both the list that is searched and the
                        // plan id bought below, so the analytics price comes from the plan being
                        // purchased.
                        val productDetails = if (freeTrialUsed) {
                            offer.adjustableFreeOffers().firstOrNull {
                                it.basePlanId == SubscriptionFree.WEEK_LOCALIZED_BASE.basePlanId
                            }
                        } else {
                            offer.adjustableFlingOffers().firstOrNull {
                                it.basePlanId == SubscriptionFree.WEEK_LOCALIZED.basePlanId
                            }
                        }
                        // The label and amount are concatenated. For example, "€" and "3.49" give
                        // "€3.49". The result is an empty string when no offer with that plan id
                        // exists.
                        val priceForAnalytics = productDetails
                            ?.let { it.getCurrencyLabel() + it.getAmountFromPrice() }
                            .orEmpty()

                        launchPremiumPurchase(requireActivity(),
                            planId = if (freeTrialUsed)
                                SubscriptionFree.WEEK_LOCALIZED_BASE.basePlanId
                            else SubscriptionFree.WEEK_LOCALIZED.basePlanId,
                            offerType = arguments?.getString(OFFER_TYPE, "") ?: "",
                            productValue = "weekly",
                            priceForAnalytics = priceForAnalytics,
                            withTrial = freeTrialUsed
                        )
                        return@setOnClickListener
                    }

                    else -> return@setOnClickListener
                }

                // This shared purchase is reached only by the discount versions and always reports
                // productValue "weekly".
                launchPremiumPurchase(requireActivity(),
                    planId = planId,
                    offerType = arguments?.getString(OFFER_TYPE, "") ?: "",
                    productValue = "weekly",
                    priceForAnalytics = priceForAnalytics,
                    withTrial = freeTrialUsed
                )
            }
            // Prices are rendered from the same offer that the new click handler uses.
            updateOffers(offer, b)
        }

        // The premium-received dialog is shown through an EventBus command rather than from this
        // fragment, which dismisses itself right after posting.
        isPremium.observe(viewLifecycleOwner) {
            // The value is compared with true, so null and false both leave the dialog open.
            if (it == true) {
                EventBus.getDefault().post(FragmentCommandEvent {
                    PremiumReceivedDialog.newInstance().showSingle(it, "No Ads")
                })
                dismissAllowingStateLoss()
            }
        }

        // Each countdown string from the view model is pushed to the close button's label.
        formattedOfferTime.observe(viewLifecycleOwner) {
            b.closeButton.updateTime(it)
        }
    }

    /**
     * Walks every free offer and renders those whose base plan matches the current
     * abPaywallVersion. Each match rewrites the same views, so when several entries match, the
     * last one in list order is what remains shown. For example, WEEKLY matches both the WEEK plan
     * and the discount plans. When nothing matches, the price and terms views are left as they
     * were.
     */
    private fun updateOffers(
        offer: SubscriptionStoreItem,
        b: DialogRemoveAdsBinding
    ) {
        val offers = offer.adjustableFreeOffers()
        offers.forEach {
            when (it.basePlanId) {
                SubscriptionFree.WEEK.basePlanId -> {
                    // The trial wording follows the stored flag: withTrial is true only while the
                    // free trial is unused.
                    if (viewModel.abPaywallVersion == WEEKLY) {
                        updateOfferUi(b, priceWeek = it.startWeekPrice(), withTrial = viewModel.freeTrialUsed.not())
                    }
                }

                SubscriptionFree.WEEK7.basePlanId -> {
                    if (viewModel.abPaywallVersion == WEEKLY_7) {
                        updateOfferUi(b, priceWeek = it.startWeekPrice(), withTrial = viewModel.freeTrialUsed.not())
                    }
                }

                SubscriptionFree.WEEK16.basePlanId -> {
                    if (viewModel.abPaywallVersion == WEEKLY_16) {
                        updateOfferUi(b, priceWeek = it.startWeekPrice(), withTrial = viewModel.freeTrialUsed.not())
                    }
                }

                // NO_TRIAL versions always render the no-trial terms string.
                SubscriptionFree.WEEK_BASE.basePlanId -> {
                    if (viewModel.abPaywallVersion == WEEKLY_NO_TRIAL) {
                        updateOfferUi(
                            b,
                            priceWeek = it.startWeekPrice(),
                            withTrial = false
                        )
                    }
                }

                SubscriptionFree.WEEK_BASE7.basePlanId -> {
                    if (viewModel.abPaywallVersion == WEEKLY_7_NO_TRIAL) {
                        updateOfferUi(
                            b,
                            priceWeek = it.startWeekPrice(),
                            withTrial = false
                        )
                    }
                }

                SubscriptionFree.WEEK_BASE16.basePlanId -> {
                    if (viewModel.abPaywallVersion == WEEKLY_16_NO_TRIAL) {
                        updateOfferUi(
                            b,
                            priceWeek = it.startWeekPrice(),
                            withTrial = false
                        )
                    }
                }

                // The monthly version fills priceMonth instead of priceWeek, so updateOfferUi uses
                // the month period in the terms.
                SubscriptionFree.MONTH.basePlanId -> {
                    if (viewModel.abPaywallVersion == MONTHLY) {
                        updateOfferUi(
                            b,
                            priceMonth = it.startWeekPrice(),
                            withTrial = viewModel.freeTrialUsed.not()
                        )
                    }
                }

                // Both localized plans render under WEEKLY_LOCALIZED. The base plan always shows
                // no-trial terms, while the other plan's wording follows freeTrialUsed.
                SubscriptionFree.WEEK_LOCALIZED_BASE.basePlanId -> {
                    if (viewModel.abPaywallVersion == WEEKLY_LOCALIZED) {
                        updateOfferUi(
                            b,
                            priceWeek = it.startWeekPrice(),
                            withTrial = false
                        )
                    }
                }

                SubscriptionFree.WEEK_LOCALIZED.basePlanId -> {
                    if (viewModel.abPaywallVersion == WEEKLY_LOCALIZED) {
                        updateOfferUi(
                            b,
                            priceWeek = it.startWeekPrice(),
                            withTrial = viewModel.freeTrialUsed.not()
                        )
                    }
                }

                // The discount plans are priced against the WEEK_BASE offer from the same list.
                // The struck-out old price is shown only when the wheel discount is enabled.
                // Otherwise oldPriceWeek is null and nothing is crossed out.
                SubscriptionFree.WEEK_DISCOUNT.basePlanId,
                SubscriptionFree.WEEK_DISCOUNT_WITHOUT_TRIAL.basePlanId -> {
                    val baseOffer = offers.firstOrNull {
                        it.basePlanId == SubscriptionFree.WEEK_BASE.basePlanId
                    }
                    if (viewModel.abPaywallVersion in setOf(
                            WEEKLY, WEEKLY_DISCOUNT, WEEKLY_DISCOUNT_V2
                        )
                    ) {
                        updateOfferUi(
                            b,
                            priceWeek = viewModel.getStartWeekPrice(it, baseOffer),
                            withTrial = viewModel.freeTrialUsed.not(),
                            oldPriceWeek = if (viewModel.isWheelDiscountEnable) {
                                baseOffer?.startWeekPrice()
                            } else {
                                null
                            }
                        )
                    }
                }
            }
        }
    }

    /**
     * Builds the price text with formatOfferPrice and draws it with StrikeTextView, which receives
     * the old weekly price as the part to strike. It then fills the terms view, using the week
     * period when priceWeek is set and the month period otherwise.
     */
    private fun updateOfferUi(
        b: DialogRemoveAdsBinding,
        priceWeek: String? = null,
        priceMonth: String? = null,
        withTrial: Boolean,
        oldPriceWeek: String? = null
    ) {
        // The price text is an empty string when formatOfferPrice returns null.
        val premiumPrice = formatOfferPrice(
            b.root.context,
            priceWeek,
            priceMonth,
            withTrial,
            oldPriceWeek
        )?.toString().orEmpty()

        // When there is no old price, strikedText is empty.
        b.subscriptionPrice.setContent {
            StrikeTextView(
                fullText = premiumPrice,
                strikedText = oldPriceWeek ?: "",
                fontSize = getDp(20),
                textColor = Color(requireContext().getAttrColor(R.attr.contentMainPrimary)),
                fontId = requireContext().getAttrFont(com.valdarix.fling.core.ui.R.attr.font_400),
                strokeWidth = 2f
            )
        }

        // The week price takes precedence. The month price is used only when priceWeek is null,
        // and when both are null the terms view is not touched.
        priceWeek?.let {
            formatTermsOfUse(
                b.subTerms,
                price = it,
                period = getString(R.string.week_for_terms),
                format = if (withTrial.not()) {
                    // Without a trial, the no-trial wording of the terms is used.
                    R.string.remove_ads_dialog_terms_of_use_without_trial
                } else {
                    R.string.remove_ads_dialog_terms_of_use
                },
            )
        } ?: kotlin.run {
            priceMonth?.let {
                formatTermsOfUse(
                    b.subTerms,
                    price = it,
                    period = getString(R.string.month_for_terms),
                    format = if (withTrial.not()) {
                        R.string.remove_ads_dialog_terms_of_use_without_trial
                    } else {
                        R.string.remove_ads_dialog_terms_of_use
                    },
                )
            }
        }
    }

    /**
     * Keeps the close button and the view model in the same timer state, since the click handler
     * asks the view model.
     */
    private fun updateStateCloseDialog(b: DialogRemoveAdsBinding, isContainsTimer: Boolean) {
        b.closeButton.updateState(isContainsTimer)
        viewModel.updateStateCloseDialog(isContainsTimer)
    }

    /**
     * Sends the same source, version, price and discount fields as the closed event, plus the view
     * model's ad-break and ads-plus flags. It does not include the free-trial flag.
     */
    private fun reportEventPremiumOfferStartClick() {
        val offerType = arguments?.getString(OFFER_TYPE, "") ?: ""
        val periodType = remoteConfig.abTests.freeSubGroup.value
            ?.getPeriodType() ?: ""
        val priceLabel: String = viewModel.getPriceOfferForAnalytics()
        val discount = viewModel.isWheelDiscountEnable

        analytics.logEvent(
            AnalyticsEvent.PremiumOfferStartClick(
                offerSource = offerType,
                offerVersion = periodType,
                offerPrice = priceLabel,
                isDiscount = discount,
                isWelcomeBack = false,
                isAdBreak = viewModel.isAdBreakActive,
                adType = viewModel.adBreakType,
                isAdsPlus = viewModel.isAdsPlus,
            )
        )
    }

    /**
     * Not stored in the arguments, so after the fragment is recreated it is null until the caller
     * sets it again.
     */
    var onRewardListener: OnRewardListener? = null

    /**
     * Every instance uses the full-screen dialog theme.
     */
    override fun getTheme(): Int = R.style.FullScreenDialogTheme

    companion object {
        /**
         * These are the argument keys written by newInstance and read through the arguments
         * bundle.
         */
        private const val ENABLE_TIMER = "enableTimerKey"
        private const val FOR_TIME = "forTime"
        private const val OFFER_TYPE = "offerType"

        /**
         * These values are compared with viewModel.abPaywallVersion. Any other value makes the buy
         * button only log its click, and updateOffers renders no price.
         */
        private const val WEEKLY = "weekly"
        private const val WEEKLY_NO_TRIAL = "weekly_no_trial"
        private const val WEEKLY_7 = "weekly_7"
        private const val WEEKLY_7_NO_TRIAL = "weekly_7_no_trial"
        private const val WEEKLY_16 = "weekly_16"
        private const val WEEKLY_16_NO_TRIAL = "weekly_16_no_trial"
        private const val MONTHLY = "monthly"
        private const val WEEKLY_DISCOUNT = "weekly_discount"
        private const val WEEKLY_DISCOUNT_V2 = "weekly_discount_v2"
        private const val WEEKLY_LOCALIZED = "weekly_localized_v1"

        /**
         * newInstance is where the arguments are set. enableTimer defaults to false, which matches
         * the default of the enableTimer getter when the key is missing.
         */
        fun newInstance(
            forTime: Boolean,
            offerType: String,
            enableTimer: Boolean = false,
        ) = RemoveAdsDialog().apply {
            arguments = bundleOf(
                FOR_TIME to forTime,
                OFFER_TYPE to offerType,
                ENABLE_TIMER to enableTimer
            )
        }
    }
}
