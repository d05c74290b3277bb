package com.valdarix.fling.domain.manager

import android.app.Activity

/** The screen's side of a rewarded ad for time (see [FlingTimeBalanceManager.watchAdForReward]). */
interface WatchAdListener {
    /** The activity the ad is shown over. */
    val activity: Activity

    /** No ad is ready. */
    fun onAdNotAvailable()

    /** The ad closed; [completed] when watched to the end, and [rewardMinutes] were then added. */
    fun onAdClosed(completed: Boolean, rewardMinutes: Int)
}
