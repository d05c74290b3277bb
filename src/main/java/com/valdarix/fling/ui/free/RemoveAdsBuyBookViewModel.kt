/*
 * Backs the paywall that sells either a book or the weekly remove-ads subscription. At creation it
 * reads the book id and the discount flag from the saved state and looks up the book's store
 * product. It also fixes the plan id, the price line and the terms once, and none of them changes
 * later. The book card starts selected when a book is on sale, and updateSelectedOffer moves the
 * selection. launchPurchase buys whatever is selected through the shared buy. The extension
 * functions at the end build the close analytics event for RemoveAdsBuyBookDialog.
 */
package com.valdarix.fling.ui.free

import android.content.Context
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import com.valdarix.fling.R
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.FlingAnalytics
import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.domain.manager.FlingRemoteConfig
import com.valdarix.fling.domain.manager.SubscriptionFree
import com.valdarix.fling.feature.billing.RevenueCatRepository
import com.valdarix.fling.feature.buy_book.ActiveBookState
import com.valdarix.fling.feature.buy_book.Book
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOf

/** The remove-ads paywall that also sells a book: the book on sale, both prices, the selection and both purchases. */
@HiltViewModel
class RemoveAdsBuyBookViewModel @Inject constructor(
    @ApplicationContext context: Context,
    savedStateHandle: SavedStateHandle,
    revenueCatRepository: RevenueCatRepository,
    remoteConfig: FlingRemoteConfig,
    localStorage: AppLocalStorage,
    analytics: FlingAnalytics,
) : PaywallBaseViewModel(revenueCatRepository, remoteConfig, localStorage, analytics) {

    /**
     * A missing key counts as no discount.
     */
    private val wasDiscountEnabled = savedStateHandle.get<Boolean>("wasDiscountEnabledKey") ?: false
    private val bookProduct = revenueCatRepository.bookProduct(savedStateHandle.get<String>("bookIdKey"))

    /**
     * Without a book product there is no active book: the state becomes Error and the book card
     * starts unselected.
     */
    val activeBook: Book? = bookProduct?.let { Book(it.bookId.orEmpty(), it.title) }
    val bookId: StateFlow<String?> = MutableStateFlow(activeBook?.id)
    val bookName: String = activeBook?.title.orEmpty()

    val activeBookState = MutableStateFlow(
        activeBook?.let { ActiveBookState.Success(it) } ?: ActiveBookState.Error(NoSuchElementException("no book on sale"))
    )

    /**
     * The old price, when known, leads the current one, one space apart; with neither, the text is
     * empty.
     */
    val bookPriceText = flowOf<CharSequence>(listOfNotNull(bookProduct?.oldPrice, bookProduct?.formattedPrice).joinToString(" "))

    /** True while the book card is selected (the default when a book is on sale). */
    val isOfferBuyBookActiveFlow = MutableStateFlow(activeBook != null)

    /** One emission per paid subscription. */
    val purchaseSuccess = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /**
     * Fixed at creation: the discounted or the base weekly plan, each with or without trial
     * depending on freeTrialUsed at that moment.
     */
    private val planId = getPlanIdForWheelDiscountMix(wasDiscountEnabled)
    /**
     * The base weekly price serves as the old price only when the discount applies; an unlisted
     * plan gives null rather than an empty string.
     */
    private val oldPrice = if (wasDiscountEnabled) priceOf(SubscriptionFree.WEEK_BASE.basePlanId).ifEmpty { null } else null

    /** The weekly price line (the old price in it where a discount applies) and the old price. */
    val priceTextSubscription: LiveData<Pair<CharSequence, String?>> = MutableLiveData(
        (formatOfferPrice(context, priceOf(planId), null, !freeTrialUsed, oldPrice) ?: "") to oldPrice
    )

    val subTermsText: LiveData<CharSequence> = MutableLiveData(
        HtmlCompat.fromHtml(
            context.getString(
                if (freeTrialUsed) R.string.remove_ads_dialog_terms_of_use_without_trial else R.string.remove_ads_dialog_terms_of_use,
                priceOf(planId), context.getString(R.string.week_for_terms),
            ),
            HtmlCompat.FROM_HTML_MODE_LEGACY,
        )
    )

    fun canBuyBook(book: Book?): Boolean = book != null && revenueCatRepository.bookProduct(book.id) != null

    fun updateSelectedOffer(isBuyBook: Boolean) {
        // Choosing the book card holds only while the active book still has a store product;
        // otherwise the subscription stays selected.
        isOfferBuyBookActiveFlow.value = isBuyBook && canBuyBook(activeBook)
    }

    fun getPriceQuarterlyWheelDiscount(wasDiscountEnabled: Boolean): String = priceOf(getPlanIdForWheelDiscountMix(wasDiscountEnabled))

    fun isWheelDiscountEnableForOffer(wasDiscountEnabled: Boolean): Boolean = wasDiscountEnabled || isWheelDiscountEnable

    fun reportEventOfferStartCloseClick(isUnlimitedSelected: Boolean, offerType: String, canBuyBook: Boolean, bookId: String?) {
        analytics.logEvent(
            AnalyticsEvent(
                "Offer_Start_Close_Click",
                mapOf("unlimited" to isUnlimitedSelected, "offer_type" to offerType, "can_buy_book" to canBuyBook, "book_id" to bookId),
            )
        )
    }

    /** Buys the book ([isBuyBook]) or the weekly subscription; a paid book arrives as BookBoughtEvent. */
    fun launchPremiumPurchase(activity: FragmentActivity, offerType: String, isBuyBook: Boolean) {
        // When the book card is selected but the book has no product, the method returns here and
        // buys nothing.
        val id = if (isBuyBook) bookProduct?.productId ?: return else planId
        // Only a paid subscription emits. With no collector at that moment and no replay, the
        // emission is dropped.
        buy(activity, id, mapOf("offer_type" to offerType)) { if (!isBuyBook) purchaseSuccess.tryEmit(Unit) }
    }

    /** Buys the selected card's product. */
    fun launchPurchase(activity: FragmentActivity, offerType: String, campaign: String) {
        analytics.logEvent(AnalyticsEvent("Offer_Buy_Click", mapOf("offer_type" to offerType, "campaign_id" to campaign)))
        // The purchase goes to whichever card is selected at the moment of the tap.
        launchPremiumPurchase(activity, offerType, isOfferBuyBookActiveFlow.value)
    }
}

