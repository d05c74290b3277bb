package com.valdarix.fling.domain.manager

import android.app.Activity
import com.valdarix.fling.ads.AdManagerStatus
import com.valdarix.fling.stub.ads.AdsSdk
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The rewarded ad (loaded ahead, reloaded after each show) and the native ad unit of the reader. */
@Singleton
class FlingPaywallAdsManager @Inject constructor() {
    private val status = MutableStateFlow(AdManagerStatus.Loading)
    val adManagerStatusFlow: StateFlow<AdManagerStatus> = status

    private val showing = MutableStateFlow(false)
    /** True while a rewarded ad is on screen. */
    val adShowStatusFlow: StateFlow<Boolean> = showing

    private val rewarded = MutableStateFlow<Boolean?>(null)
    /** The last rewarded ad's outcome: null before any, true when it was watched to the end. */
    val rewardedStatusFlow: StateFlow<Boolean?> = rewarded

    init {
        load()
    }

    /** Loads a rewarded ad unless one is loading or ready. */
    fun load() {
        if (status.value == AdManagerStatus.Ready) return
        status.value = AdManagerStatus.Loading
        AdsSdk.loadRewarded(REWARDED_UNIT) { status.value = if (it) AdManagerStatus.Ready else AdManagerStatus.NoFill }
    }

    fun getNativeAdUnitId(): String? = NATIVE_UNIT

    /** Shows the ready rewarded ad; [onClosed] gets true when it was watched to the end. */
    fun showRewarded(activity: Activity, onClosed: (Boolean) -> Unit) {
        showing.value = true
        status.value = AdManagerStatus.Loading
        AdsSdk.showRewarded(activity, REWARDED_UNIT) { completed ->
            showing.value = false
            rewarded.value = completed
            load()
            onClosed(completed)
        }
    }

    private companion object {
        const val REWARDED_UNIT = "rewarded_time"
        const val NATIVE_UNIT = "native_reader"
    }
}
