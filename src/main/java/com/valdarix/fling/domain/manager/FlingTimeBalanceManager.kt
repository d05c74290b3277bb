package com.valdarix.fling.domain.manager

import androidx.fragment.app.FragmentManager
import com.valdarix.fling.abtest.FreeSubGroup
import com.valdarix.fling.ads.AdManagerStatus
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.domain.data.TimeBalance
import com.valdarix.fling.event.AdWatchEvent
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.greenrobot.eventbus.EventBus

/**
 * The free reading/listening time of a user without premium, kept in [AppLocalStorage]: while an unbought book is read
 * or played without premium, call [checkIfHasMore] and [takeTimeIfAnyCheckHasMore] once a second; show [timeBalance] or
 * [timeBalanceFlow]; at zero open the buy-book sheet; [watchAdForReward] and [addMinutes] (gifts) refill it.
 */
@Singleton
class FlingTimeBalanceManager @Inject constructor(
    private val storage: AppLocalStorage,
    private val adsManager: FlingPaywallAdsManager,
    private val analytics: SwissKnifeAnalytics,
) {
    private val balance = MutableStateFlow(TimeBalance(storage.timeBalanceSeconds))
    val timeBalanceFlow: StateFlow<TimeBalance> = balance
    val timeBalance: TimeBalance get() = balance.value

    fun checkIfHasMore(): Boolean = balance.value.seconds > 0

    /** Takes up to [seconds] from the balance; true while some time is left. */
    fun takeTimeIfAnyCheckHasMore(seconds: Int): Boolean {
        save(maxOf(0L, balance.value.seconds - seconds))
        return checkIfHasMore()
    }

    fun addMinutes(minutes: Int) = save(balance.value.seconds + minutes * 60L)

    private fun save(seconds: Long) {
        storage.timeBalanceSeconds = seconds
        balance.value = TimeBalance(seconds)
    }

    /**
     * Shows a rewarded ad over [watchAdListener]'s activity; watched to the end it adds [AD_REWARD_MINUTES]. Posts
     * [AdWatchEvent] when the ad closes. The other arguments describe the offer context for analytics.
     */
    fun watchAdForReward(
        fragmentManager: FragmentManager,
        offerPrice: String,
        priceWheelDiscount: String,
        isBreakActive: Boolean,
        adBreakType: FreeSubGroup?,
        isAdsPlus: Boolean,
        watchAdListener: WatchAdListener,
    ) {
        if (adsManager.adManagerStatusFlow.value != AdManagerStatus.Ready || fragmentManager.isStateSaved) {
            watchAdListener.onAdNotAvailable()
            return
        }
        analytics.log(
            AnalyticsEvent(
                "Rewarded_Ad_Started",
                mapOf(
                    "offer_price" to offerPrice, "price_wheel_discount" to priceWheelDiscount,
                    "ad_break" to isBreakActive, "ad_break_type" to adBreakType?.name, "ads_plus" to isAdsPlus,
                ),
            ),
        )
        adsManager.showRewarded(watchAdListener.activity) { completed ->
            if (completed) addMinutes(AD_REWARD_MINUTES)
            watchAdListener.onAdClosed(completed, if (completed) AD_REWARD_MINUTES else 0)
            EventBus.getDefault().post(AdWatchEvent(completed))
        }
    }

    companion object {
        const val FREE_START_MINUTES = 10
        const val AD_REWARD_MINUTES = 15
    }
}
