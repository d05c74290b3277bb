/*
 * Wires FlingAnalytics to an AttributionManager and logs four events. It checks the lines logged
 * under the tag "Attribution": only events that have an attribution token produce a "track" line,
 * in the order the events were logged.
 */
package com.valdarix.fling.analytics

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.valdarix.fling.abtest.AbTests
import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.domain.manager.FlingRemoteConfig
import com.valdarix.fling.feature.billing.RevenueCatRepository
import com.valdarix.fling.FlingApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(application = FlingApp::class)
class AttributionTest {
    @Test
    fun onlyEventsWithATokenReachAttribution() {
        val context = RuntimeEnvironment.getApplication()
        // lateinit breaks the cycle between the two objects: analytics gets a lambda that reads
        // attribution only when called, which is after attribution has been built with analytics.
        lateinit var attribution: AttributionManager
        val analytics = FlingAnalytics { attribution }
        attribution = AttributionManager(
            context, analytics, AppLocalStorage(context.getSharedPreferences("t", 0)),
            RevenueCatRepository(context, AppLocalStorage(context.getSharedPreferences("t", 0))),
            FlingRemoteConfig(AbTests(context)),
        )
        // Clears what startup logged, so only the lines from these four events are compared.
        ShadowLog.clear()
        listOf(AnalyticsEvent("Ads_Viewed_7"), AnalyticsEvent("Ads_Viewed_5"), AnalyticsEvent("Unknown"), AnalyticsEvent.RetentionD2)
            .forEach(analytics::logEvent)
        // Two of the four events produce a line; the other two log nothing under this tag.
        assertEquals(listOf("track he0ro9", "track 9ikrfm"), ShadowLog.getLogsForTag("Attribution").map { it.msg })
    }
}
