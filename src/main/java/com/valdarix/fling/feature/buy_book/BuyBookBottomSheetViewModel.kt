/*
 * Drives the out-of-time bottom sheet. It reads the book id, offer type, discount flag and source
 * from the saved state, resolves the book's title and whether the store sells it, and offers
 * either that book or the weekly subscription. Pages move through one StateFlow that stays Initial
 * until initPage is set, after which updateActivePage changes it. A paid purchase sets purchased,
 * which together with the congrats switch decides whether the congratulations dialog opens. Prices
 * and terms are read from the store once, at construction.
 */
package com.valdarix.fling.feature.buy_book

import android.app.Activity
import android.content.Context
import androidx.core.text.HtmlCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import com.valdarix.fling.R
import com.valdarix.fling.abtest.FreeSubGroup
import com.valdarix.fling.ads.AdManagerStatus
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.FlingAnalytics
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.domain.manager.FlingPaywallAdsManager
import com.valdarix.fling.domain.manager.FlingRemoteConfig
import com.valdarix.fling.feature.billing.RevenueCatRepository
import com.valdarix.fling.localdb.FlingLocalDb
import com.valdarix.fling.ui.free.PaywallBaseViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine

/** The sheet's pages, in the order their ordinals are stored. */
enum class BuyBookPage { Initial, Start, ChooseOption, BookNotSale, RemoveAds, Loading }

/**
 * The purchase button's look; buttonState below starts at Default.
 */
sealed class ButtonBuyBookState {
    object Default : ButtonBuyBookState()
    object Loading : ButtonBuyBookState()
}

/**
 * Builds the start-screen click event with the source dialog as its one parameter; logging it is
 * left to the caller.
 */
fun SwissKnifeAnalytics.logStartScreenClick(sourceDialog: String) =
    AnalyticsEvent("No_Time_Start_Screen_Click", mapOf("source_dialog" to sourceDialog))

