/*
 * Builds the rewarded-ad listener that screens pass to the ad manager. Both callbacks log an
 * analytics event carrying the same source and book parameters. A missing ad also shows a short
 * snackbar on the given view.
 */
package com.valdarix.fling.ui

import android.app.Activity
import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.valdarix.fling.abtest.FreeSubGroup
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.domain.manager.WatchAdListener

object UiCommon {
    /** A rewarded-ad listener that reports the watch and shows [snackAdsNotAvailable] on [view] when no ad is ready. */
    fun makeWatchAdListener(
        analytics: SwissKnifeAnalytics,
        eventSource: String,
        watchAdSource: String,
        sourceDialog: String,
        view: View,
        isBuyBook: Boolean,
        bookIdOfBook: String?,
        activity: Activity,
        snackAdsNotAvailable: String,
        adBreakType: FreeSubGroup?,
    ): WatchAdListener = object : WatchAdListener {
        // Returns the activity given to makeWatchAdListener.
        override val activity = activity

        // The extra pairs are added after the shared map, so an extra key with the same name
        // replaces the shared value.
        private fun report(name: String, vararg extra: Pair<String, Any?>) = analytics.log(
            AnalyticsEvent(
                name,
                mapOf(
                    "source" to eventSource, "watch_ad_source" to watchAdSource, "source_dialog" to sourceDialog,
                    "buy_book" to isBuyBook, "book_id" to bookIdOfBook, "ad_break_type" to adBreakType?.name,
                ) + extra,
            ),
        )

        override fun onAdNotAvailable() {
            report("Rewarded_Ad_Not_Available")
            // Snackbar.make needs the view to sit inside a suitable parent layout; it throws when
            // it finds none.
            Snackbar.make(view, snackAdsNotAvailable, Snackbar.LENGTH_SHORT).show()
        }

        override fun onAdClosed(completed: Boolean, rewardMinutes: Int) {
            report("Rewarded_Ad_Closed", "completed" to completed, "reward_minutes" to rewardMinutes)
        }
    }
}
