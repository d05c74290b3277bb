package com.valdarix.fling.feature.purplePaywall.ui

/** Billing period of a subscription plan. */
sealed interface Period {
    object Week : Period
    object Month : Period
    object Quarter : Period
    object Year : Period
}

/** One offer as the paywall shows it; prices come formatted. */
data class PurplePaywallOfferUi(
    val title: String? = null,
    val subtitle: String? = null,
    val price: String? = null,
    val oldPrice: String? = null,
    val priceSpecial: String? = null,
    val discount: String? = null,
    val period: Period? = null,
    val offerId: String? = null,
    val offerObjectId: String? = null,
    val offerTerms: CharSequence? = null,
    val offerPerks: List<String> = emptyList(),
    val pictureRef: String? = null,
)

/** What the paywall sells: a book, one plan (with an optional trial), or two plans to pick from. */
sealed class PurplePaywallOffer {
    data class Book(val offerUi: PurplePaywallOfferUi) : PurplePaywallOffer()

    data class Single(
        val subscriptionOffer: PurplePaywallOfferUi,
        val trialSubscriptionOffer: PurplePaywallOfferUi?,
    ) : PurplePaywallOffer()

    /** [selected] is 0 for the first card, 1 for the second. */
    data class Double(val first: Single, val second: Single, val selected: Int) : PurplePaywallOffer()
}