/** The out-of-time sheet: its pages, the book or subscription offer, their prices and purchases, the ad status. */
@HiltViewModel
class BuyBookBottomSheetViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    @ApplicationContext private val context: Context,
    private val repository: RevenueCatRepository,
    analytics: FlingAnalytics,
    localDb: FlingLocalDb,
    localStorage: AppLocalStorage,
    adsManager: FlingPaywallAdsManager,
    remoteConfig: FlingRemoteConfig,
) : PaywallBaseViewModel(repository, remoteConfig, localStorage, analytics) {

    // Null when the sheet opened without a book id, in which case init puts the book into the
    // Error state.
    val bookId = MutableStateFlow(savedStateHandle.get<String>(BuyBookBottomSheetDialog.KEY_BOOK_ID))
    val offerType = MutableStateFlow(savedStateHandle.get<String>(BuyBookBottomSheetDialog.KEY_OFFER_TYPE).orEmpty())
    val isDiscount = savedStateHandle.get<Boolean>(BuyBookBottomSheetDialog.KEY_DISCOUNT) ?: false
    private val sourceDialog = savedStateHandle.get<String>(BuyBookBottomSheetDialog.KEY_SOURCE_DIALOG).orEmpty()

    // Initial is a placeholder until initPage is first assigned.
    private val page = MutableStateFlow(BuyBookPage.Initial)
    val currentPage: StateFlow<BuyBookPage> = page
    val visibleBackButton = MutableStateFlow(true)

    /** The page the sheet opens on; later assignments (after a configuration change) keep the page shown. */
    var initPage: BuyBookPage = BuyBookPage.Start
        set(value) {
            field = value
            // The back button shows only on Start and RemoveAds.
            visibleBackButton.value = value == BuyBookPage.Start || value == BuyBookPage.RemoveAds
            // Only the first assignment moves the page. For example, after a configuration change
            // the page may already be ChooseOption: setting Start again leaves it there but still
            // updates the back button.
            if (page.value == BuyBookPage.Initial) page.value = value
        }

    var customSubscribeButtonTitle: String? = null
    var forwardedToOtherOffer = false
    val abPaywallVersion: FreeSubGroup? = remoteConfig.abTests.freeSubGroup.value
    val adManagerStatusFlow: StateFlow<AdManagerStatus> = adsManager.adManagerStatusFlow
    val buttonState: StateFlow<ButtonBuyBookState> = MutableStateFlow(ButtonBuyBookState.Default)

    // activeBook and activeBookState both expose this same flow.
    private val book = MutableStateFlow<ActiveBookState>(ActiveBookState.Loading)
    val activeBook: StateFlow<ActiveBookState> = book
    val activeBookState: StateFlow<ActiveBookState> = book
    // Empty while loading or on error.
    val bookName: String get() = (book.value as? ActiveBookState.Success)?.book?.title.orEmpty()

    // The weekly plan is looked up once. When the store has no such plan, the prices and the offer
    // price below stay empty.
    private val subscription = repository.product(weeklyBasePlanId)
    val offerPrice = subscription?.formattedPrice.orEmpty()
    val priceTextSubscription: LiveData<Pair<String?, String?>> =
        MutableLiveData(subscription?.formattedPrice to subscription?.oldPrice)
    val subTermsText: LiveData<CharSequence> = MutableLiveData(
        HtmlCompat.fromHtml(context.getString(R.string.buy_book_sub_terms, offerPrice), HtmlCompat.FROM_HTML_MODE_LEGACY),
    )
    val priceText: Flow<String> = MutableStateFlow(
        repository.bookProduct(bookId.value)?.let { context.getString(R.string.buy_book_price_html, it.formattedPrice) }.orEmpty(),
    )

    // Starts true, but init resets it to whether the book is for sale.
    private val selectedBuyBook = MutableStateFlow(true)
    val offerIsBuyBookSelected: StateFlow<Boolean> = selectedBuyBook

    private val purchased = MutableStateFlow(false)
    private val congratsOn = MutableStateFlow(true)
    // True only after a paid purchase while the congrats switch is on. Turning the switch off
    // hides the dialog without forgetting the purchase.
    val shouldOpenCongratsDialog: Flow<Boolean> = combine(purchased, congratsOn) { done, on -> done && on }
    // Set only by a paid purchase: true when the product bought was the book, false when it was
    // the subscription.
    var bookIsBought = false
        private set

    init {
        val id = bookId.value
        book.value = if (id == null) {
            ActiveBookState.Error(IllegalStateException("no book"))
        } else {
            // The local database's title wins; otherwise the store product's title is used, or an
            // empty title. An exception from either lookup becomes the Error state instead of
            // escaping the constructor.
            runCatching { localDb.getBook(id)?.title ?: repository.bookProduct(id)?.title.orEmpty() }
                .fold({ ActiveBookState.Success(Book(id, it)) }, { ActiveBookState.Error(it) })
        }
        // The book is preselected only when it loaded and the store sells it.
        selectedBuyBook.value = (book.value as? ActiveBookState.Success)?.let { canBuyBook(it.book) } ?: false
    }

    // Asks the repository on every call; nothing is cached.
    fun canBuyBook(book: Book): Boolean = repository.bookProduct(book.id) != null

    // Throws a ClassCastException unless the book is in Success, so callers must check the state
    // first.
    fun getActiveBook(): Book = (book.value as ActiveBookState.Success).book

    fun updateSelectedOffer(isBuyBook: Boolean) {
        selectedBuyBook.value = isBuyBook
    }

    fun updateOpenCongratsDialog(open: Boolean) {
        congratsOn.value = open
    }

    /** Forward: the book offer, or the subscription when the book is not for sale. Back: Start, or RemoveAds. */
    fun updateActivePage(isBack: Boolean = false, openFromRemoveAds: Boolean = false) {
        val current = book.value
        // Back wins over forward. For example, a loaded book that the store sells leads to
        // ChooseOption, while a failed or unsold book leads to BookNotSale.
        page.value = when {
            isBack -> if (openFromRemoveAds) BuyBookPage.RemoveAds else BuyBookPage.Start
            current is ActiveBookState.Success && canBuyBook(current.book) -> BuyBookPage.ChooseOption
            else -> BuyBookPage.BookNotSale
        }
    }

    /** Buys the selected offer: the book, or the subscription. */
    fun launchPurchase(activity: Activity, offerType: String) =
        launchPremiumPurchase(activity, offerType, selectedBuyBook.value)

    fun launchPremiumPurchase(activity: Activity, offerType: String, isBuyBook: Boolean) {
        // Picks the book's product id or the weekly plan's offer id. When that id is null, the
        // click is still reported but the method returns before any purchase starts.
        val id = if (isBuyBook) repository.bookProduct(bookId.value)?.productId else subscription?.offerId
        report("Buy_Book_Purchase_Clicked", "offer_type" to offerType, "buy_book" to isBuyBook, "product" to id)
        repository.purchase(activity, id ?: return) { paid ->
            report("Buy_Book_Purchase_Result", "buy_book" to isBuyBook, "paid" to paid)
            // Only a paid result changes state; a failed or cancelled purchase is just reported.
            if (paid) {
                bookIsBought = isBuyBook
                purchased.value = true
            }
        }
    }

    fun reportShowNoTime() = report("No_Time_Left_Shown", "offer_type" to offerType.value)

    fun reportEventOfferStartCloseClick(isUnlimitedSelected: Boolean, offerType: String, canBuyBook: Boolean, bookId: String?) =
        report(
            "Offer_Start_Close_Click",
            "unlimited" to isUnlimitedSelected, "offer_type" to offerType, "can_buy_book" to canBuyBook, "book_id" to bookId,
        )

    // Every event carries source_dialog first. A value pair with the same key would replace it,
    // since mapOf keeps the last value for a key.
    private fun report(name: String, vararg values: Pair<String, Any?>) {
        analytics.logEvent(AnalyticsEvent(name, mapOf("source_dialog" to sourceDialog, *values)))
    }
}
