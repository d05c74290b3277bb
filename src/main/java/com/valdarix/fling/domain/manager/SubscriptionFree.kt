package com.valdarix.fling.domain.manager

/** The store's base plans of the premium subscription that the remove-ads paywalls sell. */
enum class SubscriptionFree(val basePlanId: String) {
    WEEK("week"),
    WEEK7("week7"),
    WEEK16("week16"),
    WEEK_BASE("week-base"),
    WEEK_BASE7("week-base7"),
    WEEK_BASE16("week-base16"),
    MONTH("month"),
    MONTH_BASE("month-base"),
    WEEK_LOCALIZED("week-localized"),
    WEEK_LOCALIZED_BASE("week-localized-base"),
    WEEK_DISCOUNT("week-discount"),
    WEEK_DISCOUNT_WITHOUT_TRIAL("week-discount-base"),
}
