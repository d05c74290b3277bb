/*
 * A bottom sheet that offers a rewarded ad for AD_REWARD_MINUTES of free time. It is built through
 * newInstance, which keeps a source and an unlock flag in its arguments. Creating its view records
 * the show time in AdsPlusManager, which restarts the hourly limit on showing the sheet. The watch
 * button hands the ad to FlingTimeBalanceManager with the break and ads-plus flags set, then
 * closes the sheet; the close button only closes it.
 */
package com.valdarix.fling.feature.adsplus

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valdarix.fling.R
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.databinding.DialogAdBreakBinding
import com.valdarix.fling.domain.manager.AdsPlusManager
import com.valdarix.fling.domain.manager.FlingRemoteConfig
import com.valdarix.fling.domain.manager.FlingTimeBalanceManager
import com.valdarix.fling.ui.UiCommon
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** The ad break: a short rewarded ad that, [withUnlock], unlocks more free minutes. */
@AndroidEntryPoint(BottomSheetDialogFragment::class)
class AdBreakBottomSheetDialog : Hilt_AdBreakBottomSheetDialog() {

    @Inject
    lateinit var timeBalanceManager: FlingTimeBalanceManager

    @Inject
    lateinit var adsPlusManager: AdsPlusManager

    @Inject
    lateinit var remoteConfig: FlingRemoteConfig

    @Inject
    lateinit var analytics: SwissKnifeAnalytics

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // With orEmpty, a missing source is logged as an empty string.
        val source = requireArguments().getString(KEY_SOURCE).orEmpty()
        val withUnlock = requireArguments().getBoolean(KEY_WITH_UNLOCK)
        // This runs on every view creation, including a re-creation after a configuration change,
        // so the hour counts from the latest one.
        adsPlusManager.onDialogShown()
        val b = DialogAdBreakBinding.inflate(inflater, container, false)
        // Both strings take the reward minutes as their format argument; withUnlock only chooses
        // the wording.
        b.textAdBreak.text = getString(
            if (withUnlock) R.string.ad_break_text_unlock else R.string.ad_break_text,
            FlingTimeBalanceManager.AD_REWARD_MINUTES,
        )
        b.btnClose.setOnClickListener { dismissAllowingStateLoss() }
        b.btnWatchAd.setOnClickListener {
            // The A/B group is read at tap time, and the same value goes to the balance manager's
            // analytics and to the listener.
            val group = remoteConfig.abTests.freeSubGroup.value
            // The balance manager checks parentFragmentManager for saved state. The listener gets
            // the host activity and its decor view, so its snackbar and the ad do not depend on
            // this sheet staying open.
            timeBalanceManager.watchAdForReward(
                parentFragmentManager,
                offerPrice = "",
                priceWheelDiscount = "",
                isBreakActive = true,
                adBreakType = group,
                isAdsPlus = true,
                watchAdListener = UiCommon.makeWatchAdListener(
                    analytics = analytics,
                    eventSource = source,
                    watchAdSource = "ad_break",
                    sourceDialog = source,
                    view = requireActivity().window.decorView,
                    isBuyBook = false,
                    bookIdOfBook = null,
                    activity = requireActivity(),
                    snackAdsNotAvailable = getString(R.string.snack_ads_not_available),
                    adBreakType = group,
                ),
            )
            // The sheet closes right after the request, whether the ad shows or not. Allowing
            // state loss keeps the dismiss from throwing when the state is already saved.
            dismissAllowingStateLoss()
        }
        return b.root
    }

    companion object {
        private const val KEY_SOURCE = "source"
        private const val KEY_WITH_UNLOCK = "withUnlock"

        /**
         * The system restores a fragment's arguments Bundle when it re-creates the fragment, so
         * the source and the flag survive that.
         */
        fun newInstance(source: String, withUnlock: Boolean) = AdBreakBottomSheetDialog().apply {
            arguments = bundleOf(KEY_SOURCE to source, KEY_WITH_UNLOCK to withUnlock)
        }
    }
}
