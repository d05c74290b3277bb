package com.valdarix.fling.ui.free

import androidx.fragment.app.FragmentActivity
import com.valdarix.fling.abtest.FreeSubGroup
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.FlingAnalytics
import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.domain.manager.FlingRemoteConfig
import com.valdarix.fling.domain.manager.SubscriptionFree
import com.valdarix.fling.feature.billing.RevenueCatRepository

/**
 * What the remove-ads paywalls' view models share besides the close-button countdown: the trial, wheel-discount and
 * ad-break state of the user, and the subscription purchase.
 */
abstract class PaywallBaseViewModel(
    protected val revenueCatRepository: RevenueCatRepository,
    protected val remoteConfig: FlingRemoteConfig,
    protected val localStorage: AppLocalStorage,
    protected val analytics: FlingAnalytics,
) : CloseCountdownViewModel() {

    val freeTrialUsed: Boolean get() = localStorage.freeTrialUsed

    /** A discount won on the wheel of fortune. */
    val isWheelDiscountEnable: Boolean get() = remoteConfig.isWheelDiscountEnabled

    val isAdBreakActive: Boolean get() = remoteConfig.remoteConfig.getBoolean("ad_break_active")
    val adBreakType: FreeSubGroup? get() = remoteConfig.abTests.freeSubGroup.value.takeIf { isAdBreakActive }
    val isAdsPlus: Boolean get() = remoteConfig.remoteConfig.getBoolean("ads_plus")

    val weeklyBasePlanId: String
        get() = (if (freeTrialUsed) SubscriptionFree.WEEK_BASE else SubscriptionFree.WEEK).basePlanId

    val planIdForWheelDiscount: String
        get() = (if (freeTrialUsed) SubscriptionFree.WEEK_DISCOUNT_WITHOUT_TRIAL else SubscriptionFree.WEEK_DISCOUNT).basePlanId

    val priceWheelDiscount: String get() = priceOf(planIdForWheelDiscount)

    fun getPlanIdForWheelDiscountMix(wasDiscountEnabled: Boolean): String =
        if (wasDiscountEnabled) planIdForWheelDiscount else weeklyBasePlanId

    /** The first week's price of [planId] as the store lists it, "" when it lists no such plan. */
    protected fun priceOf(planId: String): String = revenueCatRepository.product(planId)?.startWeekPrice().orEmpty()

    /** Buys [planId]; once paid, logs the purchase and runs [onPaid]. */
    protected fun buy(activity: FragmentActivity, planId: String, properties: Map<String, Any?>, onPaid: () -> Unit = {}) {
        revenueCatRepository.purchase(activity, planId) { paid ->
            if (paid) {
                analytics.logEvent(AnalyticsEvent("Premium_Purchased", properties + ("plan" to planId)))
                onPaid()
            }
        }
    }
}
