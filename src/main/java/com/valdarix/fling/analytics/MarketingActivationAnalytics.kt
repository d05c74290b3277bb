/*
 * Increments a stored count of finished text episodes and logs a numbered event when the count
 * reaches a milestone.
 */
package com.valdarix.fling.analytics

import com.valdarix.fling.domain.data.AppLocalStorage
import javax.inject.Inject

/** Counts finished text episodes and logs the milestones ("Reader_Episode_Finished_5" …) that marketing follows. */
class MarketingActivationAnalytics @Inject constructor(
    private val analytics: FlingAnalytics,
    private val appLocalStorage: AppLocalStorage,
) {
    fun onTextEpisodeFinished() {
        val count = appLocalStorage.textEpisodesFinished + 1
        appLocalStorage.textEpisodesFinished = count
        // Only counts of 3, 5, 7, 10 and 15 log anything; a 6th finish is stored but sends
        // nothing, and counts above 15 are not in the set.
        if (count in READER_MILESTONES) analytics.logEvent(AnalyticsEvent("Reader_Episode_Finished_$count"))
    }

    private companion object {
        val READER_MILESTONES = setOf(3, 5, 7, 10, 15)
    }
}
