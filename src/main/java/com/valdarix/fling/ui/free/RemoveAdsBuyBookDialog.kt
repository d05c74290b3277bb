/*
 * Shows a full-screen paywall dialog that offers either one book purchase or a subscription, set
 * up from the offer type, time flag, discount flag and timer flag that newInstance stores in its
 * arguments. onCreate registers with EventBus and logs a view event. onCreateView inflates the
 * binding, sets static texts and click listeners in initUi, then subscribeUi observes the view
 * model, whose LiveData and flows drive prices, terms, the visible layout, the highlighted card
 * and the close-button timer. A success from purchaseSuccess or a BookBoughtEvent posts a command
 * to show PremiumReceivedDialog and dismisses this dialog. onDestroyView unregisters from the bus,
 * releases the video player, drops the binding and cancels the view model timer.
 */
package com.valdarix.fling.ui.free

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.exoplayer.ExoPlayer
import com.valdarix.fling.R
import com.valdarix.fling.abtest.FreeSubGroup
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.databinding.DialogRemoveAdsBuyBookBinding
import com.valdarix.fling.databinding.ItemStateBuyBookOrSubsBinding
import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.domain.manager.FlingRemoteConfig
import com.valdarix.fling.domain.manager.OnRewardListener
import com.valdarix.fling.event.BookBoughtEvent
import com.valdarix.fling.event.DiscountStartEvent
import com.valdarix.fling.event.FragmentCommandEvent
import com.valdarix.fling.feature.buy_book.ActiveBookState
import com.valdarix.fling.ui.store.PremiumReceivedDialog
import com.valdarix.fling.utils.AppType
import com.valdarix.fling.utils.Clone
import com.valdarix.fling.utils.applyStatusBarsMargin
import com.valdarix.fling.utils.dpToPxInt
import com.valdarix.fling.utils.fromHtml
import com.valdarix.fling.utils.getAttrColor
import com.valdarix.fling.utils.getAttrFont
import com.valdarix.fling.utils.playLooped
import com.valdarix.fling.utils.showSingle
import com.valdarix.fling.utils.toUri
import com.valdarix.fling.widget.StrikeTextView
import com.valdarix.fling.widget.getDp
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@AndroidEntryPoint(DialogFragment::class)
class RemoveAdsBuyBookDialog : Hilt_RemoveAdsBuyBookDialog() {

    /**
     * viewModels() scopes the view model to this fragment, so its state outlives view recreation
     * and configuration changes.
     */
    internal val viewModel: RemoveAdsBuyBookViewModel by viewModels()

    /**
     * Called only from the close button, after the timer check allows closing; purchase paths
     * dismiss without calling it.
     */
    var onRewardListener: OnRewardListener? = null
    /**
     * offerType, forTime and enableTimer keep these defaults until onCreate copies the matching
     * argument values over them.
     */
    private var offerType: String = ""
    private var forTime: Boolean = false
    /**
     * Nullable so onDestroyView can drop it; release() reads it with safe calls because it may run
     * when no view exists.
     */
    private var binding: DialogRemoveAdsBuyBookBinding? = null
    /**
     * Passed to updateStateCloseDialog in setupBaseView, which tells both the close button and the
     * view model whether the close control carries a timer.
     */
    private var enableTimer = false

    @Inject
    lateinit var remoteConfig: FlingRemoteConfig

    @Inject
    lateinit var analytics: SwissKnifeAnalytics

    @Inject
    lateinit var localStorage: AppLocalStorage

