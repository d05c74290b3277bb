package com.valdarix.fling.feature.gifts

import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.domain.manager.FlingTimeBalanceManager
import java.time.LocalDate
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Today's gifts: [progress] (0..1) of the day's reading/listening towards the last gift, the minutes of the unlocked
 * and unclaimed gifts, the gifts whose claim was let pass, and the gifts unlocked today (indices into [GiftManager.GIFTS]).
 */
data class GiftStatus(
    val progress: Float,
    val rewardMinutes: Int,
    val ignoredGifts: Collection<Int>,
    val unlockedGifts: Collection<Int>,
)

/** One daily gift: unlocked after [afterMinutes] of reading or listening today, it adds [rewardMinutes] of free time. */
data class Gift(val afterMinutes: Int, val rewardMinutes: Int)

/** The daily gifts, kept in [AppLocalStorage] and started again each day. */
@Singleton
class GiftManager @Inject constructor(
    private val storage: AppLocalStorage,
    private val timeBalanceManager: FlingTimeBalanceManager,
    private val analytics: SwissKnifeAnalytics,
) {
    private val snackbarReported = mutableSetOf<Int>()

    val unreceivedBonus: GiftStatus
        get() {
            newDayIfNeeded()
            val seconds = storage.giftsListenedSeconds
            val unlocked = GIFTS.indices.filter { seconds >= GIFTS[it].afterMinutes * 60L }
            val claimed = storage.giftsClaimed
            return GiftStatus(
                progress = (seconds / (GIFTS.last().afterMinutes * 60f)).coerceAtMost(1f),
                rewardMinutes = unlocked.filter { it !in claimed }.sumOf { GIFTS[it].rewardMinutes },
                ignoredGifts = storage.giftsIgnored,
                unlockedGifts = unlocked,
            )
        }

    fun isClaimed(index: Int) = index in storage.giftsClaimed

    /** One more second read or listened; gifts are for users without premium. */
    fun increaseListenedSeconds(isPremium: Boolean) {
        if (isPremium) return
        newDayIfNeeded()
        storage.giftsListenedSeconds += 1
    }

    /** Claims an unlocked gift: its minutes go to the free time balance. */
    fun claim(index: Int) {
        if (index !in unreceivedBonus.unlockedGifts || isClaimed(index)) return
        storage.giftsClaimed = storage.giftsClaimed + index
        timeBalanceManager.addMinutes(GIFTS[index].rewardMinutes)
        analytics.log(AnalyticsEvent("Gift_Claimed", mapOf("gift" to index, "minutes" to GIFTS[index].rewardMinutes)))
    }

    /** The unlocked gifts left unclaimed when the gifts screen closes no longer call for the claim snackbar. */
    fun ignoreUnclaimed() {
        storage.giftsIgnored = storage.giftsIgnored + unreceivedBonus.unlockedGifts.filterNot { isClaimed(it) }
    }

    /** Reports the claim snackbar once per unlocked gift. */
    fun reportSnackbarShownIfNecessary() {
        val last = unreceivedBonus.unlockedGifts.maxOrNull() ?: return
        if (snackbarReported.add(last)) analytics.log(AnalyticsEvent("Gift_Snackbar_Shown", mapOf("gift" to last)))
    }

    private fun newDayIfNeeded() {
        val today = LocalDate.now().toString()
        if (storage.giftsDay == today) return
        storage.giftsDay = today
        storage.giftsListenedSeconds = 0
        storage.giftsClaimed = emptySet()
        storage.giftsIgnored = emptySet()
    }

    companion object {
        val GIFTS = listOf(Gift(5, 5), Gift(15, 10), Gift(30, 15))
    }
}

fun GiftManager.reportGiftsOpened(source: String): AnalyticsEvent = unreceivedBonus.let {
    AnalyticsEvent(
        "Gifts_Opened",
        mapOf("source" to source, "progress" to it.progress, "reward_minutes" to it.rewardMinutes, "unlocked" to it.unlockedGifts.size),
    )
}
