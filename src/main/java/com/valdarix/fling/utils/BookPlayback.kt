package com.valdarix.fling.utils

import android.content.Context
import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.valdarix.fling.R
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.SwissKnifeAnalytics

/**
 * Runs [action] (start a chapter, listening or reading) when its content can be had: online, or the chapter (or the
 * whole book) downloaded. Offline otherwise it runs nothing and tells why in a snackbar on [rootView], above [anchor]:
 * the chapter is not downloaded when other chapters are, else there is no connection.
 */
fun Context.handleBookPlayback(
    rootView: View?,
    anchor: View? = null,
    isNetworkConnected: Boolean,
    isAllBookDownloaded: Boolean,
    isDownloadedEpisode: Boolean,
    hasAnyOtherDownloadedEpisodes: Boolean,
    isSubscriptionActive: Boolean,
    analytics: SwissKnifeAnalytics,
    action: () -> Unit,
) {
    if (isNetworkConnected || isDownloadedEpisode || isAllBookDownloaded) {
        action()
        return
    }
    val message = getString(
        if (hasAnyOtherDownloadedEpisodes) R.string.playback_offline_episode_not_downloaded else R.string.playback_offline
    )
    analytics.log(AnalyticsEvent("Playback_Offline_Blocked", mapOf("premium" to isSubscriptionActive, "message" to message)))
    rootView?.let { Snackbar.make(it, message, Snackbar.LENGTH_LONG).setAnchorView(anchor).show() }
}
