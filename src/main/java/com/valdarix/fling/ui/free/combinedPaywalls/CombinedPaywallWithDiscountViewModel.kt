/*
 * Builds the discount paywall's state from the saved arguments, the A/B group and the store
 * products, and runs its purchases and countdown. The constructor fixes typeDiscount and the plans
 * once. init then publishes the card list (uiStateBookBuy) and the offer with its terms (state).
 * Selection calls change private fields and re-run updateBookBuy or updateSubTerms, which rebuild
 * from those fields. Purchases report through analytics and purchaseFinishedState, and the
 * countdown feeds formattedTime and discountUiState. The countdown deadline lives in the companion
 * object, so every instance in the process shares it.
 */
package com.valdarix.fling.ui.free.combinedPaywalls

import android.content.Context
import android.os.SystemClock
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdarix.fling.R
import com.valdarix.fling.abtest.FreeSubGroup
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.FlingAnalytics
import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.domain.manager.FlingRemoteConfig
import com.valdarix.fling.domain.manager.SubscriptionFree
import com.valdarix.fling.feature.billing.RevenueCatRepository
import com.valdarix.fling.feature.purplePaywall.ui.Period
import com.valdarix.fling.feature.purplePaywall.ui.PurplePaywallOffer
import com.valdarix.fling.feature.purplePaywall.ui.PurplePaywallOfferUi
import com.valdarix.fling.stub.billing.StoreProduct
import com.valdarix.fling.ui.free.combinedPaywalls.entities.DiscountOfferDataUi
import com.valdarix.fling.ui.free.combinedPaywalls.entities.DiscountOfferType
import com.valdarix.fling.ui.free.combinedPaywalls.entities.DiscountUiState
import com.valdarix.fling.ui.free.combinedPaywalls.entities.PaywallWithDiscountDataUi
import com.valdarix.fling.ui.free.combinedPaywalls.entities.TypeDiscount
import com.valdarix.fling.ui.free.combinedPaywalls.entities.TypeHardOffer
import com.valdarix.fling.ui.free.combinedPaywalls.entities.TypeOfferBuyBook
import com.valdarix.fling.ui.free.startWeekPrice
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * isTrialToggleActive is null whenever the built offer has no trial.
 */
data class CombinedPaywallState(
    val isLoading: Boolean = false,
    val error: Throwable? = null,
    val offerInfo: PurplePaywallOffer? = null,
    val isTrialToggleActive: Boolean? = null,
)

data class BookBuyUiState(
    val isLoading: Boolean = false,
    val successData: PaywallWithDiscountDataUi? = null,
    val errorMessage: String? = null,
)

/**
 * The limited-time discount paywall: by the user's A/B group it sells the book or the subscription (sell-book),
 * weekly or yearly (hard offer), or the discounted week with an optional trial (default); it runs the offer's
 * countdown and the purchases.
 */
