/*
 * Turns the two-page paywall's user actions into named analytics events. Each public method picks
 * an event name and any extra pairs, then calls the private log. log always adds the source and
 * offer_type properties (offer_type may be null) and sends one AnalyticsEvent to the injected
 * FlingAnalytics. The two start-click methods share one event name, and only the plan property
 * tells their plans apart.
 */
package com.valdarix.fling.feature.purplePaywall.ui

import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.FlingAnalytics
import javax.inject.Inject

/** The two-page paywall's events. */
class PurplePaywallAnalytics @Inject constructor(private val analytics: FlingAnalytics) {

    fun reportOfferViewed(source: String, offerType: String?) =
        log("Purple_Paywall_Viewed", source, offerType)

    fun reportPaywallClosed(source: String, offerType: String?) =
        log("Purple_Paywall_Closed", source, offerType)

    fun reportPremiumOfferStartClickedHardOffer(
        source: String,
        offerInfo: PurplePaywallOffer.Double,
        isTrialToggleActive: Boolean?,
        offerType: String?,
    ) {
        // A selected of 1 reports the second card's plan; any other value, not only 0, reports the
        // first card's.
        val plan = if (offerInfo.selected == 1) offerInfo.second else offerInfo.first
        log("Purple_Paywall_Start_Clicked", source, offerType, "plan" to plan.subscriptionOffer.offerId, "trial" to isTrialToggleActive)
    }

    fun reportBookBuyClicked(source: String, offerInfo: PurplePaywallOffer.Book) =
        log("Purple_Paywall_Book_Clicked", source, null, "book" to offerInfo.offerUi.offerObjectId)

    fun reportPremiumOfferClicked(source: String, offer: PurplePaywallOffer.Single, offerType: String?) =
        log("Purple_Paywall_Start_Clicked", source, offerType, "plan" to offer.subscriptionOffer.offerId)

    /**
     * The extra pairs go into the map after source and offer_type, so a pair with one of those
     * keys would replace it.
     */
    private fun log(name: String, source: String, offerType: String?, vararg more: Pair<String, Any?>) =
        analytics.logEvent(AnalyticsEvent(name, mapOf("source" to source, "offer_type" to offerType) + more))
}
