/*
 * Builds the purple paywall's offer once from the store's products, choosing it by the mode and
 * book id in the saved state. Afterwards the screen can flip the trial toggle or the selected plan
 * card. Everything lives in one LiveData state: updateTrialToggle and changeSelectedHardOffer each
 * copy it with one field changed. Purchases go through the shared event-paywall base by id.
 */
package com.valdarix.fling.feature.blackfriday.ui

import android.app.Activity
import android.content.Context
import androidx.core.text.HtmlCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import com.valdarix.fling.R
import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.domain.manager.SubscriptionFree
import com.valdarix.fling.feature.billing.RevenueCatRepository
import com.valdarix.fling.feature.purplePaywall.ui.PurplePaywallAnalytics
import com.valdarix.fling.feature.purplePaywall.ui.PurplePaywallOffer
import com.valdarix.fling.feature.purplePaywall.ui.PurplePaywallOfferUi
import com.valdarix.fling.feature.purplePaywall.usecase.PurplePaywallOfferMode
import com.valdarix.fling.ui.free.combinedPaywalls.entities.TypeHardOffer
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/** The two-page paywall's state: [isTrialToggleActive] is null where the offer has no trial choice. */
data class PurplePaywallUiState(
    val loading: Boolean,
    val offerInfo: PurplePaywallOffer?,
    val isTrialToggleActive: Boolean?,
)

/**
 * Builds the offer of the mode in the dialog's arguments ("mode", "bookId") from the store's products: the book, or
 * the weekly plan, or the weekly and the yearly plan; the trial plans only while the user's free trial is unused.
 */
@HiltViewModel
class PurplePaywallViewModel @Inject constructor(
    savedState: SavedStateHandle,
    @ApplicationContext context: Context,
    revenueCatRepository: RevenueCatRepository,
    localStorage: AppLocalStorage,
    val analytics: PurplePaywallAnalytics,
) : EventPaywallViewModel(revenueCatRepository) {

    /**
     * A missing mode falls back to the first PurplePaywallOfferMode entry.
     */
    private val mode = PurplePaywallOfferMode.entries[savedState["mode"] ?: 0]
    /**
     * Read once, so a trial used while this view model lives does not remove trial plans already
     * built.
     */
    private val trialAllowed = !localStorage.freeTrialUsed

    private val uiState = MutableLiveData<PurplePaywallUiState>()
    val state: LiveData<PurplePaywallUiState> = uiState

    init {
        // A book offer is used only in the Flexible mode, and only when the store sells a one-off
        // product for that book id. Otherwise the subscription offers below apply.
        val book = savedState.get<String>("bookId")?.let { revenueCatRepository.bookProduct(it) }
            ?.takeIf { mode == PurplePaywallOfferMode.Flexible }
        // Only the toggle modes attach a trial plan; in every other mode the trial half of each
        // Single is null.
        val toggle = mode == PurplePaywallOfferMode.SingleWithTrialToggle || mode == PurplePaywallOfferMode.DoubleWithTrialToggle
        // Builds one plan card from the plan's product, plus its trial twin when toggling is on
        // and the free trial is unused. Returns null when the store lacks the plan.
        fun single(planId: String, trialId: String, onCard: Boolean) = revenueCatRepository.product(planId)?.let { plan ->
            PurplePaywallOffer.Single(
                context.planUi(plan, onCard),
                revenueCatRepository.product(trialId)?.takeIf { toggle && trialAllowed }?.let { context.planUi(it, onCard) },
            )
        }
        // The branches are checked in order: book, then the double modes, then a single weekly
        // plan as the default.
        val offer: PurplePaywallOffer? = when {
            book != null -> PurplePaywallOffer.Book(
                PurplePaywallOfferUi(
                    title = book.title,
                    price = book.formattedPrice,
                    oldPrice = book.oldPrice,
                    offerId = book.productId,
                    offerObjectId = book.bookId,
                    offerTerms = HtmlCompat.fromHtml(context.getString(R.string.purple_paywall_book_terms), HtmlCompat.FROM_HTML_MODE_LEGACY),
                    offerPerks = context.getString(R.string.purple_paywall_book_perks).lines(),
                )
            )
            mode == PurplePaywallOfferMode.Double || mode == PurplePaywallOfferMode.DoubleWithTrialToggle -> {
                val week = single(SubscriptionFree.WEEK_BASE.basePlanId, SubscriptionFree.WEEK.basePlanId, true)
                val year = single("year-base", "year", true)
                // With both plans present, the yearly card (index 1) starts selected. If either is
                // missing, this falls back to the weekly single alone, or to null when the weekly
                // plan is missing too.
                if (week != null && year != null) PurplePaywallOffer.Double(week, year, 1) else week
            }
            else -> single(SubscriptionFree.WEEK_BASE.basePlanId, SubscriptionFree.WEEK.basePlanId, false)
        }
        // For Double, only the first (weekly) card's trial decides, so a trial on the yearly plan
        // alone shows no toggle.
        val hasTrial = when (offer) {
            is PurplePaywallOffer.Single -> offer.trialSubscriptionOffer != null
            is PurplePaywallOffer.Double -> offer.first.trialSubscriptionOffer != null
            else -> false
        }
        // false.takeIf yields false (toggle shown and off) when a trial exists, and null (no
        // toggle) otherwise.
        uiState.value = PurplePaywallUiState(false, offer, false.takeIf { hasTrial })
    }

    fun isUserPremium(): LiveData<Boolean> = premium

    fun updateTrialToggle(checked: Boolean) {
        // When no state exists yet, copy is not run and nothing changes.
        uiState.value = uiState.value?.copy(isTrialToggleActive = checked)
    }

    /**
     * Does nothing unless the offer is a Double. OFFER_YEARLY selects index 1, and any other type
     * selects index 0.
     */
    fun changeSelectedHardOffer(type: TypeHardOffer, source: String) {
        val state = uiState.value ?: return
        val offer = state.offerInfo as? PurplePaywallOffer.Double ?: return
        uiState.value = state.copy(offerInfo = offer.copy(selected = if (type == TypeHardOffer.OFFER_YEARLY) 1 else 0))
    }

    /**
     * Starts the store purchase of offerId; success shows up in the premium state rather than as a
     * return value.
     */
    fun launchPremiumPurchase(
        activity: Activity,
        source: String,
        offerId: String,
        hasOldPrice: Boolean,
        offerInfo: PurplePaywallOffer,
        offerType: String? = null,
    ) = buy(activity, offerId)

    /**
     * Starts the store purchase with skuDetailsId. When a one-off product is paid for, the
     * repository posts a BookBoughtEvent.
     */
    fun launchBookPurchase(activity: Activity, source: String, skuDetailsId: String, offerId: String?) =
        buy(activity, skuDetailsId)
}
