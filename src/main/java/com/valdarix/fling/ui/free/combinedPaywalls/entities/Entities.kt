/*
 * Value types passed from the discount paywall's view model to its views: enums for the paywall
 * mode and the user's picks, and the card data with its selected index for the sell-book list.
 */
package com.valdarix.fling.ui.free.combinedPaywalls.entities

enum class TypeOfferBuyBook { OFFER_BUY_SUBS, OFFER_BUY_BOOK }

enum class TypeDiscount { DISCOUNT_SELL_BOOK, DISCOUNT_HARD_OFFER, DISCOUNT_DEFAULT }

enum class TypeHardOffer { OFFER_WEEKLY, OFFER_YEARLY }

enum class DiscountOfferType { SELL_BOOK, WEEKLY_SUBS }

data class DiscountOfferDataUi(
    val offerType: DiscountOfferType,
    val titlePurchase: String?,
    val priceWithPeriodUi: String?,
    val info: CharSequence?,
    val oldPrice: String?,
    val trialUsed: Boolean,
)

data class PaywallWithDiscountDataUi(
    val typeDiscount: TypeDiscount,
    val offers: List<DiscountOfferDataUi>,
    val selectedIndex: Int,
)

/** The limited-time discount: its percentage and the time left. */
data class DiscountUiState(val percent: Int, val timeLeft: String)
