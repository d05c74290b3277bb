/*
 * Builds a watch-ad listener from singletons reached through a Hilt entry point. It then either
 * reports the ad as not available or asks the time balance manager to show the rewarded ad, which
 * adds the reward minutes only when the ad is watched to the end.
 */
package com.valdarix.fling.feature.ads

import android.view.View
import com.valdarix.fling.MainActivity
import com.valdarix.fling.R
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.domain.manager.FlingRemoteConfig
import com.valdarix.fling.domain.manager.FlingTimeBalanceManager
import com.valdarix.fling.domain.usecase.AdsClickResponse
import com.valdarix.fling.ui.UiCommon
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/**
 * Lets this top-level function, which Hilt does not inject, get the singletons from the
 * application component.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface WatchAdEntryPoint {
    fun timeBalanceManager(): FlingTimeBalanceManager
    fun analytics(): SwissKnifeAnalytics
    fun remoteConfig(): FlingRemoteConfig
}

/**
 * A rewarded ad for free time from a "more minutes" button outside the buy-book sheet: plays it when [monetizationDecision]
 * allows, else shows the "ads not available" snackbar on [rootView].
 */
fun watchAdForTime(
    activity: MainActivity,
    reason: String,
    place: String,
    source: String,
    monetizationDecision: AdsClickResponse,
    bookId: String,
    rootView: View?,
) {
    val deps = EntryPointAccessors.fromApplication(activity, WatchAdEntryPoint::class.java)
    // Both branches use the same listener, so the ads-not-available snackbar looks the same here
    // as when the balance manager rejects the ad itself. Without a root view, the snackbar goes on
    // the window's decor view.
    val listener = UiCommon.makeWatchAdListener(
        analytics = deps.analytics(),
        eventSource = reason,
        watchAdSource = place,
        sourceDialog = source,
        view = rootView ?: activity.window.decorView,
        isBuyBook = false,
        bookIdOfBook = bookId,
        activity = activity,
        snackAdsNotAvailable = activity.getString(R.string.snack_ads_not_available),
        adBreakType = deps.remoteConfig().abTests.freeSubGroup.value,
    )
    // Any decision other than WatchAd stops here, and the ad manager is never touched.
    if (monetizationDecision != AdsClickResponse.WatchAd) {
        listener.onAdNotAvailable()
        return
    }
    // The empty prices and the false break and ads-plus flags only fill the analytics event. The
    // manager can still call onAdNotAvailable if the ad is no longer ready or the fragment
    // manager's state is saved.
    deps.timeBalanceManager().watchAdForReward(
        activity.supportFragmentManager,
        offerPrice = "",
        priceWheelDiscount = "",
        isBreakActive = false,
        adBreakType = deps.remoteConfig().abTests.freeSubGroup.value,
        isAdsPlus = false,
        watchAdListener = listener,
    )
}
