package com.valdarix.fling.feature.feedback_content

import android.content.Context
import android.view.View
import com.valdarix.fling.R
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.ui.FlingHintSnackbar

fun reportEvent(analytics: SwissKnifeAnalytics, event: String) = analytics.log(AnalyticsEvent(event))

/** The hint that invites the user to give feedback on the book's content. */
fun Context.createFeedbackContentHintSnackbar(view: View): FlingHintSnackbar =
    FlingHintSnackbar.make(view, FlingHintSnackbar.ColorScheme.Purple, getString(R.string.feedback_content_snack))
