package com.valdarix.fling.feature.appreview

import android.app.Activity
import android.content.Context
import com.google.android.play.core.review.ReviewManagerFactory
import com.valdarix.fling.domain.data.EpisodeId
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** Why the app review is asked for now. */
data class RatingAppDialogModel(val trigger: String)

/**
 * Asks once for the app's review: when the user leaves a finished book or starts reading a book's fourth episode;
 * a yes opens the store's in-app review.
 */
@Singleton
class AppReviewManager @Inject constructor(@ApplicationContext context: Context) {

    private val prefs = context.getSharedPreferences("app_review", Context.MODE_PRIVATE)

    /** What the app review dialog needs, or null when it is not to be asked now. */
    fun onTextPlayerLeaving(bookEnded: Boolean) = if (bookEnded) ask("book_finished") else null

    fun onEpisodeReadStarted(episodeId: EpisodeId) = if (episodeId.episodeIndex >= 3) ask("episode_read") else null

    private fun ask(trigger: String): RatingAppDialogModel? {
        if (prefs.getBoolean("asked", false)) return null
        prefs.edit().putBoolean("asked", true).apply()
        return RatingAppDialogModel(trigger)
    }

    fun launchStoreReview(activity: Activity) {
        val manager = ReviewManagerFactory.create(activity)
        manager.requestReviewFlow().addOnSuccessListener { manager.launchReviewFlow(activity, it) }
    }
}
