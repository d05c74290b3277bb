/*
 * Backs the Christmas paywall with the same yearly-plan offer, state type and analytics wrapper as
 * the Black Friday paywall. The offer is built once at construction, and purchases and the premium
 * state go through the shared event-paywall base.
 */
package com.valdarix.fling.feature.christmas2025Paywall.ui

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.valdarix.fling.analytics.FlingAnalytics
import com.valdarix.fling.feature.billing.RevenueCatRepository
import com.valdarix.fling.feature.blackFriday2025Paywall.ui.BlackFridayPaywallOfferUi
import com.valdarix.fling.feature.blackFriday2025Paywall.ui.BlackFridayPaywallUiState
import com.valdarix.fling.feature.blackFriday2025Paywall.ui.HolidayPaywallAnalytics
import com.valdarix.fling.feature.blackFriday2025Paywall.ui.holidayOffer
import com.valdarix.fling.feature.blackfriday.ui.EventPaywallViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/**
 * The same type under a Christmas name, so both paywalls share one offer class.
 */
typealias ChristmasPaywallOfferUi = BlackFridayPaywallOfferUi

@HiltViewModel
class ChristmasPaywallViewModel @Inject constructor(
    @ApplicationContext context: Context,
    revenueCatRepository: RevenueCatRepository,
    flingAnalytics: FlingAnalytics,
) : EventPaywallViewModel(revenueCatRepository) {

    /**
     * Events are named "Christmas_Paywall_" plus Viewed, Closed or Start_Clicked.
     */
    val christmasAnalytics = HolidayPaywallAnalytics(flingAnalytics, "Christmas_Paywall")

    /**
     * Built once, so later changes to the store's products are not reflected.
     */
    val state: LiveData<BlackFridayPaywallUiState> =
        MutableLiveData(BlackFridayPaywallUiState(false, context.holidayOffer(revenueCatRepository)))

    /**
     * Follows the repository's premium flow, turning true once a paid purchase makes the user
     * entitled.
     */
    val isUserPremium: LiveData<Boolean> = premium

    /**
     * offerToken is passed to the repository as the id to match against offer, base plan and
     * product ids.
     */
    fun launchPremiumPurchase(activity: Activity, source: String, offerToken: String) = buy(activity, offerToken)
}