    companion object {
        const val KEY_OFFER_TYPE = "OfferTypeKey"
        const val KEY_FOR_TIME = "ForTimeKey"
        /**
         * This key is never copied into a field; reportShowPaywallBookSale reads it straight from
         * arguments, treating a missing key as false.
         */
        const val KEY_FOR_DISCOUNT = "wasDiscountEnabledKey"
        const val KEY_ENABLE_TIMER = "enableTimerKey"

        fun newInstance(
            forTime: Boolean,
            offerType: String,
            wasDiscountEnabled: Boolean,
            enableTimer: Boolean = false
        ) = RemoveAdsBuyBookDialog().apply {
            // Storing the values in arguments lets them survive fragment recreation, since
            // onCreate reads them back from there.
            arguments = bundleOf(
                KEY_OFFER_TYPE to offerType,
                KEY_FOR_TIME to forTime,
                KEY_FOR_DISCOUNT to wasDiscountEnabled,
                KEY_ENABLE_TIMER to enableTimer
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pairs with the unregister in onDestroyView; the two @Subscribe handlers below receive
        // events only while registered.
        EventBus.getDefault().register(this)
        // Each getter falls back to the field's current value, so a missing key leaves the default
        // in place.
        arguments?.let {
            offerType = it.getString(KEY_OFFER_TYPE, offerType)
            forTime = it.getBoolean(KEY_FOR_TIME, forTime)
            enableTimer = it.getBoolean(KEY_ENABLE_TIMER, enableTimer)
        }
        // Runs before any view exists, so the logged event uses the view model's values at
        // creation time, such as activeBook and freeTrialUsed.
        reportShowPaywallBookSale()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = DialogRemoveAdsBuyBookBinding.inflate(inflater, container, false)
        this.binding = binding

        binding.toolbar.applyStatusBarsMargin()
        // Disabling cancel blocks back-press and outside-touch dismissal, leaving btnClose, a
        // purchase or a DiscountStartEvent as the ways out.
        dialog?.setCancelable(false)
        // initUi runs before subscribeUi so static texts and listeners are in place before
        // observers start writing prices and visibility.
        initUi(binding)
        subscribeUi(binding)
        return binding.root
    }

    private fun initUi(b: DialogRemoveAdsBuyBookBinding) {
        setupBaseView(b)
        setupViewBookNotSale(b)
        setupViewCardBuyBook(b.layoutBuyBook)
        setupViewCardSubs(b.layoutBuyBook)
        setChooseOptionsClickListeners(b.layoutBuyBook)
    }

    private fun subscribeUi(b: DialogRemoveAdsBuyBookBinding) = with(viewModel) {
        // The pair is destructured into price and oldPrice; a null oldPrice hides the old price in
        // the card and gives StrikeTextView an empty struck part. For example ("$4.99", "$9.99")
        // shows both, while ("$4.99", null) shows only the new price.
        priceTextSubscription.observe(viewLifecycleOwner) { (price, oldPrice) ->
            with(b.layoutBuyBook.layoutItemSubs) {
                textPrice.text = price
                textOldPrice.text = oldPrice ?: ""
                textOldPrice.isVisible = oldPrice != null
            }
            with(b.layoutBuySubs) {
                // setContent replaces the Compose content on every emission, so the struck price
                // always matches the latest pair.
                subscriptionPrice.setContent {
                    StrikeTextView(
                        fullText = price.toString(),
                        strikedText = oldPrice ?: "",
                        fontSize = 20.getDp(),
                        textColor = Color(
                            requireContext().getAttrColor(R.attr.contentMainPrimary)
                        ),
                        fontId = requireContext().getAttrFont(com.valdarix.fling.core.ui.R.attr.font_400),
                        strokeWidth = 2f
                    )
                }
            }
        }

        // Both layouts get the same terms because either may be visible; LinkMovementMethod makes
        // links inside the text tappable.
        subTermsText.observe(viewLifecycleOwner) { subTerms ->
            with(b) {
                layoutBuyBook.subTerms.text = subTerms
                layoutBuyBook.subTerms.movementMethod = LinkMovementMethod.getInstance()

                layoutBuySubs.subTerms.text = subTerms
                layoutBuySubs.subTerms.movementMethod = LinkMovementMethod.getInstance()
            }
        }

        // repeatOnLifecycle(RESUMED) restarts collection on each resume and cancels it on pause;
        // collectLatest drops an unfinished handler when a newer value arrives.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                bookPriceText.collectLatest { bookPrice ->
                    b.layoutBuyBook.layoutItemBuyBook.textPrice.text = bookPrice
                }
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // Each state can switch which of the two layouts is visible; see
                // updateActiveBookState.
                activeBookState.collectLatest { state ->
                    updateActiveBookState(b, state)
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // true highlights the book card, false the subscription card; the card tap
                // listeners only inform the view model, and the highlight follows this flow.
                isOfferBuyBookActiveFlow
                    .collectLatest { isOfferBuyBookActive ->
                        updateSelectedOffer(b, isOfferBuyBookActive)
                    }
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // false marks the success as not a book purchase, so the congrats dialog gets the
                // default empty book name.
                purchaseSuccess.collectLatest {
                    openCongratsDialog(false)
                }
            }
        }

        formattedOfferTime.observe(viewLifecycleOwner) { time ->
            b.btnClose.updateTime(time)
        }
    }

