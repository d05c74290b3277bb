/*
 * Shows a full-screen, non-cancellable discount paywall that offers either a choice between a
 * discounted subscription and a book purchase, or one or two subscription options with an optional
 * trial toggle, and starts the chosen purchase through the view model. onCreate reads the offer
 * type argument, starts the countdown and reports the view, then onCreateView inflates the
 * binding, wires the fixed click listeners and starts collectors that run only while the dialog is
 * resumed. uiStateBookBuy drives the book-or-subscription cards, state drives the subscription
 * layouts through the overloaded updateOffer methods, and purchaseFinishedState opens the
 * congratulation dialog. The dialog closes through the close button, a closed optional-trial
 * sheet, a bought book, a finished purchase or auto-close, and EventBus delivers two of these on
 * the main thread.
 */
package com.valdarix.fling.ui.free.combinedPaywalls

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.valdarix.fling.R
import com.valdarix.fling.analytics.FlingAnalytics
import com.valdarix.fling.databinding.DialogCombinedPaywallDiscountBinding
import com.valdarix.fling.event.BookBoughtEvent
import com.valdarix.fling.event.FragmentCommandEvent
import com.valdarix.fling.feature.auto_close_dialogs.CloseableDialog
import com.valdarix.fling.feature.purplePaywall.ui.OptionalTrialBottomClosed
import com.valdarix.fling.feature.purplePaywall.ui.OptionalTrialBottomSheet
import com.valdarix.fling.feature.purplePaywall.ui.Period
import com.valdarix.fling.feature.purplePaywall.ui.PurplePaywallOffer
import com.valdarix.fling.feature.purplePaywall.ui.PurplePaywallOfferUi
import com.valdarix.fling.ui.FlingSnackbar
import com.valdarix.fling.ui.free.combinedPaywalls.entities.DiscountOfferDataUi
import com.valdarix.fling.ui.free.combinedPaywalls.entities.DiscountOfferType
import com.valdarix.fling.ui.free.combinedPaywalls.entities.DiscountUiState
import com.valdarix.fling.ui.free.combinedPaywalls.entities.PaywallWithDiscountDataUi
import com.valdarix.fling.ui.free.combinedPaywalls.entities.TypeDiscount
import com.valdarix.fling.ui.free.combinedPaywalls.entities.TypeHardOffer
import com.valdarix.fling.ui.free.combinedPaywalls.entities.TypeOfferBuyBook
import com.valdarix.fling.ui.store.PremiumReceivedDialog
import com.valdarix.fling.utils.applySystemBarsPaddings
import com.valdarix.fling.utils.dpToPxInt
import com.valdarix.fling.utils.fromHtml
import com.valdarix.fling.utils.getAttrColor
import com.valdarix.fling.utils.getAttrFont
import com.valdarix.fling.utils.isSmallScreen
import com.valdarix.fling.utils.showSingle
import com.valdarix.fling.utils.zeroBottomMargin
import com.valdarix.fling.widget.StrikeTextView
import com.valdarix.fling.widget.getDp
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Hilt injects the fields of this DialogFragment when it attaches, so analytics is ready before
 * onCreate runs.
 */
@AndroidEntryPoint(DialogFragment::class)
class CombinedPaywallWithDiscount : Hilt_CombinedPaywallWithDiscount(), CloseableDialog {

    @Inject
    lateinit var analytics: FlingAnalytics

    /**
     * The full-screen theme makes the dialog window cover the screen, and applySystemBarsPaddings
     * in onCreateView keeps the content clear of the system bars.
     */
    override fun getTheme(): Int = R.style.FullScreenDialogTheme

    /**
     * Set in onCreateView and cleared in onDestroyView so the view tree is not kept after the view
     * is gone. The !! uses in onCreateView rely on the assignment just before them.
     */
    private var binding: DialogCombinedPaywallDiscountBinding? = null

    /**
     * viewModels() scopes the view model to this fragment, so the timer and the selected offers
     * survive configuration changes. It also hands the fragment arguments to the view model's
     * SavedStateHandle, which makes both argument keys readable there.
     */
    private val viewModel: CombinedPaywallWithDiscountViewModel by viewModels()