/** The close event of the paywall's weekly-discount group: the discount price the paywall was opened with. */
internal fun RemoveAdsBuyBookDialog.reportCloseWeeklyDiscountSellbooks(): AnalyticsEvent {
    // Missing arguments or a missing key read as no discount, so the logged price is then the base
    // weekly plan's.
    val wasDiscountEnabled = arguments?.getBoolean(RemoveAdsBuyBookDialog.KEY_FOR_DISCOUNT, false) ?: false
    return closeEvent(viewModel.getPriceQuarterlyWheelDiscount(wasDiscountEnabled), wasDiscountEnabled)
}

/**
 * Logs a fixed price string and no discount, whatever price the store lists.
 */
internal fun RemoveAdsBuyBookDialog.reportCloseDefault(): AnalyticsEvent = closeEvent("$9.99", false)

/**
 * isFreeTrial is true while the free trial has not been used.
 */
private fun RemoveAdsBuyBookDialog.closeEvent(price: String, isDiscount: Boolean) = AnalyticsEvent.PremiumOfferClosed(
    offerSource = arguments?.getString(RemoveAdsBuyBookDialog.KEY_OFFER_TYPE).orEmpty(),
    offerVersion = "weekly",
    offerPrice = price,
    isDiscount = isDiscount,
    isWelcomeBack = false,
    isFreeTrial = !viewModel.freeTrialUsed,
)
