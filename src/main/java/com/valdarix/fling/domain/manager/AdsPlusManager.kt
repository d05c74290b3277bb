package com.valdarix.fling.domain.manager

import javax.inject.Inject
import javax.inject.Singleton

/** The "ads plus" test: whether a more-minutes tap opens the ad-break sheet instead of a plain rewarded ad. */
@Singleton
class AdsPlusManager @Inject constructor(private val remoteConfig: FlingRemoteConfig) {
    private var dialogShownAtMs = 0L

    fun checkEnableABTest(): Boolean = remoteConfig.remoteConfig.getBoolean("ads_plus")

    /** The ad-break sheet shows at most once an hour. */
    fun checkShowDialog(): Boolean = System.currentTimeMillis() - dialogShownAtMs >= 3_600_000L

    fun onDialogShown() {
        dialogShownAtMs = System.currentTimeMillis()
    }
}
