/*
 * Shows a full-screen paywall dialog that sells either a book or a subscription, as one plan or a
 * choice between two, drawn from a view model's LiveData state. newInstance packs source,
 * offerType and a timer flag into arguments. onCreateView inflates the binding, wires the buttons,
 * then observes offer state, premium status and the formatted countdown. Purchases start in
 * onMainAction or in the two-plan button handler. Closing goes through onCloseClicked, which may
 * first show an optional-trial bottom sheet. EventBus registration spans onCreate to onDestroy, so
 * the subscribers for book purchase, discount start and trial-sheet close can post ClosePaywall
 * and dismiss the dialog.
 */
package com.valdarix.fling.feature.blackfriday.ui

import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color
import androidx.core.os.bundleOf
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import com.valdarix.fling.R
import com.valdarix.fling.abtest.FreeSubGroup
import com.valdarix.fling.databinding.DialogPurplePaywallBinding
import com.valdarix.fling.databinding.DialogPurplePaywallPage0Binding
import com.valdarix.fling.databinding.DialogPurplePaywallPage1Binding
import com.valdarix.fling.domain.manager.FlingRemoteConfig
import com.valdarix.fling.event.BookBoughtEvent
import com.valdarix.fling.event.DiscountStartEvent
import com.valdarix.fling.event.FragmentCommandEvent
import com.valdarix.fling.feature.purplePaywall.ui.OptionalTrialBottomClosed
import com.valdarix.fling.feature.purplePaywall.ui.OptionalTrialBottomSheet
import com.valdarix.fling.feature.purplePaywall.ui.Period
import com.valdarix.fling.feature.purplePaywall.ui.PurplePaywallAnalytics
import com.valdarix.fling.feature.purplePaywall.ui.PurplePaywallOffer
import com.valdarix.fling.feature.purplePaywall.ui.PurplePaywallOfferUi
import com.valdarix.fling.feature.purplePaywall.usecase.PurplePaywallOfferMode
import com.valdarix.fling.ui.free.combinedPaywalls.entities.TypeHardOffer
import com.valdarix.fling.ui.store.PremiumReceivedDialog
import com.valdarix.fling.utils.applySystemBarsPaddings
import com.valdarix.fling.utils.dpToPxInt
import com.valdarix.fling.utils.getAttrColor
import com.valdarix.fling.utils.getAttrFont
import com.valdarix.fling.utils.isSmallScreen
import com.valdarix.fling.utils.loadImage
import com.valdarix.fling.utils.showSingle
import com.valdarix.fling.widget.StrikeTextView
import com.valdarix.fling.widget.getDp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@AndroidEntryPoint(DialogFragment::class)
class PurplePaywallDialog : Hilt_PurplePaywallDialog() {

    /**
     * Fragment-scoped view model; it owns the offer state, the trial toggle, the hard-offer
     * selection, the countdown and analytics, and every purchase call goes through it.
     */
    private val viewModel: PurplePaywallViewModel by viewModels()

    /**
     * Set in onCreateView and cleared in onDestroyView. It stays null when inflation fails, and
     * then none of the binding-based setup runs.
     */
    private var binding: DialogPurplePaywallBinding? = null

    /**
     * Injected by Hilt; read here only by the DiscountStartEvent handler to check the A/B group.
     */
    @Inject lateinit var remoteConfig: FlingRemoteConfig

    /**
     * Falls back to "home" when the argument is missing. The values "onboarding", "earn_time" and
     * "internal_ad" change close and cancel behaviour below.
     */
    private val source: String
        get() = arguments?.getString("source") ?: "home"

    /**
     * Null when absent. It goes to every analytics call and becomes the bottom sheet's source,
     * with "" when null.
     */
    private val offerType: String?
        get() = arguments?.getString("offerType")

