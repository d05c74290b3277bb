package com.valdarix.fling.ui.free

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import com.valdarix.fling.analytics.FlingAnalytics
import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.domain.manager.FlingRemoteConfig
import com.valdarix.fling.domain.manager.SubscriptionStoreItem
import com.valdarix.fling.feature.billing.RevenueCatRepository
import com.valdarix.fling.stub.billing.StoreProduct
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/** The remove-ads dialog and sheet: the premium product, the paywall version to show and its purchase. */
@HiltViewModel
class PaywallFreeViewModel @Inject constructor(
    revenueCatRepository: RevenueCatRepository,
    remoteConfig: FlingRemoteConfig,
    localStorage: AppLocalStorage,
    analytics: FlingAnalytics,
) : PaywallBaseViewModel(revenueCatRepository, remoteConfig, localStorage, analytics) {

    val premiumProduct: LiveData<SubscriptionStoreItem> = MutableLiveData(revenueCatRepository.premiumProduct)

    val isPremium: LiveData<Boolean> = revenueCatRepository.isPremium.asLiveData()

    /** The paywall version of the remote setting "ab_paywall_version": "weekly" (default), "weekly_no_trial", "monthly"... */
    val abPaywallVersion: String = remoteConfig.remoteConfig.getString("ab_paywall_version").ifEmpty { "weekly" }

    /** The discounted plan's first week, else the regular plan's. */
    fun getStartWeekPrice(offer: StoreProduct, base: StoreProduct?): String? = offer.startWeekPrice() ?: base?.startWeekPrice()

    fun getPriceQuarterlyWheelDiscount(isWelcomeBack: Boolean, wasDiscountEnabled: Boolean): String =
        priceOf(if (isWelcomeBack) weeklyBasePlanId else getPlanIdForWheelDiscountMix(wasDiscountEnabled))

    fun getPriceOfferForAnalytics(isWelcomeBack: Boolean = false, wasDiscountEnabled: Boolean = isWheelDiscountEnable): String =
        getPriceQuarterlyWheelDiscount(isWelcomeBack, wasDiscountEnabled)

    /** [withTrial] carries whether the free trial was used already (the no-trial versions pass true). */
    fun launchPremiumPurchase(
        activity: FragmentActivity,
        planId: String,
        source: String = "",
        productValue: String,
        priceForAnalytics: String,
        withTrial: Boolean,
        offerType: String,
    ) = buy(
        activity, planId,
        mapOf("source" to source, "product" to productValue, "price" to priceForAnalytics, "trial_used" to withTrial, "offer_type" to offerType),
    )
}
