package com.valdarix.fling.feature.blackfriday.ui

import android.content.Context
import androidx.core.text.HtmlCompat
import com.valdarix.fling.R
import com.valdarix.fling.feature.purplePaywall.ui.Period
import com.valdarix.fling.feature.purplePaywall.ui.PurplePaywallOfferUi
import com.valdarix.fling.stub.billing.StoreProduct
import kotlin.math.roundToInt

/** The billing period of a store plan ("P1W", "P1M", "P3M", "P1Y"). */
fun StoreProduct.period(): Period? = when (billingPeriod) {
    "P1W", "P7D" -> Period.Week
    "P1M" -> Period.Month
    "P3M" -> Period.Quarter
    "P1Y", "P12M" -> Period.Year
    else -> null
}

/**
 * "price / period". With [withOldPrice] (the offer's display) the price is the discounted first-period price where the
 * plan has one, and the old price stands before it, to be struck through; without, it is the regular price.
 */
fun Context.priceLine(product: StoreProduct, withOldPrice: Boolean = false): String = getString(
    when (product.period()) {
        Period.Month -> R.string.offers_per_month
        Period.Quarter -> R.string.offers_per_quarter
        Period.Year -> R.string.offers_per_year
        else -> R.string.offers_per_week
    },
    (if (withOldPrice) listOfNotNull(product.oldPrice, product.introductoryPrice ?: product.formattedPrice) else listOf(product.formattedPrice)).joinToString(" "),
)

/** The plan's terms (trial length, price, renewal) with their links. */
fun Context.termsOf(product: StoreProduct): CharSequence = HtmlCompat.fromHtml(
    product.freeTrialPeriod?.let { getString(R.string.offers_trial_terms, java.time.Period.parse(it).days, priceLine(product)) }
        ?: getString(R.string.offers_subscription_terms, priceLine(product)),
    HtmlCompat.FROM_HTML_MODE_LEGACY,
)

/** A plan as the paywalls show it; on a plan card the price stands alone, elsewhere it is the price line. */
fun Context.planUi(product: StoreProduct, onCard: Boolean = false) = PurplePaywallOfferUi(
    title = product.title,
    price = if (onCard) product.formattedPrice else priceLine(product, withOldPrice = true),
    oldPrice = product.oldPrice,
    priceSpecial = product.formattedPrice,
    discount = amount(product.formattedPrice)?.let { price -> product.oldPrice?.let(::amount)?.let { "${((1 - price / it) * 100).roundToInt()}%" } },
    period = product.period(),
    offerId = product.offerId ?: product.basePlanId,
    offerTerms = termsOf(product),
)

private fun amount(price: String): Double? = price.filter { it.isDigit() || it == '.' }.toDoubleOrNull()
