package com.valdarix.fling.domain.usecase

import com.valdarix.fling.ads.AdManagerStatus
import com.valdarix.fling.domain.manager.FlingPaywallAdsManager
import javax.inject.Inject

/** What a tap on a "watch an ad" button does. */
enum class AdsClickResponse { WatchAd, AdNotAvailable }

class CanClickAdsButtonUseCase @Inject constructor(private val adsManager: FlingPaywallAdsManager) {
    /** [AdsClickResponse.WatchAd] while a rewarded ad is ready and none is on screen. */
    fun resolveClickResponseAction(): AdsClickResponse =
        if (adsManager.adManagerStatusFlow.value == AdManagerStatus.Ready && !adsManager.adShowStatusFlow.value) {
            AdsClickResponse.WatchAd
        } else {
            AdsClickResponse.AdNotAvailable
        }
}
