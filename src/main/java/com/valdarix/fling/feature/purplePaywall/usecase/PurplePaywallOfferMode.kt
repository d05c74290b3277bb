package com.valdarix.fling.feature.purplePaywall.usecase

import com.valdarix.fling.abtest.FreeSubGroup

/** What the two-page paywall offers. Stored by ordinal in the dialog's arguments: append only. */
enum class PurplePaywallOfferMode {
    /** One weekly plan. */
    Single,

    /** One weekly plan with the free-trial toggle. */
    SingleWithTrialToggle,

    /** A weekly and a yearly plan to pick from. */
    Double,

    /** Two plans with the free-trial toggle. */
    DoubleWithTrialToggle,

    /** The book on offer when the store sells it, else [Single]. */
    Flexible,
}

/** The paywall mode of the A/B group; the book-selling group gets the flexible (book first) mode. */
fun FreeSubGroup?.flexibleIfAllowedMode(): PurplePaywallOfferMode = when (this) {
    FreeSubGroup.WeeklyDiscountSellBooksV2purple -> PurplePaywallOfferMode.Flexible
    FreeSubGroup.WeeklyV2Toggle -> PurplePaywallOfferMode.SingleWithTrialToggle
    FreeSubGroup.WeeklyQuarterlyV2Purple -> PurplePaywallOfferMode.Double
    FreeSubGroup.WeeklyQuarterlyV2PurpleToggle -> PurplePaywallOfferMode.DoubleWithTrialToggle
    else -> PurplePaywallOfferMode.Single
}
