package com.valdarix.fling.ui.free

import android.content.Context
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.text.HtmlCompat
import com.valdarix.fling.R
import com.valdarix.fling.stub.billing.StoreProduct
import java.util.Locale

/** Price of the first paid week: the discounted intro price where the plan has one. */
fun StoreProduct.startWeekPrice(): String? = introductoryPrice ?: formattedPrice

fun StoreProduct.getCurrencyLabel(): String = currencySymbol

fun StoreProduct.getAmountFromPrice(): String = String.format(Locale.US, "%.2f", priceAmountMicros / 1_000_000.0)

/** The regular price of one period, e.g. "$9.99". */
fun StoreProduct.getFormattingPriceWithCurrencyLabel(): String? = getCurrencyLabel() + getAmountFromPrice()

/**
 * The price line: "price / week" (the old price, when given, stands before it so that it can be struck through)
 * or "price / month", led by the free-trial wording while a trial is active. Null without any price.
 */
fun formatOfferPrice(
    context: Context,
    priceWeek: String?,
    priceMonth: String?,
    hasActiveTrialPeriod: Boolean,
    oldPriceWeek: String?,
): CharSequence? {
    val price = priceWeek?.let { context.getString(R.string.offer_price_week, listOfNotNull(oldPriceWeek, it).joinToString(" ")) }
        ?: priceMonth?.let { context.getString(R.string.offer_price_month, it) }
        ?: return null
    return if (hasActiveTrialPeriod) context.getString(R.string.offer_price_trial, price) else price
}

/** Fills [textView] with the terms [format] for [price] per [period], its links clickable. */
fun formatTermsOfUse(textView: TextView, price: String, period: String, @StringRes format: Int) {
    textView.text = HtmlCompat.fromHtml(textView.context.getString(format, price, period), HtmlCompat.FROM_HTML_MODE_LEGACY)
    textView.movementMethod = LinkMovementMethod.getInstance()
}
