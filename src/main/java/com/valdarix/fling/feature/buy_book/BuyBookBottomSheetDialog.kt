/*
 * A bottom sheet that offers several ways out when listening time runs out: watch an ad for more
 * minutes, go ad-free through one of several paywalls chosen by remote config and A/B groups, buy
 * the current book, or subscribe. The arguments written by newInstance are read back in onCreate
 * into fields, and the starting page is handed to the view model. onCreateView inflates the
 * binding, wires every click listener, and then starts observers that switch between the page
 * layouts and refresh prices, button states and the book title from view model streams. The sheet
 * registers with EventBus in onCreate and unregisters in onDestroy. Book-bought, completed-ad and
 * discount events close it, and the book-bought event first opens a congratulation dialog.
 */
package com.valdarix.fling.feature.buy_book

import android.app.Dialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.ui.graphics.Color
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.valdarix.fling.R
import com.valdarix.fling.abtest.FreeSubGroup
import com.valdarix.fling.ads.AdManagerStatus
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.databinding.DialogBuyBookBottomSheetBinding
import com.valdarix.fling.databinding.ItemStateBuyBookOrSubsBinding
import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.domain.manager.AdsPlusManager
import com.valdarix.fling.domain.manager.FlingRemoteConfig
import com.valdarix.fling.domain.manager.FlingTimeBalanceManager
import com.valdarix.fling.event.AdWatchEvent
import com.valdarix.fling.event.BookBoughtEvent
import com.valdarix.fling.event.DiscountStartEvent
import com.valdarix.fling.event.FragmentCommandEvent
import com.valdarix.fling.feature.adsplus.AdBreakBottomSheetDialog
import com.valdarix.fling.feature.blackfriday.ui.EventSplashDialog
import com.valdarix.fling.feature.blackfriday.ui.PurplePaywallDialog
import com.valdarix.fling.feature.blackfriday.usecase.EventOfferMode
import com.valdarix.fling.feature.purplePaywall.usecase.flexibleIfAllowedMode
import com.valdarix.fling.feature.revenuecat_paywall.PaywallType
import com.valdarix.fling.feature.revenuecat_paywall.RevenueCatPaywallDialog
import com.valdarix.fling.ui.UiCommon
import com.valdarix.fling.ui.free.RemoveAdsBottomSheet
import com.valdarix.fling.ui.free.RemoveAdsFlowBottomSheet
import com.valdarix.fling.ui.store.PremiumReceivedDialog
import com.valdarix.fling.utils.dpToPxInt
import com.valdarix.fling.utils.fromHtml
import com.valdarix.fling.utils.getAttrColor
import com.valdarix.fling.utils.getAttrFont
import com.valdarix.fling.utils.showSingle
import com.valdarix.fling.widget.StrikeTextView
import com.valdarix.fling.widget.dp
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@AndroidEntryPoint(BottomSheetDialogFragment::class)
class BuyBookBottomSheetDialog : Hilt_BuyBookBottomSheetDialog() {

    @Inject
    lateinit var analytics: SwissKnifeAnalytics

    @Inject
    lateinit var adsPlusManager: AdsPlusManager

    @Inject
    lateinit var remoteConfig: FlingRemoteConfig

    @Inject
    lateinit var timeBalanceManager: FlingTimeBalanceManager

    @Inject
    lateinit var localStorage: AppLocalStorage

    /**
     * The view model is scoped to this fragment, so it survives configuration changes along with
     * the sheet, and the page, the selected offer and the flags set on it here are kept with it.
     */
    private val viewModel: BuyBookBottomSheetViewModel by viewModels()

    /**
     * This is assigned in onCreateView, but every helper receives the binding as an explicit
     * parameter b instead of reading this nullable field.
     */
    private var binding: DialogBuyBookBottomSheetBinding? = null