    private fun setupBaseView(b: DialogRemoveAdsBuyBookBinding) {
        // Done before the close listener is set, so the view model already knows whether a timer
        // applies when the first tap arrives.
        updateStateCloseDialog(b, enableTimer)
        // Only DEFAULT builds a player and loops the bundled video; the other listed types just
        // hide the player view, so no player exists for release() to free.
        when (Clone.appType) {
            AppType.DEFAULT -> {
                // This dialog owns the player; release(), called from onDestroyView, stops and
                // frees it.
                val player = ExoPlayer.Builder(requireContext()).build()
                b.videoPlayer.player = player
                player.playLooped("asset:///video/paywall-1.mp4".toUri())
            }

            AppType.LUNARA,
            AppType.SWOON,
            AppType.MOONARA,
            AppType.LUNESSA,
            AppType.MOONVELLE,
            AppType.LUNELLE,
            AppType.ELLAROSE,
            AppType.CRAVE,
            AppType.NOCTALE,
            AppType.MOONFANG,
            AppType.LOVELLA,
            AppType.DESIRA,
            AppType.SHADOWLUNE,
            AppType.CADENCE,
            AppType.ALLURE,
            AppType.MOONLIT,
            AppType.MYLUNA,
            AppType.SERENADE,
            AppType.LOVE_NOVEL,
            AppType.RICH_NOVEL,
            AppType.AMORA,
            AppType.REVERIE,
            AppType.LOVELIT,
            AppType.NOIRLIT -> {
                b.videoPlayer.isVisible = false
            }
        }

        b.btnClose.setOnClickListener {
            // While the view model reports the timer as running, taps are ignored; otherwise the
            // close event is logged, the listener is notified and the dialog dismisses.
            if (viewModel.checkTimerLaunching().not()) {
                // The analytics event depends on the A/B group: WeeklyDiscountSellbooks logs its
                // own close event, every other group the default one.
                if (remoteConfig.abTests.freeSubGroup.value == FreeSubGroup.WeeklyDiscountSellbooks) {
                    analytics.log {
                        reportCloseWeeklyDiscountSellbooks()
                    }
                } else {
                    analytics.log {
                        reportCloseDefault()
                    }
                }

                onRewardListener?.onClick()
                // The state-loss variant avoids the exception commit would throw after
                // onSaveInstanceState.
                dismissAllowingStateLoss()
            }
        }
    }

    private fun setupViewBookNotSale(b: DialogRemoveAdsBuyBookBinding) = with(b) {
        // Button of the subscription-only layout: logs the click, then starts the premium purchase
        // with the current offer type.
        layoutBuySubs.buyPremiumButton.setOnClickListener {
            viewModel.reportEventOfferStartCloseClick(true, offerType, false, null)
            viewModel.launchPremiumPurchase(requireActivity(), offerType, false)
        }
    }

    private fun setupViewCardSubs(layoutBuyBook: ItemStateBuyBookOrSubsBinding) = with(layoutBuyBook.layoutItemSubs) {
        // An unused free trial shows the days-free text; once it has been used, the standard
        // subscription description is shown instead.
        val descOption = if (viewModel.freeTrialUsed.not()) {
            getString(R.string.paywall_screen_text_days_free)
        } else {
            getString(R.string.desc_buy_book_item_subs)
        }
        titleOption.text = getString(R.string.title_buy_book_item_subs)
        textDescriptionOffer.text = descOption
        iconOption.setImageResource(R.drawable.ic_books_filled)
        // Tapping the subscription card selects it by sending false to the view model.
        root.setOnClickListener {
            viewModel.updateSelectedOffer(false)
        }
    }

