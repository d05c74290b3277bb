package com.valdarix.fling.analytics

import android.content.Context
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.domain.manager.FlingRemoteConfig
import com.valdarix.fling.feature.billing.RevenueCatRepository

class AttributionManager(
    private val context: Context,
    private val analytics: FlingAnalytics,
    private val appLocalStorage: AppLocalStorage,
    private val revenueCatRepository: RevenueCatRepository,
    private val remoteConfig: FlingRemoteConfig,
) {
    /** Sends the event to attribution under the token [adjustTokenizer] picks; an event without a token is not sent. */
    fun trackEvent(event: AnalyticsEvent) {
        val token = adjustTokenizer(event) ?: return
        Adjust.trackEvent(AdjustEvent(token))
    }
}