    /**
     * Read from arguments on each access; false when the key is missing.
     */
    private val enableTimer: Boolean
        get() = arguments?.getBoolean("enableTimer") ?: false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered for the fragment's whole life rather than the view's. None of the subscribers
        // touch binding, so they still work while no view exists.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // If inflation throws, the error is recorded and the dialog dismissed. A bare FrameLayout
        // is returned because onCreateView must return a View. initUi and subscribeUi are skipped,
        // so binding stays null.
        try {
            binding = DialogPurplePaywallBinding.inflate(inflater, container, false)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            dismissAllowingStateLoss()
            return FrameLayout(requireContext())
        }
        // initUi sets listeners and static texts first; subscribeUi then attaches the observers
        // that fill in offer data.
        initUi(binding!!)
        subscribeUi(binding!!)
        binding!!.root.applySystemBarsPaddings()
        // In timer mode the dialog itself is not cancelable. The back key still reaches
        // onCloseClicked through the key listener set in onResume.
        if (enableTimer) {
            dialog?.setCancelable(false)
        }
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on every view creation, so a recreated view reports the offer as viewed again.
        viewModel.analytics.reportOfferViewed(source, offerType = offerType)
    }

    private fun initUi(binding: DialogPurplePaywallBinding) {
        // On small screens only the subscription page image is hidden.
        if (requireContext().isSmallScreen()) {
            updateUiForSmallScreen(binding)
        }
        binding.btnClose.setOnClickListener {
            onCloseClicked()
        }

        // LinkMovementMethod makes link spans in the terms text tappable.
        binding.sellBookPage.subTerms.movementMethod = LinkMovementMethod.getInstance()
        binding.sellBookPage.btnGoAdFree.setOnClickListener {
            onMainAction()
        }

        binding.sellSubscriptionPage.subTerms.movementMethod = LinkMovementMethod.getInstance()
        // Only the subscription page gets the brand link color; the book page keeps the default
        // link color.
        binding.sellSubscriptionPage.subTerms.setLinkTextColor(
            requireContext().getAttrColor(R.attr.contentMainBrand)
        )
        // For a two-plan offer, updateOffer(Double) later replaces this listener with its own
        // purchase handler.
        binding.sellSubscriptionPage.btnGoAdFree.setOnClickListener {
            onMainAction()
        }

        // Picks the title and feature texts according to source.
        binding.sellSubscriptionPage.setupFeatures()

        // Passes the timer flag to both the close button and the view model.
        binding.updateStateCloseDialog(enableTimer)
    }

    private fun subscribeUi(binding: DialogPurplePaywallBinding) {
        // Every emission updates the loading overlay. The page is redrawn only when offerInfo is
        // non-null; a null offer leaves the last drawn page as it is.
        viewModel.state.observe(viewLifecycleOwner) { ui ->
            binding.updateLoading(ui.loading)
            ui.offerInfo?.let {
                binding.updateOffer(it, ui.isTrialToggleActive)
            }
        }
        // Once the user is premium, a FragmentCommandEvent is posted with a lambda that shows
        // PremiumReceivedDialog on the `it` the command's receiver passes in. That dialog cannot
        // be cancelled when source is "onboarding", and this paywall dismisses itself right after
        // posting.
        viewModel.isUserPremium().observe(viewLifecycleOwner) { isPremium ->
            if (isPremium) {
                EventBus.getDefault().post(FragmentCommandEvent {
                    PremiumReceivedDialog
                        .newInstance()
                        .apply { isCancelable = source != "onboarding" }
                        .showSingle(it, "No Ads")
                })
                dismissAllowingStateLoss()
            }
        }
        // Each formatted countdown string is pushed to the close button.
        viewModel.formattedOfferTime.observe(viewLifecycleOwner) { time ->
            binding.btnClose.updateTime(time)
        }
    }

    override fun onDestroyView() {
        // The countdown is cancelled with the view, and binding is nulled so no views are held
        // after destruction.
        viewModel.cancelTimer()
        binding = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // The listener is set again on every resume. Only ACTION_UP of BACK is consumed, so one
        // press causes one close attempt instead of two (down and up). All other keys pass
        // through.
        dialog?.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                onCloseClicked()
                return@setOnKeyListener true
            }
            false
        }
    }

    override fun onDestroy() {
        // Mirrors the registration in onCreate.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, so showing and dismissing dialogs is
     * allowed here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("unused")
    fun onEvent(event: BookBoughtEvent) {
        // The confirmation dialog with the book title is posted only when the current offer is a
        // Book. The paywall is dismissed for any BookBoughtEvent, even one for another offer kind.
        val offerInfo = viewModel.state.value?.offerInfo
        if (offerInfo is PurplePaywallOffer.Book) {
            EventBus.getDefault().post(FragmentCommandEvent {
                PremiumReceivedDialog
                    .newInstance(isBuyBook = true, bookName = offerInfo.offerUi.title)
                    .showSingle(it, "No Ads")
            })
        }

        dismissAllowingStateLoss()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("unused")
    fun onEvent(event: DiscountStartEvent) {
        // Closes only when both hold: the event came from the activity and the free-sub A/B group
        // is WeeklyDiscountSellBooksV2purple. Any other DiscountStartEvent is ignored.
        if (event.fromActivity && remoteConfig.abTests.freeSubGroup.value == FreeSubGroup.WeeklyDiscountSellBooksV2purple) {
            eventClosePaywall()
            dismissAllowingStateLoss()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("unused")
    fun onEvent(event: OptionalTrialBottomClosed) {
        // Completes a close that onCloseClicked put off by showing the trial sheet: it reports the
        // close, posts ClosePaywall and dismisses.
        viewModel.analytics.reportPaywallClosed(source, offerType = offerType)
        eventClosePaywall()
        dismissAllowingStateLoss()
    }

    private fun onCloseClicked() {
        // When the view model's timer check returns true, the close request is dropped entirely.
        if (viewModel.checkTimerLaunching()) return

        val currentState = viewModel.state.value
        // With no state yet there is no offer to inspect, so the dialog closes right away.
        if (currentState == null) {
            viewModel.analytics.reportPaywallClosed(source, offerType = offerType)
            eventClosePaywall()
            dismissAllowingStateLoss()
            return
        }

        // Closes directly when there is no trial toggle or the source is one of the three listed.
        // For example, source "onboarding" never gets the trial sheet.
        if (currentState.isTrialToggleActive == null || source in listOf("earn_time", "internal_ad", "onboarding")) {
            viewModel.analytics.reportPaywallClosed(source, offerType = offerType)
            eventClosePaywall()
            dismissAllowingStateLoss()
            return
        }

        // A Single offer with a trial that has an offerId opens the optional-trial sheet and
        // returns without dismissing. The paywall stays open until OptionalTrialBottomClosed
        // arrives.
        if (currentState.offerInfo is PurplePaywallOffer.Single) {
            val trialOffer = currentState.offerInfo.trialSubscriptionOffer
            if (trialOffer != null && trialOffer.offerId != null) {
                // offerType goes in as the sheet's source and this dialog's source as offerSource.
                // The two subscription kinds differ only in skuName.
                OptionalTrialBottomSheet.newInstance(
                    hasOldPrice = trialOffer.oldPrice != null,
                    source = offerType ?: "",
                    offerId = trialOffer.offerId,
                    skuName = "violet_woman",
                    offerSource = source
                ).showSingle(parentFragmentManager, "offer for ads")
                return
            }
        }
        // For a Double offer the sheet is always built from the first plan's trial, whichever plan
        // is selected.
        if (currentState.offerInfo is PurplePaywallOffer.Double) {
            val firstOfferInfo = currentState.offerInfo.first
            val trialOffer = firstOfferInfo.trialSubscriptionOffer
            if (trialOffer != null && trialOffer.offerId != null) {
                OptionalTrialBottomSheet.newInstance(
                    hasOldPrice = trialOffer.oldPrice != null,
                    source = offerType ?: "",
                    offerId = trialOffer.offerId,
                    skuName = "default_wolf",
                    offerSource = source
                ).showSingle(parentFragmentManager, "offer for ads")
                return
            }
        }
        // Reached when no trial sheet could be shown.
        viewModel.analytics.reportPaywallClosed(source, offerType = offerType)
        eventClosePaywall()
        dismissAllowingStateLoss()
    }

    private fun eventClosePaywall() {
        // Broadcasts ClosePaywall for other EventBus subscribers; it is posted on every close path
        // except the premium and book-purchase dismissals.
        EventBus.getDefault().post(ClosePaywall)
    }

    private fun DialogPurplePaywallBinding.updateLoading(loading: Boolean) {
        loadingLayout.isVisible = loading
    }

    private fun DialogPurplePaywallBinding.updateOffer(
        offerInfo: PurplePaywallOffer,
        isTrialToggleActive: Boolean? = null,
    ) {
        // Book makes the book page visible. Both subscription kinds go to sellSubscriptionPage,
        // and each overload sets its own visibility.
        when (offerInfo) {
            is PurplePaywallOffer.Book -> {
                sellBookPage.root.isVisible = true
                // Nothing in this class hides the book page again once it is shown.
                sellBookPage.updateOffer(offerInfo.offerUi)
            }
            is PurplePaywallOffer.Single -> {
                sellSubscriptionPage.updateOffer(offerInfo, isTrialToggleActive)
            }
            is PurplePaywallOffer.Double -> {
                sellSubscriptionPage.updateOffer(offerInfo, isTrialToggleActive)
            }
        }
    }

    private fun DialogPurplePaywallPage0Binding.updateOffer(
        offerInfo: PurplePaywallOffer.Single,
        isTrialToggleActive: Boolean? = null,
    ) {
        // The trial layout needs both a trial offer and a non-null toggle; anything else falls
        // back to the plain price layout.
        if (offerInfo.trialSubscriptionOffer != null && isTrialToggleActive != null) {
            root.isVisible = true
            updateOfferWithTrialToggle(offerInfo, isTrialToggleActive)
            // Both calls get the same arguments, so the views end in the same state as after one
            // call.
            updateOfferWithTrialToggle(offerInfo, isTrialToggleActive)
        } else {
            root.isVisible = true
            updateOffer(offerInfo.subscriptionOffer)
        }
    }

    /**
     * Each perk view takes the perk at its index, and a missing one becomes null text. For
     * example, two perks leave perk3 empty.
     */
    private fun DialogPurplePaywallPage1Binding.updateOffer(offerInfo: PurplePaywallOfferUi) {
        bookTitle.text = offerInfo.title
        bookAuthor.text = offerInfo.subtitle
        bookPrice.text = offerInfo.price
        bookCover.loadImage(offerInfo.pictureRef)
        listOf(perk1, perk2, perk3).forEachIndexed { i, view ->
            view.text = offerInfo.offerPerks.getOrNull(i)
        }
        subTerms.text = offerInfo.offerTerms
    }

    private fun DialogPurplePaywallPage0Binding.updateOfferWithTrialToggle(
        offerInfo: PurplePaywallOffer.Single,
        isTrialToggleActive: Boolean
    ) {
        // Guards the smart cast below; without a trial offer it renders the plain layout instead.
        if (offerInfo.trialSubscriptionOffer == null) {
            return updateOffer(offerInfo.subscriptionOffer)
        }
        // Hides the two-plan block and the plain price so only the trial card shows.
        layoutItemSubsHardOffer.root.visibility = View.GONE
        subscriptionPrice.visibility = View.GONE
        subscriptionTrialLayout.visibility = View.VISIBLE
        subscriptionTrialPriceLayout.visibility = View.VISIBLE
        subscriptionTrialSwitch.isChecked = isTrialToggleActive
        // Toggling sends the new value to the view model; the state that follows redraws this page
        // through the observer.
        subscriptionTrialSwitch.setOnCheckedChangeListener { _, checked ->
            viewModel.updateTrialToggle(checked)
        }
        // true shows the trial price, trial terms and trial button text. false shows the regular
        // price and terms on the not-enabled card, with a brand-tinted button.
        when (isTrialToggleActive) {
            true -> {
                subscriptionTrialPriceTitle.visibility = View.VISIBLE
                subscriptionTrialPriceLayout.setBackgroundResource(R.drawable.trial_card_background)
                subscriptionTrialToggleTitle.setText(R.string.purple_paywall_optional_trial_enabled)
                subscriptionTrialPrice.text = offerInfo.trialSubscriptionOffer.price
                subTerms.text = offerInfo.trialSubscriptionOffer.offerTerms
                btnGoAdFree.setText(R.string.purple_paywall_optional_trial_action)
                // A null tint list leaves the button with its background drawable's own colors.
                btnGoAdFree.setBackgroundTintList(null)
            }
            false -> {
                subscriptionTrialPriceTitle.visibility = View.GONE
                subscriptionTrialPriceLayout.setBackgroundResource(R.drawable.trial_card_not_enabled_background)
                subscriptionTrialToggleTitle.setText(R.string.purple_paywall_optional_trial_not_enabled)
                subscriptionTrialPrice.text = offerInfo.subscriptionOffer.price
                subTerms.text = offerInfo.subscriptionOffer.offerTerms
                btnGoAdFree.setText(R.string.purple_paywall_indulge_now)
                val mainPrimaryColor = requireContext().getAttrColor(R.attr.bgMainPrimaryBrand)
                btnGoAdFree.backgroundTintList = ColorStateList.valueOf(mainPrimaryColor)
            }
        }
    }

    private fun DialogPurplePaywallPage0Binding.updateOffer(offerInfo: PurplePaywallOfferUi) {
        // Shows the plain price and hides both trial views.
        subscriptionPrice.visibility = View.VISIBLE
        subscriptionTrialLayout.visibility = View.GONE
        subscriptionTrialPriceLayout.visibility = View.GONE
        // The price is drawn by StrikeTextView, with the old price struck through. A null price or
        // old price becomes "".
        subscriptionPrice.setContent {
            StrikeTextView(
                fullText = offerInfo.price ?: "",
                strikedText = offerInfo.oldPrice ?: "",
                fontSize = 20.getDp(),
                textColor = Color(requireContext().getAttrColor(R.attr.contentMainPrimary)),
                fontId = requireContext().getAttrFont(com.valdarix.fling.core.ui.R.attr.font_400),
                strokeWidth = 2f
            )
        }
        subTerms.text = offerInfo.offerTerms
        // Restores the brand tint, since the trial path may have cleared it earlier.
        val mainPrimaryColor = requireContext().getAttrColor(R.attr.bgMainPrimaryBrand)
        btnGoAdFree.backgroundTintList = ColorStateList.valueOf(mainPrimaryColor)
    }

    private fun DialogPurplePaywallPage0Binding.updateOffer(
        offerInfo: PurplePaywallOffer.Double,
        isTrialToggleActive: Boolean? = null
    ) {
        // The trial switch is shown and wired only for a non-null toggle; the null branch at the
        // end hides the layout.
        if (isTrialToggleActive != null) {
            subscriptionTrialLayout.visibility = View.VISIBLE
            subscriptionTrialSwitch.isChecked = isTrialToggleActive
            subscriptionTrialSwitch.setOnCheckedChangeListener { _, checked ->
                viewModel.updateTrialToggle(checked)
            }
        }
        root.isVisible = true
        layoutItemSubsHardOffer.root.isVisible = true
        subscriptionPrice.visibility = View.GONE
        subscriptionTrialPriceLayout.visibility = View.GONE
        // Replaces the onMainAction listener set in initUi. The purchase id comes from the
        // selected plan and the toggle. For example, selected=1 with the toggle on uses
        // second.trialSubscriptionOffer?.offerId. A null id, or a selected value other than 0 or
        // 1, makes the tap do nothing.
        btnGoAdFree.setOnClickListener {
            val skuId = when (offerInfo.selected) {
                0 -> if (isTrialToggleActive == true) offerInfo.first.trialSubscriptionOffer?.offerId else offerInfo.first.subscriptionOffer.offerId
                1 -> if (isTrialToggleActive == true) offerInfo.second.trialSubscriptionOffer?.offerId else offerInfo.second.subscriptionOffer.offerId
                else -> null
            } ?: return@setOnClickListener
            viewModel.analytics.reportPremiumOfferStartClickedHardOffer(source, offerInfo, isTrialToggleActive, offerType = offerType)
            // hasOldPrice always comes from the first plan's regular offer, whichever plan was
            // bought.
            viewModel.launchPremiumPurchase(requireActivity(), source, skuId, offerInfo.first.subscriptionOffer.oldPrice != null, offerInfo, offerType)
        }
        layoutItemSubsHardOffer.weeklySub.setOnClickListener {
            // A tap only changes the selection in the view model; the redraw comes from the
            // resulting state.
            viewModel.changeSelectedHardOffer(TypeHardOffer.OFFER_WEEKLY, source)
        }
        layoutItemSubsHardOffer.yearlySub.setOnClickListener {
            viewModel.changeSelectedHardOffer(TypeHardOffer.OFFER_YEARLY, source)
        }
        // The selected plan gets a checked box and a 2dp stroke, and the other gets 0. For
        // example, selected=0 checks weekly and outlines only weeklySub.
        layoutItemSubsHardOffer.checkboxWeekly.isChecked = offerInfo.selected == 0
        layoutItemSubsHardOffer.checkboxYearly.isChecked = offerInfo.selected == 1
        layoutItemSubsHardOffer.weeklySub.strokeWidth = (if (offerInfo.selected == 0) 2 else 0).dpToPxInt()
        layoutItemSubsHardOffer.yearlySub.strokeWidth = (if (offerInfo.selected == 1) 2 else 0).dpToPxInt()
        layoutItemSubsHardOffer.weeklyPrice.text = offerInfo.first.subscriptionOffer.price
        layoutItemSubsHardOffer.yearlyPrice.text = offerInfo.second.subscriptionOffer.price
        // The labels come from each plan's period, so "weekly"/"yearly" in the view names need not
        // match the period shown.
        layoutItemSubsHardOffer.textWeekly.setText(offerInfo.first.subscriptionOffer.period.toOptionTitle())
        layoutItemSubsHardOffer.textYearly.setText(offerInfo.second.subscriptionOffer.period.toOptionTitle())
        // The period picks the total-price template, which is formatted with priceSpecial.
        layoutItemSubsHardOffer.priceForFullWeek.text = getString(offerInfo.first.subscriptionOffer.period.toTotalPrice(),offerInfo.first.subscriptionOffer.priceSpecial)
        layoutItemSubsHardOffer.priceForFullYear.text = getString(offerInfo.second.subscriptionOffer.period.toTotalPrice(), offerInfo.second.subscriptionOffer.priceSpecial)
        // The savings text always uses the second plan's discount.
        layoutItemSubsHardOffer.saveText.text = getString(R.string.text_save, offerInfo.second.subscriptionOffer.discount)
        layoutItemSubsHardOffer.weeklyOldPrice.text = offerInfo.first.subscriptionOffer.oldPrice
        layoutItemSubsHardOffer.yearlyOldPrice.text = offerInfo.second.subscriptionOffer.oldPrice
        // The old price and its red strike line appear only when that plan has an oldPrice.
        layoutItemSubsHardOffer.weeklyOldPrice.isVisible = offerInfo.first.subscriptionOffer.oldPrice != null
        layoutItemSubsHardOffer.yearlyOldPrice.isVisible = offerInfo.second.subscriptionOffer.oldPrice != null
        layoutItemSubsHardOffer.redLineWeeklyOldPrice.isVisible = offerInfo.first.subscriptionOffer.oldPrice != null
        layoutItemSubsHardOffer.redLineYearlyOldPrice.isVisible = offerInfo.second.subscriptionOffer.oldPrice != null

        // A selected value of 1 picks the second plan; any other value falls back to the first.
        // This plan supplies the terms text below.
        val mainOffer = if (offerInfo.selected == 1) {
            offerInfo.second
        } else {
            offerInfo.first
        }
        when (isTrialToggleActive) {
            true -> {
                subscriptionTrialToggleTitle.setText(R.string.purple_paywall_optional_trial_enabled)
                subTerms.text = mainOffer.trialSubscriptionOffer?.offerTerms
                btnGoAdFree.setText(R.string.purple_paywall_optional_trial_action)
                // Clearing the tint restores the drawable colors used for the trial action.
                btnGoAdFree.setBackgroundTintList(null)
            }
            false -> {
                subscriptionTrialToggleTitle.setText(R.string.purple_paywall_optional_trial_not_enabled)
                subTerms.text = mainOffer.subscriptionOffer.offerTerms
                btnGoAdFree.setText(R.string.purple_paywall_indulge_now)
                val mainPrimaryColor = requireContext().getAttrColor(R.attr.bgMainPrimaryBrand)
                btnGoAdFree.backgroundTintList = ColorStateList.valueOf(mainPrimaryColor)
            }
            null -> {
                // Without a toggle the trial block is hidden and the regular terms and button
                // apply.
                subscriptionTrialLayout.visibility = View.GONE
                subTerms.text = mainOffer.subscriptionOffer.offerTerms
                btnGoAdFree.setText(R.string.purple_paywall_indulge_now)
                val mainPrimaryColor = requireContext().getAttrColor(R.attr.bgMainPrimaryBrand)
                btnGoAdFree.backgroundTintList = ColorStateList.valueOf(mainPrimaryColor)
            }
        }
    }

    @StringRes
    private fun Period?.toOptionTitle(): Int = when(this) {
        is Period.Week -> R.string.paywall_screen_text_weekly
        is Period.Month -> R.string.paywall_screen_text_monthly
        is Period.Quarter -> R.string.paywall_screen_text_quarterly
        is Period.Year -> R.string.paywall_screen_text_yearly
        null -> R.string.paywall_screen_text_weekly
    }

    @StringRes
    private fun Period?.toTotalPrice(): Int = when(this) {
        is Period.Week -> R.string.paywall_screen_total_price_weekly
        is Period.Month -> R.string.paywall_screen_total_price_monthly
        is Period.Quarter -> R.string.paywall_screen_total_price_quarterly
        is Period.Year -> R.string.paywall_screen_total_price_yearly
        null -> R.string.paywall_screen_total_price_weekly
    }

    private fun onMainAction() {
        // Does nothing until the first state exists.
        val currentState = viewModel.state.value ?: return
        when (val offerInfo = currentState.offerInfo) {
            is PurplePaywallOffer.Book -> {
                // The click is reported even when the missing offerId below stops the purchase.
                viewModel.analytics.reportBookBuyClicked(source, offerInfo)
                offerInfo.offerUi.offerId?.let { offerId ->
                    viewModel.launchBookPurchase(
                        activity = requireActivity(),
                        source = source,
                        skuDetailsId = offerId,
                        offerId = offerInfo.offerUi.offerObjectId,
                    )
                }
            }
            is PurplePaywallOffer.Single -> {
                launchSubscriptionPurchase(offerInfo, currentState.isTrialToggleActive)
            }
            is PurplePaywallOffer.Double -> {
                // Picks the plan by index; any other value starts nothing.
                when (offerInfo.selected) {
                    0 -> launchSubscriptionPurchase(offerInfo.first, currentState.isTrialToggleActive)
                    1 -> launchSubscriptionPurchase(offerInfo.second, currentState.isTrialToggleActive)
                }
            }
            // With no offer loaded the button does nothing.
            null -> { /* Do nothing */ }
        }
    }

    private fun launchSubscriptionPurchase(
        offer: PurplePaywallOffer.Single,
        isTrialToggleActive: Boolean?,
    ) {
        // Reported before the offerId check, so a click is logged even when no purchase starts.
        viewModel.analytics.reportPremiumOfferClicked(source, offer, offerType = offerType)
        // The trial is bought only when the toggle is true and a trial offer exists; false or null
        // buys the regular plan. In both cases a null offerId starts nothing.
        if (isTrialToggleActive == true && offer.trialSubscriptionOffer != null) {
            offer.trialSubscriptionOffer.offerId?.let { offerId ->
                viewModel.launchPremiumPurchase(
                    activity = requireActivity(),
                    source = source,
                    offerId = offerId,
                    hasOldPrice = offer.trialSubscriptionOffer.oldPrice != null,
                    offerInfo = offer,
                )
            }
        } else {
            offer.subscriptionOffer.offerId?.let { offerId ->
                viewModel.launchPremiumPurchase(
                    activity = requireActivity(),
                    source = source,
                    offerId = offerId,
                    hasOldPrice = offer.subscriptionOffer.oldPrice != null,
                    offerInfo = offer,
                )
            }
        }
    }

    private fun DialogPurplePaywallBinding.updateStateCloseDialog(isContainsTimer: Boolean) {
        // The same flag goes to the close button's look and to the view model's close logic.
        btnClose.updateState(isContainsTimer)
        viewModel.updateStateCloseDialog(isContainsTimer)
    }

    /**
     * Sets the title and feature texts depending on the source
     */
    private fun DialogPurplePaywallPage0Binding.setupFeatures() {
        // Onboarding gets its own title and puts unlimited access first; every other source leads
        // with ad-free listening.
        if (source == "onboarding") {
            setupFeatures(
                title = R.string.purple_paywall_onboarding_title,
                feature1 = R.string.purple_paywall_unlimited_access,
                feature2 = R.string.purple_paywall_no_ads,
                feature3 = R.string.purple_paywall_offline_mode_included,
                feature4 = R.string.purple_paywall_early_access_to_new_releases,
                feature5 = R.string.purple_paywall_support_140_authors
            )
        } else {
            setupFeatures(
                title = R.string.purple_paywall_sub_enjoy_ad_free_access,
                feature1 = R.string.purple_paywall_listen_and_read_without_ads,
                feature2 = R.string.purple_paywall_offline_mode_included,
                feature3 = R.string.purple_paywall_unlimited_access,
                feature4 = R.string.purple_paywall_early_access_to_new_releases,
                feature5 = R.string.purple_paywall_support_140_authors
            )
        }
    }

    private fun DialogPurplePaywallPage0Binding.setupFeatures(
        @StringRes title: Int,
        @StringRes feature1: Int,
        @StringRes feature2: Int,
        @StringRes feature3: Int,
        @StringRes feature4: Int,
        @StringRes feature5: Int,
    ) {
        // Each view gets one resource id, in the order given.
        purplePaywallTitle.setText(title)
        paywallFeature1.setText(feature1)
        paywallFeature2.setText(feature2)
        paywallFeature3.setText(feature3)
        paywallFeature4.setText(feature4)
        paywallFeature5.setText(feature5)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // newInstance does not set this key. When arguments carry it, an empty fragment result is
        // sent under that key on every dismissal, whatever the reason.
        val dismissEventKey = arguments?.getString("dismissEventKey")
        if (dismissEventKey != null) {
            setFragmentResult(dismissEventKey, bundleOf())
        }

        super.onDismiss(dialog)
    }

    private fun updateUiForSmallScreen(binding: DialogPurplePaywallBinding) {
        binding.sellSubscriptionPage.apply {
            // isInvisible keeps the image's space in the layout, so the rest of the page does not
            // move up.
            purplePaywallImage.isInvisible = true
        }
    }

    override fun getTheme(): Int {
        // Every instance uses the full-screen dialog style.
        return R.style.FullScreenDialogTheme
    }

    companion object {
        fun newInstance(
            source: String,
            mode: PurplePaywallOfferMode,
            bookId: String? = null,
            enableTimer: Boolean = false,
            offerType: String? = null
        ) = PurplePaywallDialog().apply {
            // mode is stored as its enum ordinal, so whoever reads it must map the Int back by
            // position. mode and bookId are not read in this class.
            arguments = bundleOf(
                "source" to source,
                "offerType" to offerType,
                "mode" to mode.ordinal,
                "bookId" to bookId,
                "enableTimer" to enableTimer
            )
        }
    }
}