    private fun setupViewCardBuyBook(layoutBuyBook: ItemStateBuyBookOrSubsBinding) = with(layoutBuyBook.layoutItemBuyBook) {
        textDescriptionOffer.text = getString(R.string.desc_buy_book)
        iconOption.setImageResource(R.drawable.baseline_book_24)
        // Tapping the book card sends true, the value that highlights this card in
        // updateSelectedOffer.
        root.setOnClickListener {
            viewModel.updateSelectedOffer(true)
        }
    }

    private fun setChooseOptionsClickListeners(layoutBuyBook: ItemStateBuyBookOrSubsBinding) = with(layoutBuyBook) {
        // One button serves both cards; launchPurchase gets only the offer type and the campaign
        // id, the same one reportShowPaywallBookSale logs.
        btnGoAdFree.setOnClickListener {
            viewModel.launchPurchase(requireActivity(), offerType, "yellow_guy")
        }
    }

    /**
     * The two cards mirror each other: the selected one gets the active tint and a 2dp stroke, the
     * other the inactive tint and no stroke. With true, the book card is active and outlined while
     * the subscription card is inactive with stroke 0.
     */
    internal fun updateSelectedOffer(b: DialogRemoveAdsBuyBookBinding, isOfferBuyBookSelected: Boolean) {
        val colorOfferInactiveState = ContextCompat.getColor(requireContext(), R.color.bg_color_option_buy_book_inactive)
        val colorOfferActiveState = ContextCompat.getColor(requireContext(), R.color.bg_color_option_buy_book_active)

        with(b.layoutBuyBook) {
            layoutItemSubs.cardRoot.backgroundTintList = if (isOfferBuyBookSelected) {
                ColorStateList.valueOf(colorOfferInactiveState)
            } else {
                ColorStateList.valueOf(colorOfferActiveState)
            }

            layoutItemBuyBook.cardRoot.backgroundTintList = if (isOfferBuyBookSelected) {
                ColorStateList.valueOf(colorOfferActiveState)
            } else {
                ColorStateList.valueOf(colorOfferInactiveState)
            }

            layoutItemSubs.cardRoot.strokeWidth = if (isOfferBuyBookSelected) 0 else 2.dpToPxInt()
            layoutItemBuyBook.cardRoot.strokeWidth = if (isOfferBuyBookSelected) 2.dpToPxInt() else 0
        }
    }

    internal fun updateActiveBookState(b: DialogRemoveAdsBuyBookBinding, state: ActiveBookState) {
        when (state) {
            is ActiveBookState.Success -> {
                // Inserts the book title into the string resource; fromHtml then renders any
                // markup it contains.
                val titleOption = getString(
                    R.string.title_buy_book_item_buy_book,
                    state.book.title
                )
                val titleOptionFormatted = titleOption.fromHtml()

                // When canBuyBook is true, the book-or-subscription layout shows and the
                // subscription-only layout hides; when false, the reverse.
                val isBookSaleCampaign = viewModel.canBuyBook(state.book)

                b.layoutBuyBook.layoutItemBuyBook.titleOption.text = titleOptionFormatted
                b.layoutBuyBook.root.visibility = if (isBookSaleCampaign) View.VISIBLE else View.GONE
                b.layoutBuySubs.root.visibility = if (isBookSaleCampaign) View.GONE else View.VISIBLE
            }

            is ActiveBookState.Error -> {
                // An Error shows a short toast with the throwable's message, and Loading leaves
                // the views untouched.
                val errorMessage = getString(
                    R.string.home_screen_snack_error_is,
                    state.throwable.message
                )
                Toast.makeText(requireContext(), errorMessage, Toast.LENGTH_SHORT).show()
            }

            is ActiveBookState.Loading -> Unit
        }
    }

    // Stops the paywall video and detaches the player from the view.
    fun release() {
        // Stops before releasing so playback halts before the player frees its resources.
        binding?.videoPlayer?.player?.apply {
            stop()
            release()
        }
        // Clearing the reference keeps the view from holding a released player; the null check
        // skips the write when none is attached.
        if (binding?.videoPlayer?.player != null) {
            binding?.videoPlayer?.player = null
        }
    }