    /**
     * Offer type from the arguments, "unknown" when absent. It is passed on as the source of
     * purchases and the trial sheet, and the values "earn_time" and "internal_ad" make the close
     * button dismiss without offering a trial.
     */
    private var argsOfferType = "unknown"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering in onCreate lets BookBoughtEvent and OptionalTrialBottomClosed reach this
        // instance even before its view exists.
        EventBus.getDefault().register(this)
        arguments?.let {
            // The default argument keeps "unknown" when the key is missing.
            argsOfferType = it.getString(KEY_OFFER_TYPE, argsOfferType)
        }
        // The countdown starts once per fragment creation, and its text reaches the screen through
        // formattedTime in subscribeUi.
        viewModel.checkAndStartTimer()
        viewModel.reportPremiumOfferViewed()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogCombinedPaywallDiscountBinding.inflate(inflater, container, false)
        // Without cancellation, back presses and outside taps do nothing, so closing goes through
        // the close button and its trial check, or one of the event paths.
        dialog?.setCancelable(false)
        binding!!.root.applySystemBarsPaddings()
        // initUi runs before subscribeUi so the title and click listeners are in place before the
        // first state emission renders.
        initUi(binding!!)
        subscribeUi(binding!!)
        return binding!!.root
    }

    private fun initUi(binding: DialogCombinedPaywallDiscountBinding) = with(binding) {
        // On small screens the bottom margins of both title groups are zeroed to save height.
        if (requireContext().isSmallScreen()) {
            titleDefaultGroup.zeroBottomMargin()
            subtitleDefaultGroup.zeroBottomMargin()
        }
        setupUiBase(binding)
        setupUiBuyBook(binding)
    }

    private fun setupUiBase(binding: DialogCombinedPaywallDiscountBinding) = with(binding) {
        // Sets the title once. State updates do not redraw it.
        updateTitle(binding)

        dialogCloseButton.setOnClickListener {
           showOptionalTrialIfNecessary()
        }

    }

    /**
     * Decides between closing at once and offering a trial first. Example: state null, or
     * isTrialToggleActive null, or argsOfferType "earn_time" closes at once. A Single whose trial
     * offer has an id shows the trial sheet and leaves this dialog open.
     */
    private fun showOptionalTrialIfNecessary() {
        viewModel.state.value.let { state ->
            if (state == null) {
                viewModel.reportPremiumOfferClosed()
                dismissAllowingStateLoss()
                return
            }

            // A null toggle means no trial choice is on offer, and these two offer types never get
            // the trial sheet.
            if (state.isTrialToggleActive == null
                || argsOfferType in listOf("earn_time", "internal_ad")
            ) {
                viewModel.reportPremiumOfferClosed()
                dismissAllowingStateLoss()
                return
            }

            var trialOfferId: String? = null

            if (state.offerInfo is PurplePaywallOffer.Single) {
                trialOfferId = state.offerInfo.trialSubscriptionOffer?.offerId
            } else if (state.offerInfo is PurplePaywallOffer.Double) {
                trialOfferId = state.offerInfo.first.trialSubscriptionOffer?.offerId
            }

            // The dialog is not dismissed here. It closes later, when
            // onEvent(OptionalTrialBottomClosed) receives the sheet's closing event.
            if (trialOfferId != null) {
                OptionalTrialBottomSheet.newInstance(
                    hasOldPrice = true,
                    source = argsOfferType,
                    offerId = trialOfferId,
                    skuName = "discount",
                    offerSource = argsOfferType
                ).showSingle(parentFragmentManager, "offer for ads")
                return
            }

            // A Book offer, or a Single or Double without a trial offer, leaves trialOfferId null
            // and ends here.
            viewModel.reportPremiumOfferClosed()
            dismissAllowingStateLoss()
        }
    }

    /**
     * ThreadMode.MAIN delivers on the main thread, where fragment transactions such as dismiss
     * have to run.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: OptionalTrialBottomClosed) {
        viewModel.reportPremiumOfferClosed()
        this.dismissAllowingStateLoss()
    }

    private fun setupUiBuyBook(binding: DialogCombinedPaywallDiscountBinding) = with(binding) {
        // Both card taps only report the choice to the view model. The highlight comes back
        // through uiStateBookBuy and updateSelectedOfferBuyBook.
        layoutItemSubs.iconOption.setImageResource(R.drawable.ic_books_filled)
        layoutItemSubs.root.setOnClickListener {
            viewModel.changeSelectedOfferBuyBook(TypeOfferBuyBook.OFFER_BUY_SUBS)
        }
        layoutItemBuyBook.iconOption.setImageResource(R.drawable.baseline_book_24)
        layoutItemBuyBook.root.setOnClickListener {
            viewModel.changeSelectedOfferBuyBook(TypeOfferBuyBook.OFFER_BUY_BOOK)
        }
    }

    private fun subscribeUi(binding: DialogCombinedPaywallDiscountBinding): Unit = with(binding) {
        // Observed with viewLifecycleOwner, so timer updates stop once the view is destroyed.
        viewModel.formattedTime.observe(viewLifecycleOwner) { time ->
            timerLimitedOffer.text = time
        }

        lifecycleScope.launch {
            // repeatOnLifecycle cancels the collection when the dialog pauses and starts it again
            // on resume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.uiStateBookBuy.collect {
                    // Null emissions are skipped, so the screen keeps its last render until a
                    // non-null state arrives.
                    val uiState = it ?: return@collect

                    updateContent(
                        binding = binding,
                        isLoading = uiState.isLoading,
                        successData = uiState.successData,
                        errorMessage = uiState.errorMessage
                    )
                }
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.state.collect {
                    val uiState = it ?: return@collect

                    // While loading or on error, both content groups are hidden and the offer is
                    // not rendered.
                    if (uiState.isLoading || uiState.error != null) {
                        updateVisibilitySuccessContent(
                            binding,
                            isBuyBook = false,
                            isHardOffer = false,
                            isDefaultContent = false
                        )
                        return@collect
                    }

                    // A null offer leaves the current layout as it is.
                    if (uiState.offerInfo != null) {
                        updateOffer(binding, uiState.offerInfo, uiState.isTrialToggleActive)
                    }
                }
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.purchaseFinishedState.collect {
                    if (it == null) {
                        return@collect
                    }

                    // The non-null value goes to openCongratsDialog as isBuyBook, and that call
                    // also dismisses this dialog.
                    openCongratsDialog(it)
                    return@collect
                }
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.discountUiState.collect { state ->
                    binding.updateDiscountState(state)
                }
            }
        }
    }

    private fun updateTitle(binding: DialogCombinedPaywallDiscountBinding) = with(binding) {
        val text = getString(R.string.wheel_dialog_text_prize_discount_title, viewModel.percentDiscount)
        titleDefaultGroup.text = text
        titleBuyBookGroup.text = text
    }

    private fun updateContent(
        binding: DialogCombinedPaywallDiscountBinding,
        isLoading: Boolean = false,
        successData: PaywallWithDiscountDataUi? = null,
        errorMessage: String? = null,
    ): Unit = with(binding) {
        // The progress bar follows isLoading alone. Success data and an error message are handled
        // independently, so one emission can render both.
        progressBar.isVisible = isLoading
        successData?.let {
           updateSuccessContent(binding, successData)
        }
        errorMessage?.let {
            // The snackbar is anchored to this dialog's root, and each emission that carries a
            // message shows it again.
            FlingSnackbar(root).showError(errorMessage)
        }
    }

    private fun updateSuccessContent(
        binding: DialogCombinedPaywallDiscountBinding,
        successData: PaywallWithDiscountDataUi,
    ) {
        // A typeDiscount matching none of the three values leaves all flags false, which hides
        // both content groups.
        val isBuyBook = successData.typeDiscount == TypeDiscount.DISCOUNT_SELL_BOOK
        val isHardOffer = successData.typeDiscount == TypeDiscount.DISCOUNT_HARD_OFFER
        val isDefaultContent = successData.typeDiscount == TypeDiscount.DISCOUNT_DEFAULT

        if (isBuyBook) {
            updateContentSellBook(binding, successData.offers, successData.selectedIndex)
        }
        // For the hard-offer type nothing is filled here.
        if (isDefaultContent) {
            updateContentDefaultGroup(binding, successData.offers)
        }

        updateVisibilitySuccessContent(binding, isBuyBook, isHardOffer, isDefaultContent)

        // Both calls run on every success emission, not only on the first one.
        viewModel.updateSubTerms()
        viewModel.checkAndReportSelectOffer(successData.selectedIndex)
    }

    private fun updateVisibilitySuccessContent(
        binding: DialogCombinedPaywallDiscountBinding,
        isBuyBook: Boolean = false,
        isHardOffer: Boolean = false,
        isDefaultContent: Boolean = false,
    ) = with(binding) {
        // Only these two groups change here, so the buy-book and default layouts are never shown
        // by this method together.
        contentBuyBook.isVisible = isBuyBook
        contentBuySubs.isVisible = isDefaultContent
    }

    private fun updateContentSellBook(
        binding: DialogCombinedPaywallDiscountBinding,
        offers: List<DiscountOfferDataUi>,
        selectedIndex: Int,
    ) = with(binding) {
        // The first offer of each type is used. A missing one leaves its texts empty.
        val offerBuyBook = offers.firstOrNull { it.offerType == DiscountOfferType.SELL_BOOK }
        val offerBuySubs = offers.firstOrNull { it.offerType == DiscountOfferType.WEEKLY_SUBS }

        // The header guideline sits at 25% for the buy-book layout and at 30% for the default one.
        guidelineEndHeader.setGuidelinePercent(0.25f)

        // Only the book title is parsed as HTML. The subscription title is shown as plain text.
        layoutItemBuyBook.titleOption.text = offerBuyBook?.titlePurchase?.fromHtml()
        layoutItemBuyBook.textPrice.text = offerBuyBook?.priceWithPeriodUi
        layoutItemBuyBook.textDescriptionOffer.text = offerBuyBook?.info

        layoutItemSubs.titleOption.text = offerBuySubs?.titlePurchase
        layoutItemSubs.textPrice.text = offerBuySubs?.priceWithPeriodUi
        layoutItemSubs.textDescriptionOffer.text = offerBuySubs?.info
        // The old price is written and shown only when the offer has one.
        offerBuySubs?.oldPrice?.let {
            layoutItemSubs.textOldPrice.text = it
            layoutItemSubs.textOldPrice.isVisible = true
        }

        // Compares the list position of the book offer with selectedIndex. Example: offers
        // [WEEKLY_SUBS, SELL_BOOK] with selectedIndex 1 selects the book. With no SELL_BOOK offer,
        // indexOf gives -1 and the subscription card is highlighted.
        val isOfferBuyBookSelected = offers.indexOf(offerBuyBook) == selectedIndex
        updateSelectedOfferBuyBook(binding, isOfferBuyBookSelected)
        // The claim button buys whatever the view model has selected. Every render that sets this
        // listener replaces the previous one, so the last layout rendered decides what the button
        // does.
        btnClaimPrize.setOnClickListener { viewModel.launchSelectedPurchase(requireActivity()) }
    }

    /**
     * The selected card gets the active tint and a 2 dp stroke, and the other card gets the
     * inactive tint and no stroke.
     */
    private fun updateSelectedOfferBuyBook(
        binding: DialogCombinedPaywallDiscountBinding,
        isOfferBuyBookSelected: Boolean,
    ) = with(binding) {
        val inactiveColor = ContextCompat.getColor(
            requireContext(),
            R.color.bg_color_option_buy_book_inactive
        )
        val activeColor = ContextCompat.getColor(
            requireContext(),
            R.color.bg_color_option_buy_book_active
        )

        layoutItemSubs.cardRoot.backgroundTintList = if (isOfferBuyBookSelected) {
            ColorStateList.valueOf(inactiveColor)
        } else {
            ColorStateList.valueOf(activeColor)
        }

        layoutItemBuyBook.cardRoot.backgroundTintList = if (isOfferBuyBookSelected) {
            ColorStateList.valueOf(activeColor)
        } else {
            ColorStateList.valueOf(inactiveColor)
        }

        layoutItemSubs.cardRoot.strokeWidth = if (isOfferBuyBookSelected) 0 else dpToPxInt(2)
        layoutItemBuyBook.cardRoot.strokeWidth = if (isOfferBuyBookSelected) dpToPxInt(2) else 0
    }

    private fun updateContentDefaultGroup(
        binding: DialogCombinedPaywallDiscountBinding,
        offers: List<DiscountOfferDataUi>,
    ) = with(binding) {
        val offerWeeklySub = offers.firstOrNull { it.offerType == DiscountOfferType.WEEKLY_SUBS }
        // Example: trialUsed true picks the text without a trial, while false, or no weekly offer
        // at all, picks the trial wording.
        val discountText = when (offerWeeklySub?.trialUsed == true) {
            false -> R.string.text_weekly_price_discount_offer
            true -> R.string.text_weekly_price_discount_offer_without_trial
        }
        // The string receives the old price first and the price with period second.
        val textPrice = getString(
            discountText,
            offerWeeklySub?.oldPrice,
            offerWeeklySub?.priceWithPeriodUi
        )
        // StrikeTextView strikes this part within fullText, and it stays empty when there is no
        // old price.
        val oldPriceText = offerWeeklySub?.oldPrice ?: ""

        guidelineEndHeader.setGuidelinePercent(0.3f)

        // Each call replaces the composable content with the latest prices.
        composePriceOffer.setContent {
            StrikeTextView(
                fullText = textPrice,
                strikedText = oldPriceText,
                textColor = Color(requireContext().getAttrColor(R.attr.contentMainPrimary)),
            )
        }
    }

    /**
     * Dispatches on the offer subclass. Book fills only the book card texts, while Single and
     * Double show the subscription group and go on to their own overloads.
     */
    private fun updateOffer(
        binding: DialogCombinedPaywallDiscountBinding,
        offerInfo: PurplePaywallOffer,
        isTrialToggleActive: Boolean? = null,
    ) = when (offerInfo) {
        is PurplePaywallOffer.Book -> {
            updateBookOffer(binding, offerInfo.offerUi)
        }

        is PurplePaywallOffer.Single -> {
            binding.contentBuySubs.isVisible = true
            updateOffer(binding, offerInfo, isTrialToggleActive)
        }

        is PurplePaywallOffer.Double -> {
            binding.contentBuySubs.isVisible = true
            updateOffer(binding, offerInfo, isTrialToggleActive)
        }
    }

    private fun updateOffer(
        binding: DialogCombinedPaywallDiscountBinding,
        offerInfo: PurplePaywallOffer.Single,
        isTrialToggleActive: Boolean? = null,
    ) = with(binding) {
        // The toggle layout needs both a trial offer and a known toggle value. Otherwise the plain
        // price layout is drawn from the regular subscription offer.
        if (offerInfo.trialSubscriptionOffer != null && isTrialToggleActive != null) {
            // Update layout offer with toggle included
            root.isVisible = true
            updateOfferWithTrialToggle(binding, offerInfo, isTrialToggleActive)
            updateOfferWithTrialToggle(binding, offerInfo, isTrialToggleActive)
        } else {
            // Usual layout offer
            root.isVisible = true
            updateOffer(binding, offerInfo.subscriptionOffer, offerInfo)
        }
    }

    /**
     * Writes texts only. Visibility and the claim button's listener are left as they are.
     */
    private fun updateBookOffer(
        binding: DialogCombinedPaywallDiscountBinding,
        offerInfo: PurplePaywallOfferUi,
    ) = with(binding) {
        binding.layoutItemBuyBook.titleOption.text = offerInfo.title
        binding.layoutItemBuyBook.textDescriptionOffer.text = offerInfo.subtitle
        binding.layoutItemBuyBook.textPrice.text = offerInfo.price
        binding.subTerms.text = offerInfo.offerTerms
    }

    private fun updateOfferWithTrialToggle(
        binding: DialogCombinedPaywallDiscountBinding,
        offerInfo: PurplePaywallOffer.Single,
        isTrialToggleActive: Boolean,
    ): Unit = with(binding) {
        // Repeats the caller's trial check, so this method falls back to the plain layout when it
        // is called on its own.
        if (offerInfo.trialSubscriptionOffer == null) {
            return updateOffer(binding, offerInfo.subscriptionOffer, offerInfo)
        }

        binding.contentBuySubs.isVisible = true
        // Hides the hard-offer card and the plain strike price, and shows the trial switch and
        // trial price card instead.
        binding.layoutItemSubsHardOffer.root.isGone = true
        binding.composePriceOffer.isGone = true
        binding.subscriptionTrialLayout.isVisible = true
        binding.subscriptionTrialPriceLayout.isVisible = true

        binding.subscriptionTrialSwitch.isChecked = isTrialToggleActive

        // A toggle change only goes to the view model. The new value comes back through state,
        // which renders this layout again and rebinds the listener.
        binding.subscriptionTrialSwitch.setOnCheckedChangeListener { v, isChecked ->
            viewModel.updateTrialToggle(isChecked)
        }

        binding.btnClaimPrize.setOnClickListener {
            // isTrialToggleActive is captured when the layout renders. Example: true buys the
            // trial offer and false buys the regular one, and a trial offer without an id makes
            // the click do nothing.
            val offerId = when (isTrialToggleActive) {
                true -> {
                    offerInfo.trialSubscriptionOffer?.offerId
                }

                false -> {
                    offerInfo.subscriptionOffer.offerId
                }
            } ?: return@setOnClickListener

            viewModel.launchPremiumPurchase(
                activity = requireActivity(),
                offerTypeVersion = argsOfferType,
                purplePremiumProductId = offerId,
                offerType = "weekly",
                offerInfo = offerInfo
            )
        }

        // With the trial on, the trial price title, trial card background and trial terms are
        // shown and the button tint falls back to its style. With the trial off, the regular price
        // and terms are shown with the brand tint.
        if (isTrialToggleActive) {
            binding.subscriptionTrialPriceTitle.isVisible = true
            binding.subscriptionTrialPriceLayout.setBackgroundResource(R.drawable.trial_card_background)
            binding.subscriptionTrialToggleTitle.setText(R.string.purple_paywall_optional_trial_enabled)

            binding.subscriptionTrialPrice.text = offerInfo.trialSubscriptionOffer?.price

            binding.subTerms.text = offerInfo.trialSubscriptionOffer?.offerTerms

            binding.btnClaimPrize.setText(R.string.wheel_prize_dialog_button_claim)
            binding.btnClaimPrize.backgroundTintList = null
        } else {
            binding.subscriptionTrialPriceTitle.isGone = true
            binding.subscriptionTrialPriceLayout.setBackgroundResource(R.drawable.trial_card_not_enabled_background)
            binding.subscriptionTrialToggleTitle.setText(R.string.purple_paywall_optional_trial_not_enabled)

            binding.subscriptionTrialPrice.text = offerInfo.subscriptionOffer.price

            binding.subTerms.text = offerInfo.subscriptionOffer.offerTerms

            binding.btnClaimPrize.setText(R.string.wheel_prize_dialog_button_claim)
            val defaultBtnColor = requireContext().getAttrColor(R.attr.bgMainPrimaryBrand)
            binding.btnClaimPrize.backgroundTintList = ColorStateList.valueOf(defaultBtnColor)
        }
    }

    private fun updateOffer(
        binding: DialogCombinedPaywallDiscountBinding,
        offerInfo: PurplePaywallOfferUi,
        offer: PurplePaywallOffer
    ) = with(binding) {
        // In the plain layout the strike-price composable is shown and both trial views are
        // hidden.
        binding.composePriceOffer.isVisible = true
        binding.subscriptionTrialLayout.isGone = true
        binding.subscriptionTrialPriceLayout.isGone = true

        binding.composePriceOffer.setContent {
            StrikeTextView(
                fullText = offerInfo.price ?: "",
                strikedText = offerInfo.oldPrice ?: "",
                fontSize = 20.getDp(),
                textColor = Color(requireContext().getAttrColor(R.attr.contentMainPrimary)),
                fontId = requireContext().getAttrFont(com.valdarix.fling.core.ui.R.attr.font_400),
                strokeWidth = 2.0f
            )
        }

        binding.subTerms.text = offerInfo.offerTerms

        // This layout tints the button with colorControlActivated, while the toggle layouts use
        // bgMainPrimaryBrand.
        val defaultBtnColor = requireContext().getAttrColor(android.R.attr.colorControlActivated)
        binding.btnClaimPrize.backgroundTintList = ColorStateList.valueOf(defaultBtnColor)

        binding.btnClaimPrize.setOnClickListener {
            // Without an offer id the click does nothing.
            val purplePremiumProductId = offerInfo.offerId ?: return@setOnClickListener

            viewModel.launchPremiumPurchase(
                activity = requireActivity(),
                offerTypeVersion = argsOfferType,
                purplePremiumProductId = purplePremiumProductId,
                offerType = "weekly",
                offerInfo = offer
            )
        }
    }

    /**
     * Renders the two-option offer, where selected 0 is the first option and 1 the second, with an
     * optional trial switch.
     */
    private fun updateOffer(
        binding: DialogCombinedPaywallDiscountBinding,
        offerInfo: PurplePaywallOffer.Double,
        isTrialToggleActive: Boolean? = null,
    ) = with(binding) {
        binding.contentBuySubs.isVisible = true
        // The trial switch is shown only when a toggle value is known. A null value hides it
        // further down.
        if (isTrialToggleActive != null) {
            binding.subscriptionTrialLayout.isVisible = true

            binding.subscriptionTrialSwitch.isChecked = isTrialToggleActive

            binding.subscriptionTrialSwitch.setOnCheckedChangeListener { v, isChecked ->
                viewModel.updateTrialToggle(isChecked)
            }
        }
        root.isVisible = true
        layoutItemSubsHardOffer.root.isVisible = true
        composePriceOffer.isGone = true
        subscriptionTrialPriceLayout.isGone = true

        // Makes links inside the terms text clickable. Only this layout sets it.
        binding.subTerms.movementMethod = LinkMovementMethod.getInstance()

        binding.btnClaimPrize.setOnClickListener {
            // 0 is the weekly option, 1 the yearly one
            val productId = when (offerInfo.selected) {
                0 -> {
                    when (isTrialToggleActive) {
                        true -> {
                            offerInfo.first.trialSubscriptionOffer?.offerId
                        }

                        else -> {
                            offerInfo.first.subscriptionOffer.offerId
                        }
                    }
                }

                1 -> {
                    when (isTrialToggleActive) {
                        true -> {
                            offerInfo.second.trialSubscriptionOffer?.offerId
                        }

                        else -> {
                            offerInfo.second.subscriptionOffer.offerId
                        }
                    }
                }

                else -> {
                    null
                }
            } ?: return@setOnClickListener

            viewModel.launchPremiumPurchase(
                activity = requireActivity(),
                offerTypeVersion = argsOfferType,
                purplePremiumProductId = productId,
                offerType = "complex",
                offerInfo = offerInfo
            )
        }

        // Card taps go to the view model, and the new selection returns through state, which
        // redraws the checkboxes and strokes below.
        layoutItemSubsHardOffer.weeklySub.setOnClickListener {
            viewModel.changeSelectedHardOffer(TypeHardOffer.OFFER_WEEKLY)
        }

        layoutItemSubsHardOffer.yearlySub.setOnClickListener {
            viewModel.changeSelectedHardOffer(TypeHardOffer.OFFER_YEARLY)
        }

        // The selected option gets a checked box and a 2 dp stroke, and the other gets neither.
        layoutItemSubsHardOffer.checkboxWeekly.isChecked = offerInfo.selected == 0
        layoutItemSubsHardOffer.checkboxYearly.isChecked = offerInfo.selected == 1
        layoutItemSubsHardOffer.weeklySub.strokeWidth = dpToPxInt(if (offerInfo.selected == 0) 2 else 0)
        layoutItemSubsHardOffer.yearlySub.strokeWidth = dpToPxInt(if (offerInfo.selected == 1) 2 else 0)

        layoutItemSubsHardOffer.weeklyPrice.text = offerInfo.first.subscriptionOffer.price
        layoutItemSubsHardOffer.yearlyPrice.text = offerInfo.second.subscriptionOffer.price
        // Titles follow each option's period rather than fixed weekly and yearly labels, so a
        // monthly second option shows the monthly title.
        layoutItemSubsHardOffer.textWeekly.setText(toOptionTitle(offerInfo.first.subscriptionOffer.period))
        layoutItemSubsHardOffer.textYearly.setText(toOptionTitle(offerInfo.second.subscriptionOffer.period))

        // priceSpecial is placed into the total-price template chosen by the option's period.
        val priceForWeek = getString(
            toTotalPrice(offerInfo.first.subscriptionOffer.period),
            offerInfo.first.subscriptionOffer.priceSpecial
        )
        layoutItemSubsHardOffer.priceForFullWeek.text = priceForWeek

        val priceForYear = getString(
            toTotalPrice(offerInfo.second.subscriptionOffer.period),
            offerInfo.second.subscriptionOffer.priceSpecial
        )
        layoutItemSubsHardOffer.priceForFullYear.text = priceForYear

        // The saving shown comes from the second option's discount only.
        val saveText = getString(R.string.text_save, offerInfo.second.subscriptionOffer.discount)
        layoutItemSubsHardOffer.saveText.text = saveText

        layoutItemSubsHardOffer.weeklyOldPrice.text = offerInfo.first.subscriptionOffer.oldPrice
        layoutItemSubsHardOffer.yearlyOldPrice.text = offerInfo.second.subscriptionOffer.oldPrice

        // The old price and its red line appear together, only when that option has an old price.
        layoutItemSubsHardOffer.weeklyOldPrice.isVisible = offerInfo.first.subscriptionOffer.oldPrice != null
        layoutItemSubsHardOffer.yearlyOldPrice.isVisible = offerInfo.second.subscriptionOffer.oldPrice != null
        layoutItemSubsHardOffer.redLineWeeklyOldPrice.isVisible = offerInfo.first.subscriptionOffer.oldPrice != null
        layoutItemSubsHardOffer.redLineYearlyOldPrice.isVisible = offerInfo.second.subscriptionOffer.oldPrice != null

        // Any index other than 1 takes the first option for the terms text.
        val selectedOffer = if (offerInfo.selected == 1) {
            offerInfo.second
        } else {
            offerInfo.first
        }

        // A null toggle hides the trial switch and shows the regular terms with the brand-tinted
        // button.
        when (isTrialToggleActive) {
            true -> {
                binding.subscriptionTrialToggleTitle.setText(R.string.purple_paywall_optional_trial_enabled)
                binding.subTerms.text = selectedOffer.trialSubscriptionOffer?.offerTerms
                binding.btnClaimPrize.setText(R.string.wheel_prize_dialog_button_claim)
                binding.btnClaimPrize.backgroundTintList = null
            }
            false -> {
                binding.subscriptionTrialToggleTitle.setText(R.string.purple_paywall_optional_trial_not_enabled)
                binding.subTerms.text = selectedOffer.subscriptionOffer.offerTerms
                binding.btnClaimPrize.setText(R.string.wheel_prize_dialog_button_claim)
                val defaultBtnColor = requireContext().getAttrColor(R.attr.bgMainPrimaryBrand)
                binding.btnClaimPrize.backgroundTintList = ColorStateList.valueOf(defaultBtnColor)
            }
            null -> {
                binding.subscriptionTrialLayout.isVisible = false
                binding.subTerms.text = selectedOffer.subscriptionOffer.offerTerms
                binding.btnClaimPrize.setText(R.string.wheel_prize_dialog_button_claim)
                val defaultBtnColor = requireContext().getAttrColor(R.attr.bgMainPrimaryBrand)
                binding.btnClaimPrize.backgroundTintList = ColorStateList.valueOf(defaultBtnColor)
            }
        }

    }

    /**
     * Maps a period to its option title string, and a null period falls back to the weekly title.
     */
    private fun toOptionTitle(
        period: Period?,
    ): Int {
        return when (period) {
            is Period.Week -> R.string.paywall_screen_text_weekly
            is Period.Month -> R.string.paywall_screen_text_monthly
            is Period.Year -> R.string.paywall_screen_text_yearly
            is Period.Quarter -> R.string.paywall_screen_text_quarterly
            null -> R.string.paywall_screen_text_weekly
        }
    }

    /**
     * Maps a period to its total-price template, and a null period falls back to the weekly
     * template.
     */
    private fun toTotalPrice(period: Period?): Int {
        return when (period) {
            is Period.Week -> R.string.paywall_screen_total_price_weekly
            is Period.Month -> R.string.paywall_screen_total_price_monthly
            is Period.Year -> R.string.paywall_screen_total_price_yearly
            is Period.Quarter -> R.string.paywall_screen_total_price_quarterly
            null -> R.string.paywall_screen_total_price_weekly
        }
    }

    private fun openCongratsDialog(isBuyBook: Boolean, bookName: String = "") {
        // The congratulation dialog is shown through the fragment manager that the event's
        // receiver passes in, not this dialog's. This dialog is dismissed right after posting.
        EventBus.getDefault().post(FragmentCommandEvent { fragmentManager ->
            PremiumReceivedDialog.newInstance(
                isBuyBook = isBuyBook,
                bookName = bookName
            ).showSingle(fragmentManager, "No Ads")
        })
        dismissAllowingStateLoss()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BookBoughtEvent) {
        // The book name comes from the view model at the moment the event arrives.
        openCongratsDialog(true, viewModel.bookName)
    }

    override fun onAutoClose() {
        // The isAdded check skips dismissing a dialog that is not attached.
        if (isAdded) dismissAllowingStateLoss()
    }

    companion object {
        const val KEY_OFFER_TYPE = "offerType"
        const val KEY_BOOK_ID = "bookIdKey"

        fun newInstance(
            offerType: String,
            bookId: String? = null,
        ): CombinedPaywallWithDiscount = CombinedPaywallWithDiscount().apply {
            val bundle = Bundle().apply {
                // bookId is stored only when given, so the key is absent for subscription-only
                // offers.
                putString(KEY_OFFER_TYPE, offerType)
                bookId?.let {
                    putString(KEY_BOOK_ID, it)
                }
            }
            arguments = bundle
        }
    }

    override fun onDestroyView() {
        // Unregisters before the view is torn down, and binding is nulled so no view is kept past
        // this point.
        EventBus.getDefault().unregister(this)
        binding = null
        super.onDestroyView()
    }

    private fun DialogCombinedPaywallDiscountBinding.updateDiscountState(state: DiscountUiState) {

    }

}