    /**
     * These defaults stay in effect whenever the matching argument is missing; newInstance writes
     * every key except the book id, which it writes only when non-null.
     */
    private var initPage: BuyBookPage = BuyBookPage.Start
    private var sourcePurchase = ""
    private var sourceDialog: String = ""
    private var offerType: String = ""
    private var wasDiscountEnabled = false
    private var fromDownloadEpisode = false
    private var bookId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        arguments?.run {
            // Bundle.getInt returns 0 for a missing key, so the negative check only keeps the
            // Start default when a negative index was stored; an index of the enum's size or more
            // would throw. newInstance always stores a real ordinal.
            val initPageIndex = getInt(KEY_INIT_PAGE)
            initPage = if (initPageIndex >= 0) BuyBookPage.values()[initPageIndex] else initPage
            // The two-argument getString returns the fallback only when the key is absent or maps
            // to null, so an empty string passed to newInstance is kept as is.
            sourcePurchase = getString(KEY_SOURCE_PURCHASE, sourcePurchase)
            sourceDialog = getString(KEY_SOURCE_DIALOG, sourceDialog)
            offerType = this.getString(KEY_OFFER_TYPE, offerType)
            wasDiscountEnabled = this.getBoolean(KEY_DISCOUNT, wasDiscountEnabled)
            fromDownloadEpisode = this.getBoolean(KEY_FROM_DOWNLOAD_EPISODE, fromDownloadEpisode)
            // bookId stays null when newInstance received null, because that key is then never put
            // into the bundle.
            bookId = this.getString(KEY_BOOK_ID, bookId)
        }
        // The page must be set on the view model before updateActivePage below, so that the view
        // model's page logic starts from the requested page.
        viewModel.initPage = initPage
        // The download offer opens where "Go ad-free" leads: the book's options, else the not-for-sale page.
        if (fromDownloadEpisode) viewModel.updateActivePage()
    }

    /**
     * The listeners are wired in setupView before subscribeUi starts collecting, so that every
     * button already has its handler when the first page becomes visible.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DialogBuyBookBottomSheetBinding.inflate(inflater, container, false)
        this.binding = binding
        setupView(binding)
        subscribeUi(binding)
        return binding.root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The safe cast means a dialog of any other type is returned without the custom peek
        // height; with a BottomSheetDialog, the peek height is how much of the sheet shows when it
        // first opens.
        val bottomSheetDialog = super.onCreateDialog(savedInstanceState)
        (bottomSheetDialog as? BottomSheetDialog)?.behavior?.peekHeight = (
            resources.getDimensionPixelSize(
                R.dimen.wheel_prize_discount_peek_height,
            )
            )
        return bottomSheetDialog
    }

    /**
     * All four page layouts are configured up front and stay inflated; only their visibility
     * changes later, in updateActivePage.
     */
    private fun setupView(b: DialogBuyBookBottomSheetBinding) {
        with(b) {
            setupBaseView(b)
            setupViewStartScreen(b)
            setupViewRemoveAdsScreen(b)
            setupViewBookNotSale(b)
            setCustomSubscribeButtonTitle(b)

            val offerView = layoutBuyBookOrSubs
            setupViewCardBuyBook(offerView)
            setupViewCardSubs(offerView)
            setChooseOptionsClickListeners(offerView)
        }
    }

    /**
     * A null or empty remote value leaves the layout's own button text. Any other value is written
     * both to the start-page button and to the view model, so the view model holds the same title
     * that the user sees.
     */
    private fun setCustomSubscribeButtonTitle(b: DialogBuyBookBottomSheetBinding) {
        val customTitle = remoteConfig.abTests.noTimeLeftButtonTitleValue.value
        if (!customTitle.isNullOrEmpty()) {
            // The default remote value is replaced by the localized title
            val realTitle = if (customTitle == "GO AD-FREE") {
                getString(R.string.profile_dialog_button_ad_free)
            } else {
                customTitle
            }
            b.layoutChoiceOption.btnGoAdFree.text = realTitle
            viewModel.customSubscribeButtonTitle = realTitle
        }
    }

    /**
     * LiveData is observed with viewLifecycleOwner. The flows are collected in lifecycleScope
     * under repeatOnLifecycle(RESUMED), so each collector stops when the sheet pauses and starts
     * again on every resume.
     */
    private fun subscribeUi(b: DialogBuyBookBottomSheetBinding) {
        with(viewModel) {
            // The emission is a price pair. When oldPrice is null, the strike-through text is
            // hidden on the choose-option card; for example, price "4.99" with oldPrice "9.99"
            // shows both, and with null only the price shows.
            priceTextSubscription.observe(viewLifecycleOwner) { (price, oldPrice) ->
                with(b.layoutBuyBookOrSubs) {
                    layoutItemSubs.textPrice.text = price
                    layoutItemSubs.textOldPrice.text = oldPrice.orEmpty()
                    layoutItemSubs.textOldPrice.isVisible = oldPrice != null
                }
                // The not-for-sale page draws the same pair with a Compose StrikeTextView that
                // uses theme color and font attributes; a null old price becomes an empty struck
                // part.
                b.layoutBookNotSale.subscriptionPrice.apply {
                    setContent {
                        StrikeTextView(
                            fullText = price.toString(),
                            strikedText = oldPrice.orEmpty(),
                            fontSize = 20.dp,
                            textColor = Color(requireContext().getAttrColor(R.attr.contentMainPrimary)),
                            fontId = requireContext().getAttrFont(com.valdarix.fling.core.ui.R.attr.font_400),
                            strokeWidth = 2f,
                        )
                    }
                }
            }
            // LinkMovementMethod is needed on both terms views, or any links inside the terms text
            // would show but could not be clicked.
            subTermsText.observe(viewLifecycleOwner) {
                with(b) {
                    layoutBuyBookOrSubs.subTerms.text = it
                    layoutBuyBookOrSubs.subTerms.movementMethod = LinkMovementMethod.getInstance()
                    layoutBookNotSale.subTerms.text = it
                    layoutBookNotSale.subTerms.movementMethod = LinkMovementMethod.getInstance()
                }
            }
            lifecycleScope.launch {
                repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    priceText.collect { price ->
                        with(b.layoutBuyBookOrSubs) {
                            // The buy-book price arrives as markup and is parsed with fromHtml
                            // before it is shown.
                            layoutItemBuyBook.textPrice.text = fromHtml(price)
                        }
                    }
                }
            }

            // Every page change goes through updateActivePage, which shows one layout and hides
            // the others.
            lifecycleScope.launch {
                repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    currentPage.collect { page ->
                        updateActivePage(b, page)
                    }
                }
            }

            lifecycleScope.launch {
                repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    offerIsBuyBookSelected.collect { isBuyBook ->
                        updateSelectedOffer(b, isBuyBook)
                    }
                }
            }

            lifecycleScope.launch {
                repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    buttonState.collect { state ->
                        updateButtonState(b, state)
                    }
                }
            }

            lifecycleScope.launch {
                repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    activeBookState.collect { state ->
                        updateActiveBookState(b, state)
                    }
                }
            }

            lifecycleScope.launch {
                repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    adManagerStatusFlow.collect { status ->
                        updateStateButtonStatusAds(b, status)
                    }
                }
            }

            lifecycleScope.launch {
                repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    // When the view model asks for it, the congratulation dialog opens with
                    // bookIsBought, and openCongratsDialog then dismisses this sheet.
                    shouldOpenCongratsDialog.collect { openCongrats ->
                        if (openCongrats) openCongratsDialog(bookIsBought)
                    }
                }
            }
        }
    }

    private fun setupBaseView(b: DialogBuyBookBottomSheetBinding) {
        with(b) {
            btnClose.setOnClickListener {
                // The active book can only be checked for purchase once it has loaded
                // successfully; while it is loading or has failed, canBuyBook is false.
                val canBuyBook = if (viewModel.activeBook.value is ActiveBookState.Success) {
                    viewModel.canBuyBook(viewModel.getActiveBook())
                } else {
                    false
                }
                // clickGoAdFree sets forwardedToOtherOffer, so closing after being sent to another
                // paywall skips this close event. The book id is reported only when the book could
                // be bought.
                if (!viewModel.forwardedToOtherOffer) {
                    val bookId = when {
                        canBuyBook -> viewModel.bookId.value
                        else -> null
                    }
                    viewModel.reportEventOfferStartCloseClick(
                        isUnlimitedSelected = false,
                        offerType = offerType,
                        canBuyBook = canBuyBook,
                        bookId = bookId,
                    )
                }
                // dismissAllowingStateLoss still closes the sheet if the state has already been
                // saved, where a plain dismiss would throw.
                dismissAllowingStateLoss()
            }
            btnBack.setOnClickListener {
                val openFromRemoveAds = initPage == BuyBookPage.RemoveAds
                // Back hands the navigation to the view model with a true flag and with whether
                // the sheet was opened on the RemoveAds page; the view model then emits the page
                // to show.
                viewModel.updateActivePage(true, openFromRemoveAds)
            }
        }
    }

    private fun setupViewCardSubs(offerView: ItemStateBuyBookOrSubsBinding) {
        // The subscription card promotes the free trial only while the trial has not been used;
        // otherwise it shows the standard subscription description.
        val textDescription = if (!viewModel.freeTrialUsed) {
            getString(R.string.paywall_screen_text_days_free)
        } else {
            getString(R.string.desc_buy_book_item_subs)
        }
        with(offerView.layoutItemSubs) {
            titleOption.text = getString(R.string.title_buy_book_item_subs)
            textDescriptionOffer.text = textDescription
            iconOption.setImageResource(R.drawable.ic_books_filled)
            root.setOnClickListener {
                // false selects the subscription card; the view model keeps the selection, and it
                // comes back through offerIsBuyBookSelected to repaint both cards.
                viewModel.updateSelectedOffer(false)
            }
        }
    }

    private fun setupViewCardBuyBook(offerView: ItemStateBuyBookOrSubsBinding) {
        with(offerView.layoutItemBuyBook) {
            // The buy-book card's title is not set here; it is filled in by updateActiveBookState
            // once the book has loaded.
            textDescriptionOffer.text = getString(R.string.desc_buy_book)
            iconOption.setImageResource(R.drawable.baseline_book_24)
            root.setOnClickListener {
                viewModel.updateSelectedOffer(true)
            }
        }
    }

    private fun setupViewStartScreen(b: DialogBuyBookBottomSheetBinding) {
        with(b.layoutChoiceOption) {
            btnGoAdFree.setOnClickListener {
                clickGoAdFree()
            }
            // The tap is logged with the source dialog before the ad flow starts.
            btnGetMoreMins.setOnClickListener {
                analytics.log {
                    logStartScreenClick(sourceDialog)
                }
                launchAdsForTime(b)
            }
        }
    }

    private fun setupViewRemoveAdsScreen(b: DialogBuyBookBottomSheetBinding) {
        with(b.layoutRemoveAds) {
            buyPremiumButton.setOnClickListener {
                // The same argument-free page advance used in onCreate for the download case moves
                // on from the remove-ads page.
                viewModel.updateActivePage()
            }
        }
    }

    private fun setupViewBookNotSale(b: DialogBuyBookBottomSheetBinding) {
        with(b.layoutBookNotSale) {
            // Opened from an episode download, the page uses the not-for-sale title and an empty
            // subtitle; otherwise it uses the buy-book-or-subscribe title with the
            // unlimited-stories subtitle.
            val titleRes = if (!fromDownloadEpisode) {
                R.string.title_buy_book_or_subs
            } else {
                R.string.title_buy_book_dialog_book_not_sale
            }
            val subTitle = if (!fromDownloadEpisode) {
                getString(R.string.remove_ads_dialog_text_unlimited_stories)
            } else {
                ""
            }
            title.text = getString(titleRes)
            textSubTitle.text = subTitle
            buyPremiumButton.setOnClickListener {
                // The button reports an unlimited-subscription choice with no buyable book, then
                // starts the subscription purchase with isBuyBook false, because this page offers
                // no book purchase.
                viewModel.reportEventOfferStartCloseClick(
                    isUnlimitedSelected = true,
                    offerType = offerType,
                    canBuyBook = false,
                    bookId = null,
                )
                viewModel.launchPremiumPurchase(
                    activity = requireActivity(),
                    offerType = offerType,
                    isBuyBook = false,
                )
            }
        }
    }

    private fun clickGoAdFree() {
        // This flag makes the close button skip its close report from here on, even when the
        // chosen branch only changes the page inside this sheet.
        viewModel.forwardedToOtherOffer = true
        // A remote paywall configuration takes precedence over the A/B test groups
        val groupConfig = remoteConfig.abTests.paywallGroup.value?.getPaywallConfiguration(
            remoteConfig.remoteConfig,
        )
        // The downgrade group from the remote configuration wins over the plain A/B
        // free-subscription group.
        val freeSubGroup = groupConfig?.downgradeSubscriptionGroup
            ?: remoteConfig.abTests.freeSubGroup.value
        // A non-null paywall type from the group configuration opens the RevenueCat paywall; null
        // falls through to the group-based dialogs below.
        val paywallType = groupConfig?.getConfiguration(
            localStorage,
            PaywallType.SubscriptionWithBook,
            PaywallType.Book,
            PaywallType.Subscription,
        )

        if (paywallType != null) {
            // Every branch that opens another dialog turns the in-sheet congratulation off; only
            // the sell-books branch below turns it on.
            viewModel.updateOpenCongratsDialog(false)
            val revenueCatPaywallDialog = RevenueCatPaywallDialog.newInstance(
                "no_time_left",
                paywallType,
                currentBookId = bookId,
            )
            // Dialogs opened from here go on this sheet's child fragment manager, so they belong
            // to this sheet and are removed when it is destroyed.
            revenueCatPaywallDialog.showSingle(
                fragmentManager = childFragmentManager,
                tag = "RevenueCatPaywallDialog",
            )
        } else {
            // The event splash is chosen by the resolved freeSubGroup, while the remaining cases
            // switch on the view model's abPaywallVersion, a separate value. For example,
            // freeSubGroup WeeklyV3 with abPaywallVersion WeeklyDiscountSellbooks stays inside
            // this sheet.
            when (freeSubGroup) {
                FreeSubGroup.WeeklySellBooksBlackFriday -> {
                    viewModel.updateOpenCongratsDialog(false)
                    val blackFridayDialog =
                        EventSplashDialog.newInstance(
                            "no_time_left",
                            EventOfferMode.BlackFridayWithBook,
                            bookId,
                        )
                    blackFridayDialog.showSingle(childFragmentManager, "BlackFriday")
                }

                FreeSubGroup.WeeklySellBooksChristmas -> {
                    viewModel.updateOpenCongratsDialog(false)
                    val christmasDialog =
                        EventSplashDialog.newInstance(
                            "no_time_left",
                            EventOfferMode.ChristmasWithBook,
                            bookId,
                        )
                    christmasDialog.showSingle(childFragmentManager, "Christmas")
                }

                else -> when (val abTestPaywall = viewModel.abPaywallVersion) {
                    FreeSubGroup.WeeklyDiscountSellbooks,
                    FreeSubGroup.WeeklySellBooksBlackFriday,
                    FreeSubGroup.WeeklySellBooksChristmas,
                    -> {
                        // Sell-books groups open no other paywall. The next page is shown inside
                        // this sheet, and a later purchase can show the congratulation through
                        // shouldOpenCongratsDialog.
                        viewModel.updateOpenCongratsDialog(true)
                        viewModel.updateActivePage()
                    }

                    FreeSubGroup.WeeklyYearlySubV1,
                    FreeSubGroup.WeeklyDiscountQuarterly,
                    -> {
                        viewModel.updateOpenCongratsDialog(false)
                        // This flow receives the view model's discount state and offer type, plus
                        // the book id when one was passed in.
                        RemoveAdsFlowBottomSheet.newInstance(
                            removeAdOfferActiveType = 1,
                            isCurrentDiscountState = viewModel.isDiscount,
                            source = viewModel.offerType.value,
                            currentBookId = bookId,
                        )
                            .showSingle(
                                fragmentManager = childFragmentManager,
                                tag = "offer for ads",
                            )
                    }

                    FreeSubGroup.WeeklyV2purple,
                    FreeSubGroup.WeeklyV2Toggle,
                    FreeSubGroup.WeeklyDiscountSellBooksV2purple,
                    FreeSubGroup.WeeklyV3,
                    FreeSubGroup.WeeklyBlackFriday2025,
                    FreeSubGroup.WeeklyChristmas2025,
                    FreeSubGroup.WeeklyQuarterlyV2Purple,
                    FreeSubGroup.WeeklyQuarterlyV2PurpleToggle,
                    -> {
                        viewModel.updateOpenCongratsDialog(false)
                        PurplePaywallDialog.newInstance(
                            source = "no_time_left",
                            mode = abTestPaywall.flexibleIfAllowedMode(),
                            bookId = bookId,
                        )
                            .showSingle(
                                fragmentManager = childFragmentManager,
                                tag = "PurpleWoman",
                            )
                    }

                    else -> {
                        viewModel.updateOpenCongratsDialog(false)
                        // Any other group falls back to the generic remove-ads sheet, which gets
                        // the offer type from the arguments and the buy-book-or-subscribe title.
                        RemoveAdsBottomSheet.newInstance(
                            wasDiscountEnabled = viewModel.isDiscount,
                            type = offerType,
                            source = "buy_books",
                            titleResId = R.string.title_buy_book_or_subs,
                        )
                            .showSingle(
                                fragmentManager = childFragmentManager,
                                tag = "offer for ads",
                            )
                    }
                }
            }
        }
    }

    private fun setChooseOptionsClickListeners(offerView: ItemStateBuyBookOrSubsBinding) {
        with(offerView) {
            btnGoAdFree.setOnClickListener {
                // The view model decides what to buy from the offer selected by the card clicks,
                // so this button needs only the activity and the offer type.
                viewModel.launchPurchase(requireActivity(), offerType)
            }
        }
    }

    private fun updateActivePage(b: DialogBuyBookBottomSheetBinding, activePage: BuyBookPage) {
        with(b) {
            when (activePage) {
                // Initial changes nothing, so the layouts keep the visibility they were inflated
                // with.
                BuyBookPage.Initial -> {
                }

                BuyBookPage.Start -> {
                    layoutChoiceOption.root.isVisible = true
                    layoutBuyBookOrSubs.root.isVisible = false
                    layoutRemoveAds.root.isVisible = false
                    layoutBookNotSale.root.isVisible = false
                    btnBack.isVisible = false
                    layoutLoading.isVisible = false
                    // The no-time screen is reported each time the Start page is rendered.
                    viewModel.reportShowNoTime()
                }

                BuyBookPage.ChooseOption -> {
                    layoutChoiceOption.root.isVisible = false
                    layoutBuyBookOrSubs.root.isVisible = true
                    layoutRemoveAds.root.isVisible = false
                    layoutBookNotSale.root.isVisible = false
                    layoutLoading.isVisible = false
                    // Back is offered only on the choose-option and not-for-sale pages, and there
                    // only when the view model allows it; Start, RemoveAds and Loading always hide
                    // it.
                    btnBack.isVisible = viewModel.visibleBackButton.value
                }

                BuyBookPage.BookNotSale -> {
                    layoutChoiceOption.root.isVisible = false
                    layoutBuyBookOrSubs.root.isVisible = false
                    layoutRemoveAds.root.isVisible = false
                    layoutBookNotSale.root.isVisible = true
                    layoutLoading.isVisible = false
                    btnBack.isVisible = viewModel.visibleBackButton.value
                }

                BuyBookPage.RemoveAds -> {
                    layoutChoiceOption.root.isVisible = false
                    layoutBuyBookOrSubs.root.isVisible = false
                    layoutRemoveAds.root.isVisible = true
                    layoutBookNotSale.root.isVisible = false
                    layoutLoading.isVisible = false
                    btnBack.isVisible = false
                }

                BuyBookPage.Loading -> {
                    layoutLoading.isVisible = true
                    layoutChoiceOption.root.isVisible = false
                    layoutBuyBookOrSubs.root.isVisible = false
                    layoutRemoveAds.root.isVisible = false
                    layoutBookNotSale.root.isVisible = false
                    btnBack.isVisible = false
                }
            }
        }
    }

    /**
     * The selected card gets the special paywall background and a 2 dp stroke, and the other card
     * gets the secondary background with no stroke. For example, isBuyBook true highlights the
     * book card and flattens the subscription card.
     */
    private fun updateSelectedOffer(b: DialogBuyBookBottomSheetBinding, isBuyBook: Boolean) {
        val colorUnselectedOffer = requireContext().getAttrColor(R.attr.bgMainSecondary)
        val colorSelectedOffer = requireContext().getAttrColor(R.attr.bgSpecialPaywallItem)

        with(b.layoutBuyBookOrSubs) {
            layoutItemSubs.cardRoot.backgroundTintList = ColorStateList.valueOf(
                if (isBuyBook) colorUnselectedOffer else colorSelectedOffer,
            )
            layoutItemBuyBook.cardRoot.backgroundTintList = ColorStateList.valueOf(
                if (isBuyBook) colorSelectedOffer else colorUnselectedOffer,
            )
            layoutItemSubs.cardRoot.strokeWidth = if (isBuyBook) 0 else 2.dpToPxInt()
            layoutItemBuyBook.cardRoot.strokeWidth = if (isBuyBook) 2.dpToPxInt() else 0
        }
    }

    /**
     * The states map to a loading flag; while loading, the start page's Go ad-free button is
     * swapped for a progress indicator.
     */
    private fun updateButtonState(b: DialogBuyBookBottomSheetBinding, state: ButtonBuyBookState) {
        when (state) {
            is ButtonBuyBookState.Default -> updateButtonUi(b, false)
            is ButtonBuyBookState.Loading -> updateButtonUi(b, true)
        }
    }

    private fun updateButtonUi(b: DialogBuyBookBottomSheetBinding, loading: Boolean) {
        with(b.layoutChoiceOption) {
            btnGoAdFree.isVisible = !loading
            progressLoadBook.isVisible = loading
        }
    }

    private fun updateActiveBookState(b: DialogBuyBookBottomSheetBinding, activeBookState: ActiveBookState) {
        when (activeBookState) {
            is ActiveBookState.Loading -> Unit

            is ActiveBookState.Error -> {
                // The error's message is inserted into the error string and shown as a toast, and
                // the sheet stays on its current page.
                Toast.makeText(requireContext(), getString(R.string.home_screen_snack_error_is, activeBookState.throwable.message), Toast.LENGTH_SHORT).show()
            }

            is ActiveBookState.Success -> {
                // The book title is placed into a resource string and parsed as HTML, so the
                // resource can style the title on the buy-book card.
                val buyBookTitle = getString(
                    R.string.title_buy_book_item_buy_book,
                    activeBookState.book.title,
                )
                val buyBookTitleHtml = fromHtml(buyBookTitle)
                with(b.layoutBuyBookOrSubs.layoutItemBuyBook) {
                    titleOption.text = buyBookTitleHtml
                }
            }
        }
    }

    /**
     * This when is exhaustive over the status. The more-minutes button is enabled only when an ad
     * is Ready; loading, no-fill and error show a status text and keep it disabled.
     */
    private fun updateStateButtonStatusAds(b: DialogBuyBookBottomSheetBinding, status: AdManagerStatus) = when (status) {
        AdManagerStatus.Loading -> {
            updateDataButtonStatusAds(b, R.string.ads_loading, false)
        }

        AdManagerStatus.Ready -> {
            updateDataButtonStatusAds(b, R.string.btn_more_minutes_buy_book_choice_option, true)
        }

        AdManagerStatus.NoFill, AdManagerStatus.Error -> {
            updateDataButtonStatusAds(b, R.string.no_ads_dialog_title_try_later, false)
        }
    }

    private fun updateDataButtonStatusAds(b: DialogBuyBookBottomSheetBinding, resId: Int, isEnable: Boolean) {
        with(b.layoutChoiceOption.btnGetMoreMins) {
            text = getString(resId)
            this.isEnabled = isEnable
        }
    }

    /**
     * The dialog is not shown from here. The event carries a command that receives a
     * FragmentManager from whichever subscriber handles it, so the congratulation can outlive this
     * sheet, which is dismissed right after posting.
     */
    private fun openCongratsDialog(isBuyBook: Boolean, bookName: String = "") {
        EventBus.getDefault().post(
            FragmentCommandEvent { fragmentManager ->
                PremiumReceivedDialog.newInstance(
                    isBuyBook = isBuyBook,
                    bookName = bookName,
                ).showSingle(
                    fragmentManager = fragmentManager,
                    tag = "No Ads",
                )
            },
        )
        dismissAllowingStateLoss()
    }

    private fun launchAdsForTime(b: DialogBuyBookBottomSheetBinding) {
        // The ad-break dialog is used only when its A/B test is enabled and the manager agrees to
        // show it; otherwise a rewarded ad is requested directly.
        val showAdBreak = adsPlusManager.checkEnableABTest() && adsPlusManager.checkShowDialog()
        if (showAdBreak) {
            openAdBreak()
        } else {
            watchAd(b)
        }
    }

    private fun watchAd(b: DialogBuyBookBottomSheetBinding) {
        // The reward flow takes its prices and ad-break flags from the view model. The listener
        // tags analytics with the no-time source, marks the context as buy-book and passes the
        // book id.
        timeBalanceManager.watchAdForReward(
            childFragmentManager,
            offerPrice = viewModel.offerPrice,
            priceWheelDiscount = viewModel.priceWheelDiscount,
            isBreakActive = viewModel.isAdBreakActive,
            adBreakType = viewModel.adBreakType,
            isAdsPlus = viewModel.isAdsPlus,
            watchAdListener = UiCommon.makeWatchAdListener(
                analytics = analytics,
                eventSource = "no_time_left",
                watchAdSource = "no_time_left",
                sourceDialog = sourceDialog,
                view = b.root,
                isBuyBook = true,
                bookIdOfBook = bookId,
                activity = requireActivity(),
                snackAdsNotAvailable = getString(R.string.snack_ads_not_available),
                adBreakType = remoteConfig.abTests.freeSubGroup.value,
            ),
        )
    }

    private fun openAdBreak() {
        AdBreakBottomSheetDialog.newInstance(
            source = "no_time_left",
            withUnlock = true,
        ).showSingle(
            fragmentManager = childFragmentManager,
            tag = "Ad break",
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BookBoughtEvent) {
        openCongratsDialog(true, viewModel.bookName)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AdWatchEvent) {
        // Only a completed ad closes the sheet; an unfinished ad leaves it open so the user can
        // choose again.
        if (event.completed) dismissAllowingStateLoss()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DiscountStartEvent) {
        // Only a discount started from the activity, and only in the WeeklyDiscountSellbooks
        // group, closes the sheet.
        if (event.fromActivity &&
            remoteConfig.abTests.freeSubGroup.value == FreeSubGroup.WeeklyDiscountSellbooks
        ) {
            dismissAllowingStateLoss()
        }
    }

    override fun onDestroy() {
        // Unregistering here pairs with the registration in onCreate; both follow the fragment's
        // lifecycle and not the view's, so events keep arriving between onDestroyView and
        // onDestroy.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    companion object {
        const val KEY_INIT_PAGE = "InitPageKey"
        const val KEY_SOURCE_PURCHASE = "SourcePurchaseKey"
        const val KEY_SOURCE_DIALOG = "SourceDialogKey"
        const val KEY_OFFER_TYPE = "OfferTypeKey"
        const val KEY_OFFER_DESIGN_TYPE = "OfferDesignKey"
        const val KEY_FROM_DOWNLOAD_EPISODE = "FromDownloadEpisodeKey"
        const val KEY_DISCOUNT = "wasDiscountEnabledKey"
        const val KEY_BOOK_ID = "BookIdKey"

        /**
         * The page is stored as its ordinal and turned back into a BuyBookPage by index in
         * onCreate, so the enum order has to stay the same between writing and reading. The book
         * id key is left out when it is null.
         */
        fun newInstance(
            sourcePurchase: String,
            sourceDialog: String,
            offerType: String,
            offerDesign: String = "ads_ruining_vibe",
            initPage: BuyBookPage = BuyBookPage.Start,
            wasDiscountEnabled: Boolean,
            fromDownloadEpisode: Boolean = false,
            bookId: String? = null,
        ): BuyBookBottomSheetDialog = BuyBookBottomSheetDialog()
            .apply {
                arguments = Bundle().apply {
                    putInt(KEY_INIT_PAGE, initPage.ordinal)
                    putString(KEY_SOURCE_PURCHASE, sourcePurchase)
                    putString(KEY_SOURCE_DIALOG, sourceDialog)
                    putString(KEY_OFFER_TYPE, offerType)
                    putString(KEY_OFFER_DESIGN_TYPE, offerDesign)
                    putBoolean(KEY_FROM_DOWNLOAD_EPISODE, fromDownloadEpisode)
                    putBoolean(KEY_DISCOUNT, wasDiscountEnabled)
                    if (bookId != null) {
                        putString(KEY_BOOK_ID, bookId)
                    }
                }
            }
    }
}
