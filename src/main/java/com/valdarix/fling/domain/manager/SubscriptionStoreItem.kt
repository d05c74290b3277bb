package com.valdarix.fling.domain.manager

import com.valdarix.fling.stub.billing.StoreProduct

/** The premium subscription as the store lists it: one offer per base plan. */
class SubscriptionStoreItem(private val offers: List<StoreProduct>) {
    /** The plans of the remove-ads paywalls ([SubscriptionFree]). */
    fun adjustableFreeOffers(): List<StoreProduct> {
        val ids = SubscriptionFree.entries.map { it.basePlanId }
        return offers.filter { it.basePlanId in ids }
    }

    /** Every plan of the subscription. */
    fun adjustableFlingOffers(): List<StoreProduct> = offers
}
