// Stand-in for the app store's billing service and the subscription SDK (neither is served by the registry here).
// It lists the products of a settings file (billing.json in the user's data folder, else the copy shipped in the
// app's assets) and answers every purchase UNPAID: no purchase succeeds and the user stays non-premium.
// Only test code sets [paidForTests], which makes purchases succeed and the subscription entitlement active.
package com.valdarix.fling.stub.billing

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.io.File

/** One store product: a subscription plan (type "subs") or a one-off book purchase (type "inapp"). */
data class StoreProduct(
    val type: String,
    val productId: String,
    val basePlanId: String,
    val offerId: String?,
    val title: String,
    val formattedPrice: String,
    val priceAmountMicros: Long,
    val currencySymbol: String,
    /** ISO-8601 period of one billing cycle ("P1W", "P1M", "P1Y", "P3M"); empty for one-off products. */
    val billingPeriod: String,
    /** ISO-8601 length of the free trial, null without one. */
    val freeTrialPeriod: String?,
    /** Price of the first paid period when it is discounted, null otherwise. */
    val introductoryPrice: String?,
    /** Price before the store's discount, shown struck through; null without one. */
    val oldPrice: String?,
    /** The book a one-off product sells. */
    val bookId: String?,
)

object StoreBilling {
    /** Test code only: purchases succeed and the subscription entitlement is active. */
    @Volatile
    var paidForTests = false
        set(value) {
            field = value
            if (!value) owned.clear()
        }

    private val owned = mutableSetOf<String>()
    private var products: List<StoreProduct> = emptyList()

    /** Reads the product list: [dataDir]/billing.json when present, else the app's asset billing.json. */
    fun configure(context: Context, dataDir: File?) {
        val own = dataDir?.let { File(it, "billing.json") }?.takeIf { it.isFile }
        val text = own?.readText() ?: context.assets.open("billing.json").bufferedReader().use { it.readText() }
        val list = JSONObject(text).getJSONArray("products")
        products = (0 until list.length()).map { i ->
            val o = list.getJSONObject(i)
            fun str(key: String) = if (o.isNull(key)) null else o.optString(key)
            StoreProduct(
                type = o.optString("type", "subs"),
                productId = o.getString("productId"),
                basePlanId = o.optString("basePlanId"),
                offerId = str("offerId"),
                title = o.optString("title"),
                formattedPrice = o.getString("price"),
                priceAmountMicros = o.optLong("priceMicros"),
                currencySymbol = o.optString("currencySymbol", "$"),
                billingPeriod = o.optString("period"),
                freeTrialPeriod = str("trial"),
                introductoryPrice = str("introPrice"),
                oldPrice = str("oldPrice"),
                bookId = str("bookId"),
            )
        }
    }

    fun products(): List<StoreProduct> = products

    /** The store's "owned products": those bought; never any without [paidForTests]. */
    fun ownedProducts(): List<StoreProduct> = products.filter { paidForTests && it.productId in owned }

    /** True while a subscription is active; never without [paidForTests]. */
    fun isEntitled(): Boolean = paidForTests && products.any { it.type == "subs" && it.productId in owned }

    /**
     * Starts the store's purchase sheet for the product whose offer id, base plan id or product id is [id].
     * [onResult] gets the bought product, or null: unknown id, or (always, unless [paidForTests]) not paid.
     */
    fun purchase(activity: Activity, id: String, onResult: (StoreProduct?) -> Unit) {
        val product = products.firstOrNull { it.offerId == id } ?: products.firstOrNull { it.basePlanId == id }
            ?: products.firstOrNull { it.productId == id }
        val bought = product?.takeIf { paidForTests && !activity.isFinishing }
        bought?.let { owned += it.productId }
        Handler(Looper.getMainLooper()).post { onResult(bought) }
    }
}
