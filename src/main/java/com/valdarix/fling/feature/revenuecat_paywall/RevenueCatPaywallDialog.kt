/*
 * Shows the billing offers as a column of buttons, one per product, and buys the tapped one.
 * onCreateView reads the source, paywall type and book id from the arguments and logs a view
 * event. It then adds one button per offer: trial-free subscription plans (one per billing
 * period), the book's product when the repository has one, or both. A tap logs a click and starts
 * the purchase. Only a paid result while the dialog is still added posts the premium-received
 * dialog through the event bus and closes this one.
 */
package com.valdarix.fling.feature.revenuecat_paywall

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton
import com.valdarix.fling.R
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.databinding.DialogRevenuecatPaywallBinding
import com.valdarix.fling.event.FragmentCommandEvent
import com.valdarix.fling.feature.billing.RevenueCatRepository
import com.valdarix.fling.stub.billing.StoreProduct
import com.valdarix.fling.ui.store.PremiumReceivedDialog
import com.valdarix.fling.utils.showSingle
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus

/** The subscription SDK's paywall (a plain list of the store's offers for [PaywallType]) over the billing. */
@AndroidEntryPoint(DialogFragment::class)
class RevenueCatPaywallDialog : Hilt_RevenueCatPaywallDialog() {

    @Inject
    lateinit var repository: RevenueCatRepository

    @Inject
    lateinit var analytics: SwissKnifeAnalytics

    override fun getTheme(): Int = R.style.FullScreenDialogTheme

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val source = args.getString(KEY_SOURCE).orEmpty()
        // A missing type falls back to Subscription; a name that matches no PaywallType makes
        // valueOf throw.
        val type = PaywallType.valueOf(args.getString(KEY_TYPE) ?: PaywallType.Subscription.name)
        val b = DialogRevenuecatPaywallBinding.inflate(inflater, container, false)
        analytics.log(AnalyticsEvent("Paywall_Viewed", mapOf("source" to source, "paywall_type" to type.name)))
        // distinctBy keeps the first offer of each billing period in the repository's order, so
        // two trial-free offers with the same period show as one button.
        val plans = repository.premiumProduct.adjustableFlingOffers().filter { it.freeTrialPeriod == null }.distinctBy { it.billingPeriod }
        val book = repository.bookProduct(args.getString(KEY_BOOK_ID))
        val offers = when (type) {
            PaywallType.Subscription -> plans
            // listOfNotNull drops a missing book product, so a Book paywall with no book product
            // shows no offer buttons.
            PaywallType.Book -> listOfNotNull(book)
            // The book's button comes first, then the plans.
            PaywallType.SubscriptionWithBook -> listOfNotNull(book) + plans
        }
        offers.forEach { product -> b.paywallOffers.addView(offerButton(b, product, source)) }
        b.btnClose.setOnClickListener { dismissAllowingStateLoss() }
        return b.root
    }

    private fun offerButton(b: DialogRevenuecatPaywallBinding, product: StoreProduct, source: String) =
        (layoutInflater.inflate(R.layout.item_paywall_offer, b.paywallOffers, false) as MaterialButton).apply {
            // A product with an empty title is labelled by its base plan id instead.
            text = getString(R.string.paywall_offer, product.title.ifEmpty { product.basePlanId }, product.formattedPrice)
            setOnClickListener {
                analytics.log(AnalyticsEvent("Paywall_Purchase_Clicked", mapOf("source" to source, "product" to product.productId)))
                // Buys the product's offer when it has one, else the product itself. The callback
                // stops unless the purchase was paid and the dialog is still added.
                repository.purchase(requireActivity(), product.offerId ?: product.productId) { paid ->
                    if (!paid || !isAdded) return@purchase
                    // The inapp product type marks a one-time purchase, here the book; any other
                    // type is reported as the subscription.
                    val isBook = product.type == "inapp"
                    // The dialog is posted as a command, so the handler of FragmentCommandEvent
                    // shows it with its own fragment manager; this dialog closes right after.
                    EventBus.getDefault().post(
                        FragmentCommandEvent { fm ->
                            PremiumReceivedDialog.newInstance(isBuyBook = isBook, bookName = product.title).showSingle(fm, "No Ads")
                        },
                    )
                    dismissAllowingStateLoss()
                }
            }
        }

    companion object {
        private const val KEY_SOURCE = "source"
        private const val KEY_TYPE = "paywallType"
        private const val KEY_BOOK_ID = "bookId"

        /**
         * Only the type's name goes into the arguments, and onCreateView rebuilds the type from it
         * with valueOf.
         */
        fun newInstance(source: String, paywallType: PaywallType, currentBookId: String?) = RevenueCatPaywallDialog().apply {
            arguments = bundleOf(KEY_SOURCE to source, KEY_TYPE to paywallType.name, KEY_BOOK_ID to currentBookId)
        }
    }
}