    /**
     * The command is posted as a lambda; whichever subscriber handles FragmentCommandEvent invokes
     * it with its argument, and showSingle uses the tag "No Ads". This dialog then dismisses
     * itself.
     */
    private fun openCongratsDialog(isBuyBook: Boolean, bookName: String = "") {
        EventBus.getDefault().post(
            FragmentCommandEvent {
                (PremiumReceivedDialog.newInstance(
                    isBuyBook = isBuyBook,
                    bookName = bookName
                )
                    .showSingle(it, "No Ads"))
            }
        )
        dismissAllowingStateLoss()
    }

    /**
     * Keeps the close button's look and the view model's close logic in step with the same flag.
     */
    private fun updateStateCloseDialog(b: DialogRemoveAdsBuyBookBinding, isContainsTimer: Boolean) {
        b.btnClose.updateState(isContainsTimer)
        viewModel.updateStateCloseDialog(isContainsTimer)
    }

    /**
     * The two branches differ only in price and wheelDiscount: WeeklyDiscountSellbooks asks the
     * view model using the discount argument, while other groups log a fixed "$9.99" and false.
     * Book metadata is attached only when canBuyBook is true, with bookId falling back to empty.
     */
    private fun reportShowPaywallBookSale() {
        if (remoteConfig.abTests.freeSubGroup.value == FreeSubGroup.WeeklyDiscountSellbooks) {
            analytics.log {
                AnalyticsEvent.PremiumOfferViewed(
                    context = offerType,
                    subscriptionPlan = "weekly",
                    price = viewModel.getPriceQuarterlyWheelDiscount(arguments?.getBoolean(KEY_FOR_DISCOUNT, false) ?: false),
                    hasIntroPrice = false,
                    wheelDiscount = viewModel.isWheelDiscountEnableForOffer(arguments?.getBoolean(KEY_FOR_DISCOUNT, false) ?: false),
                    sale = viewModel.canBuyBook(viewModel.activeBook),
                    book = if (viewModel.canBuyBook(viewModel.activeBook)) bookMeta(viewModel.bookId.value.orEmpty()) else null,
                    campaignId = "yellow_guy",
                    isNewTrialFlow = !viewModel.freeTrialUsed,
                    isAdBreakActive = viewModel.isAdBreakActive,
                    adBreakType = viewModel.adBreakType,
                    isAdsPlus = viewModel.isAdsPlus
                )
            }
        } else {
            analytics.log {
                AnalyticsEvent.PremiumOfferViewed(
                    context = offerType,
                    subscriptionPlan = "weekly",
                    price = "$9.99",
                    hasIntroPrice = false,
                    wheelDiscount = false,
                    sale = viewModel.canBuyBook(viewModel.activeBook),
                    book = if (viewModel.canBuyBook(viewModel.activeBook)) bookMeta(viewModel.bookId.value.orEmpty()) else null,
                    campaignId = "yellow_guy",
                    isNewTrialFlow = !viewModel.freeTrialUsed,
                    isAdBreakActive = viewModel.isAdBreakActive,
                    adBreakType = viewModel.adBreakType,
                    isAdsPlus = viewModel.isAdsPlus
                )
            }
        }
    }

    /**
     * Delivered on the main thread, so it can show the congrats dialog, passing true and the view
     * model's book name.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BookBoughtEvent) {
        openCongratsDialog(true, viewModel.bookName)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DiscountStartEvent) {
        // Dismisses only when the event comes from the activity and the user is in the
        // WeeklyDiscountSellbooks group; any other combination is ignored.
        if (event.fromActivity && remoteConfig.abTests.freeSubGroup.value == FreeSubGroup.WeeklyDiscountSellbooks) {
            dismissAllowingStateLoss()
        }
    }

    /**
     * Unregistering first stops events during teardown, release() runs before binding is cleared
     * because it reads binding, and super runs last.
     */
    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        release()
        binding = null
        viewModel.cancelTimer()
        super.onDestroyView()
    }

    /**
     * Applies the full-screen dialog style, so the paywall fills the window.
     */
    override fun getTheme(): Int = R.style.FullScreenDialogTheme
}
