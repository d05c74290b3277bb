package com.valdarix.fling.feature.ads_hypothesis

import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.domain.manager.FlingPaywallAdsManager
import javax.inject.Inject

/** Checks on entering a screen that a rewarded ad is ready, reporting the state and loading one when none is. */
class AdLoadMonitor @Inject constructor(
    private val adsManager: FlingPaywallAdsManager,
    private val analytics: SwissKnifeAnalytics,
) {
    fun startMonitor(place: String) {
        val status = adsManager.adManagerStatusFlow.value
        analytics.log(AnalyticsEvent("Ad_Load_State", mapOf("place" to place, "status" to status.name)))
        adsManager.load()
    }
}
