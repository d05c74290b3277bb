package com.valdarix.fling.feature.billing

import android.app.Activity
import android.content.Context
import com.valdarix.fling.FlingParams
import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.domain.manager.SubscriptionStoreItem
import com.valdarix.fling.event.BookBoughtEvent
import com.valdarix.fling.stub.billing.StoreBilling
import com.valdarix.fling.stub.billing.StoreProduct
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.greenrobot.eventbus.EventBus

/** The app's purchases: premium state, the store's products and the purchase flows, over the store billing. */
@Singleton
class RevenueCatRepository @Inject constructor(
    @ApplicationContext context: Context,
    private val localStorage: AppLocalStorage,
) {

    init {
        StoreBilling.configure(context, FlingParams.dataDir(context))
    }

    private val premium = MutableStateFlow(StoreBilling.isEntitled())
    val isPremium: StateFlow<Boolean> = premium.asStateFlow()

    val premiumProduct: SubscriptionStoreItem
        get() = SubscriptionStoreItem(StoreBilling.products().filter { it.type == "subs" })

    /** The product whose offer id, base plan id or product id is [id]. */
    fun product(id: String?): StoreProduct? = StoreBilling.products().let { all ->
        all.firstOrNull { it.offerId == id } ?: all.firstOrNull { it.basePlanId == id } ?: all.firstOrNull { it.productId == id }
    }

    /** The one-off product selling [bookId]; without an id, the first book the store sells. */
    fun bookProduct(bookId: String?): StoreProduct? =
        StoreBilling.products().firstOrNull { it.type == "inapp" && (bookId == null || it.bookId == bookId) }

    /** True when the store owns the book product of [bookId]. */
    fun isBookBought(bookId: String?): Boolean =
        StoreBilling.ownedProducts().any { it.type == "inapp" && it.bookId == bookId }

    /**
     * Buys the product [id]; [onResult] gets true once it is paid. A paid trial plan uses up the free trial, and a
     * paid book is announced as [BookBoughtEvent].
     */
    fun purchase(activity: Activity, id: String, onResult: (Boolean) -> Unit) {
        StoreBilling.purchase(activity, id) { bought ->
            if (bought?.freeTrialPeriod != null) localStorage.freeTrialUsed = true
            premium.value = StoreBilling.isEntitled()
            if (bought?.type == "inapp") EventBus.getDefault().post(BookBoughtEvent())
            onResult(bought != null)
        }
    }
}
