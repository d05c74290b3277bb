// Stand-in for the store's in-app review library (com.google.android.play:review), which the registry does not
// serve: the flow succeeds at once and the review sheet is only written to the log.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class ReviewInfo

class ReviewManager {
    fun requestReviewFlow(): Task<ReviewInfo> = Tasks.forResult(ReviewInfo())

    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void?> {
        Log.i("InAppReview", "store review sheet shown over ${activity.javaClass.simpleName}")
        return Tasks.forResult(null)
    }
}

object ReviewManagerFactory {
    fun create(context: Context) = ReviewManager()
}
