package com.valdarix.fling.analytics

import com.google.firebase.analytics.FirebaseAnalytics
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton

/** Sends each event to the analytics service and to attribution (see [AttributionManager.trackEvent]). */
@Singleton
class FlingAnalytics @Inject constructor(private val attribution: Provider<AttributionManager>) {
    fun logEvent(event: AnalyticsEvent) {
        FirebaseAnalytics.logEvent(event.eventName, event.properties)
        attribution.get().trackEvent(event)
    }
}
