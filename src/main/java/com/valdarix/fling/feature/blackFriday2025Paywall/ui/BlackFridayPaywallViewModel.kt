/*
 * Backs the Black Friday paywall by turning the store's yearly plan into a single offer card,
 * built once when the view model is created. Purchases and the premium state go through the shared
 * event-paywall base. The Christmas paywall reuses the offer helper, the analytics wrapper and
 * this state type. When no store product matches the yearly plan id, the state holds no offer.
 */
package com.valdarix.fling.feature.blackFriday2025Paywall.ui

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.valdarix.fling.R
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.FlingAnalytics
import com.valdarix.fling.feature.billing.RevenueCatRepository
import com.valdarix.fling.feature.blackfriday.ui.EventPaywallViewModel
import com.valdarix.fling.feature.blackfriday.ui.priceLine
import com.valdarix.fling.feature.blackfriday.ui.termsOf
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/**
 * One offer card as the paywall draws it. offerId is the id the purchase starts with: the plan's
 * offer id, or its base plan id when it has none.
 */
data class BlackFridayPaywallOfferUi(
    val title: String?,
    val price: String?,
    val oldPrice: String?,
    val offerTerms: CharSequence?,
    val offerId: String?,
)

/**
 * loading is false as built here, because the offer is read from the store's product list straight
 * away.
 */
data class BlackFridayPaywallUiState(val loading: Boolean, val offerInfo: BlackFridayPaywallOfferUi?)

/** A holiday paywall's events, named after the paywall. */
class HolidayPaywallAnalytics(private val analytics: FlingAnalytics, private val paywall: String) {
    /**
     * Each event is the paywall name plus a suffix, with the source as its only parameter. For
     * example, "Black_Friday_Paywall" with a view logs "Black_Friday_Paywall_Viewed".
     */
    fun reportOfferViewed(source: String) = log("Viewed", source)
    fun reportPaywallClosed(source: String) = log("Closed", source)
    fun reportPremiumOfferClicked(source: String) = log("Start_Clicked", source)

    private fun log(what: String, source: String) = analytics.logEvent(AnalyticsEvent("${paywall}_$what", mapOf("source" to source)))
}

/** The yearly plan of the store at its holiday price, the regular price struck through. */
const val HOLIDAY_PLAN_ID = "year-base"

/**
 * Finds the yearly plan through the repository, which matches the id against offer, base plan and
 * product ids in that order. Returns null when nothing matches.
 */
fun Context.holidayOffer(repository: RevenueCatRepository) = repository.product(HOLIDAY_PLAN_ID)?.let {
    // The price line puts the old price, to be struck through, before the discounted first-period
    // price. The purchase id falls back from offer id to base plan id.
    BlackFridayPaywallOfferUi(getString(R.string.holiday_paywall_offer_title), priceLine(it, withOldPrice = true), it.oldPrice, termsOf(it), it.offerId ?: it.basePlanId)
}

@HiltViewModel
class BlackFridayPaywallViewModel @Inject constructor(
    @ApplicationContext context: Context,
    revenueCatRepository: RevenueCatRepository,
    flingAnalytics: FlingAnalytics,
) : EventPaywallViewModel(revenueCatRepository) {

    val analytics = HolidayPaywallAnalytics(flingAnalytics, "Black_Friday_Paywall")

    /**
     * Fixed at construction, so the offer is not rebuilt if the store's products change later.
     */
    val state: LiveData<BlackFridayPaywallUiState> =
        MutableLiveData(BlackFridayPaywallUiState(false, context.holidayOffer(revenueCatRepository)))

    /**
     * Follows the repository's premium flow, so it turns true once a paid purchase makes the user
     * entitled.
     */
    fun isUserPremium(): LiveData<Boolean> = premium

    /**
     * Starts the store purchase of offerId. The screen learns of success only through the premium
     * state.
     */
    fun launchPremiumPurchase(activity: Activity, offerId: String, source: String) = buy(activity, offerId)
}