@HiltViewModel
class CombinedPaywallWithDiscountViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    savedStateHandle: SavedStateHandle,
    private val revenueCatRepository: RevenueCatRepository,
    remoteConfig: FlingRemoteConfig,
    private val localStorage: AppLocalStorage,
    private val analytics: FlingAnalytics,
) : ViewModel() {

    /**
     * A missing "offerType" argument is reported as "unknown".
     */
    private val offerType = savedStateHandle.get<String>("offerType") ?: "unknown"
    /**
     * Null when there is no book id or no product for it, and then the sell-book mode is never
     * chosen.
     */
    private val book = revenueCatRepository.bookProduct(savedStateHandle.get<String>("bookIdKey"))
    val bookName: String = book?.title.orEmpty()

    private val group = remoteConfig.abTests.freeSubGroup.value
    /**
     * The book check comes first. A sell-book group without a book is in neither set, so it falls
     * to DISCOUNT_DEFAULT.
     */
    private val typeDiscount = when {
        book != null && group in SELL_BOOK_GROUPS -> TypeDiscount.DISCOUNT_SELL_BOOK
        group in HARD_OFFER_GROUPS -> TypeDiscount.DISCOUNT_HARD_OFFER
        else -> TypeDiscount.DISCOUNT_DEFAULT
    }

    private fun plan(id: SubscriptionFree) = revenueCatRepository.product(id.basePlanId)
    private val trialUsed = localStorage.freeTrialUsed
    private val discountPlan = plan(SubscriptionFree.WEEK_DISCOUNT_WITHOUT_TRIAL)
    /**
     * The trial variant is dropped once the trial is used, so the default offer then carries no
     * trial sub-offer.
     */
    private val discountTrialPlan = plan(SubscriptionFree.WEEK_DISCOUNT).takeUnless { trialUsed }

    /**
     * Example: old price "$9.99" and week price "$4.99" give 50. With no discount plan the value
     * is 0.
     */
    val percentDiscount: Int = discountPlan?.let { percentOff(it.oldPrice, it.startWeekPrice()) } ?: 0

    /**
     * selectedIndex indexes offers(). selectedHardOffer holds a TypeHardOffer ordinal. trialToggle
     * stays null until an offer with a trial is built. reportedIndex stops repeated analytics for
     * the same index.
     */
    private var selectedIndex = 0
    private var selectedHardOffer = 0
    private var trialToggle: Boolean? = null
    private var reportedIndex: Int? = null

    val uiStateBookBuy = MutableStateFlow<BookBuyUiState?>(null)
    val state = MutableStateFlow<CombinedPaywallState?>(null)
    val purchaseFinishedState = MutableStateFlow<Boolean?>(null)

    private val time = MutableLiveData<String>()
    val formattedTime: LiveData<String> = time
    /**
     * Starts with an empty time. The countdown replaces it each second through a cast to
     * MutableStateFlow.
     */
    val discountUiState: StateFlow<DiscountUiState> = MutableStateFlow(DiscountUiState(percentDiscount, ""))

    /**
     * Both states are published here with the default selections, before any view observes them.
     */
    init {
        updateBookBuy()
        updateSubTerms()
    }

    /**
     * Rebuilt from the current products on every call. When the sell-book card exists it comes
     * first, so index 0 is the book and index 1 the weekly subscription; otherwise the
     * subscription is alone at 0.
     */
    private fun offers(): List<DiscountOfferDataUi> {
        val subs = DiscountOfferDataUi(
            DiscountOfferType.WEEKLY_SUBS, context.getString(R.string.title_buy_book_item_subs),
            discountPlan?.let { context.getString(R.string.offer_price_week, it.startWeekPrice()) },
            context.getString(R.string.desc_buy_book_item_subs), discountPlan?.oldPrice, trialUsed,
        )
        val sellBook = book?.takeIf { typeDiscount == TypeDiscount.DISCOUNT_SELL_BOOK }?.let {
            DiscountOfferDataUi(
                DiscountOfferType.SELL_BOOK, context.getString(R.string.title_buy_book_item_buy_book, it.title),
                it.formattedPrice, context.getString(R.string.desc_buy_book), it.oldPrice, trialUsed,
            )
        }
        return listOfNotNull(sellBook, subs)
    }

    /**
     * With withOldPriceInPrice, price is the old and new price joined by a space, e.g. "$9.99
     * $4.99". billingPeriod is matched against ISO 8601 durations, and any other value, null
     * included, counts as a week.
     */
    private fun StoreProduct.toUi(withOldPriceInPrice: Boolean) = PurplePaywallOfferUi(
        title = title,
        price = listOfNotNull(oldPrice?.takeIf { withOldPriceInPrice }, startWeekPrice()).joinToString(" "),
        oldPrice = oldPrice,
        priceSpecial = formattedPrice,
        discount = "${percentOff(oldPrice, startWeekPrice())}%",
        period = when (billingPeriod) {
            "P1M" -> Period.Month
            "P3M" -> Period.Quarter
            "P1Y" -> Period.Year
            else -> Period.Week
        },
        offerId = offerId,
        offerTerms = context.getString(
            when {
                // A one-time product gets the book terms, checked before the trial case.
                type == "inapp" -> R.string.offer_book_terms
                freeTrialPeriod != null -> R.string.offer_trial_terms
                else -> R.string.offer_terms
            },
            startWeekPrice(),
        ),
    )

    /**
     * Null when the base product is missing. The trial sub-offer is attached only while the trial
     * is unused.
     */
    private fun single(base: SubscriptionFree, trial: SubscriptionFree, withOldPriceInPrice: Boolean) = plan(base)?.let {
        PurplePaywallOffer.Single(it.toUi(withOldPriceInPrice), plan(trial)?.takeUnless { trialUsed }?.toUi(withOldPriceInPrice))
    }

    /**
     * The list is published together with selectedIndex, so the view can mark the selected card.
     */
    private fun updateBookBuy() {
        uiStateBookBuy.value = BookBuyUiState(successData = PaywallWithDiscountDataUi(typeDiscount, offers(), selectedIndex))
    }

    /** Builds the offer of the state; its terms follow the selected card, the hard offer's pick and the trial toggle. */
    fun updateSubTerms() {
        val offers = offers()
        val offerInfo: PurplePaywallOffer? = when (typeDiscount) {
            TypeDiscount.DISCOUNT_SELL_BOOK -> {
                // The terms follow the selected card, either the book's or the discount plan's.
                // The title and subtitle come from offers.first(), which is the sell-book card
                // since this mode needs a book.
                val selected = if (offers[selectedIndex].offerType == DiscountOfferType.SELL_BOOK) book else discountPlan
                val sale = offers.first()
                book?.let {
                    PurplePaywallOffer.Book(
                        it.toUi(false).copy(
                            title = sale.titlePurchase?.let { t -> HtmlCompat.fromHtml(t, HtmlCompat.FROM_HTML_MODE_LEGACY).toString() },
                            subtitle = sale.info?.toString(),
                            offerTerms = selected?.toUi(false)?.offerTerms,
                        )
                    )
                }
            }
            TypeDiscount.DISCOUNT_HARD_OFFER -> {
                val first = single(SubscriptionFree.WEEK_BASE, SubscriptionFree.WEEK, false)
                // The yearly plan is looked up by literal ids rather than through
                // SubscriptionFree.
                val second = revenueCatRepository.product("year-base")?.let {
                    PurplePaywallOffer.Single(it.toUi(false), revenueCatRepository.product("year-trial")?.takeUnless { trialUsed }?.toUi(false))
                }
                // A Double offer needs both plans. Without a yearly plan it falls back to the
                // weekly single, and without a weekly plan the result is null.
                if (first != null && second != null) PurplePaywallOffer.Double(first, second, selectedHardOffer) else first
            }
            TypeDiscount.DISCOUNT_DEFAULT -> discountPlan?.let {
                PurplePaywallOffer.Single(it.toUi(true), discountTrialPlan?.toUi(true))
            }
        }
        // For a Double offer only the first (weekly) plan's trial counts.
        val hasTrial = when (offerInfo) {
            is PurplePaywallOffer.Single -> offerInfo.trialSubscriptionOffer != null
            is PurplePaywallOffer.Double -> offerInfo.first.trialSubscriptionOffer != null
            else -> false
        }
        // The toggle starts off the first time a trial offer appears, and keeps the user's choice
        // after that.
        if (hasTrial && trialToggle == null) trialToggle = false
        // A missing offer is published as a NoSuchElementException error rather than as a null
        // state.
        state.value = CombinedPaywallState(
            error = if (offerInfo == null) NoSuchElementException("no offer") else null,
            offerInfo = offerInfo,
            isTrialToggleActive = trialToggle.takeIf { hasTrial },
        )
    }

    fun changeSelectedOfferBuyBook(type: TypeOfferBuyBook) {
        val wanted = if (type == TypeOfferBuyBook.OFFER_BUY_BOOK) DiscountOfferType.SELL_BOOK else DiscountOfferType.WEEKLY_SUBS
        // Falls back to index 0 when the wanted card is absent; for example, asking for the book
        // in default mode gives 0. Only the card list is republished, so state keeps its terms
        // until updateSubTerms runs.
        selectedIndex = offers().indexOfFirst { it.offerType == wanted }.coerceAtLeast(0)
        updateBookBuy()
    }

    fun changeSelectedHardOffer(type: TypeHardOffer) {
        // OFFER_WEEKLY is 0 and OFFER_YEARLY is 1, matching the Double offer's first and second
        // plans.
        selectedHardOffer = type.ordinal
        updateSubTerms()
    }

    fun updateTrialToggle(isChecked: Boolean) {
        trialToggle = isChecked
        updateSubTerms()
    }

    fun checkAndReportSelectOffer(selectedIndex: Int) {
        // reportedIndex starts null, so the first call always logs. Repeated calls with the same
        // index are ignored until a different one arrives.
        if (reportedIndex == selectedIndex) return
        reportedIndex = selectedIndex
        analytics.logEvent(AnalyticsEvent("Premium_Offer_Selected", mapOf("offer_type" to offerType, "index" to selectedIndex)))
    }

    /** Starts the limited offer's countdown once a process; it then shows the time left every second. */
    fun checkAndStartTimer() {
        // 0 means not started. Once set in the companion, later instances reuse the deadline, so
        // reopening the paywall keeps counting toward the same end.
        if (endsAt == 0L) endsAt = SystemClock.elapsedRealtime() + OFFER_MILLIS
        // A loop that is still running is not started twice.
        if (timer?.isActive == true) return
        timer = viewModelScope.launch {
            while (true) {
                // Example: 3,723,500 ms left gives 3723 s, shown as "01:02:03".
                val left = (endsAt - SystemClock.elapsedRealtime()).coerceAtLeast(0) / 1000
                time.value = "%02d:%02d:%02d".format(left / 3600, left / 60 % 60, left % 60)
                (discountUiState as MutableStateFlow).value = DiscountUiState(percentDiscount, time.value.orEmpty())
                // The loop ends after showing 00:00:00.
                if (left == 0L) break
                delay(1000)
            }
        }
    }

    private var timer: Job? = null

    /**
     * These are the shared parameters of the view and close events. free_trial is true while the
     * trial is unused.
     */
    private fun event(name: String) = AnalyticsEvent(
        name, mapOf("offer_source" to offerType, "offer_version" to typeDiscount.name, "discount" to percentDiscount, "free_trial" to !trialUsed),
    )

    fun reportPremiumOfferViewed() = analytics.logEvent(event("Premium_Offer_Viewed"))

    fun reportPremiumOfferClosed() = analytics.logEvent(event("Premium_Offer_Closed"))

    fun launchPremiumPurchase(
        activity: FragmentActivity,
        offerTypeVersion: String,
        purplePremiumProductId: String,
        offerType: String,
        offerInfo: PurplePaywallOffer,
    ) {
        // Only a paid result is logged and flagged.
        revenueCatRepository.purchase(activity, purplePremiumProductId) { paid ->
            if (!paid) return@purchase
            analytics.logEvent(
                AnalyticsEvent("Premium_Purchased", mapOf("offer_source" to offerTypeVersion, "product" to offerType, "plan" to purplePremiumProductId))
            )
            // True when the bought offer was the sell-book one, false for subscription offers.
            purchaseFinishedState.value = offerInfo is PurplePaywallOffer.Book
        }
    }

    /** The sell-book button: buys the selected card, the book (arriving as BookBoughtEvent) or the discounted week. */
    fun launchSelectedPurchase(activity: FragmentActivity) {
        // Acts only when state holds a Book offer, that is, in sell-book mode.
        val offer = state.value?.offerInfo as? PurplePaywallOffer.Book ?: return
        if (offers()[selectedIndex].offerType == DiscountOfferType.SELL_BOOK) {
            // The result of the book purchase is not handled here.
            revenueCatRepository.purchase(activity, book?.productId ?: return) {}
        } else {
            // Prefers the trial plan's offer id, then the discount plan's, and returns when
            // neither exists.
            launchPremiumPurchase(activity, offerType, discountTrialPlan?.offerId ?: discountPlan?.offerId ?: return, "weekly", offer)
        }
    }

    companion object {
        /**
         * 24 hours, which is 86,400,000 ms.
         */
        private const val OFFER_MILLIS = 24 * 60 * 60 * 1000L
        private var endsAt = 0L

        private val SELL_BOOK_GROUPS = setOf(
            FreeSubGroup.WeeklyDiscountSellbooks, FreeSubGroup.WeeklyDiscountSellBooksV2purple,
            FreeSubGroup.WeeklySellBooksBlackFriday, FreeSubGroup.WeeklySellBooksChristmas,
        )
        private val HARD_OFFER_GROUPS = setOf(
            FreeSubGroup.WeeklyYearlySubV1, FreeSubGroup.WeeklyDiscountQuarterly,
            FreeSubGroup.WeeklyQuarterlyV2Purple, FreeSubGroup.WeeklyQuarterlyV2PurpleToggle,
        )

        /** How much cheaper [price] is than [oldPrice], in whole percent; 0 without an old price. */
        fun percentOff(oldPrice: String?, price: String?): Int {
            // Keeps only digits and dots, so "$9.99" becomes 9.99. A price with no number makes
            // the result 0.
            fun amount(p: String?) = p?.filter { it.isDigit() || it == '.' }?.toDoubleOrNull()
            val old = amount(oldPrice) ?: return 0
            val now = amount(price) ?: return 0
            // Example: old 10.00 and new 7.49 give (1 - 0.749) * 100 = 25.1, shown as 25. A price
            // above the old one is clamped to 0.
            return if (old > 0) ((1 - now / old) * 100).toInt().coerceAtLeast(0) else 0
        }
    }
}
