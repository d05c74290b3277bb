/*
 * Counts the episodes finished on each calendar day in local storage, and when that count reaches
 * the goal it adds the challenge's crystals and posts the reward for the UI to show. The UI clears
 * the reward with resetPendingReward once it has shown it.
 */
package com.valdarix.fling.domain.manager

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.domain.data.RewardType
import com.valdarix.fling.domain.usecase.CoinTransactionUseCase
import java.time.LocalDate

/** The daily challenge: the [DAILY_GOAL]-th episode finished in a day earns crystals, shown as [pendingReward]. */
class DailyChallengeManager(
    private val localStorage: AppLocalStorage,
    private val coinTransactionUseCase: CoinTransactionUseCase,
) {
    private val reward = MutableLiveData(RewardType.None)
    val pendingReward: LiveData<RewardType> = reward

    fun resetPendingReward() {
        reward.value = RewardType.None
    }

    fun onEpisodeFinished() {
        // The device's local date as an ISO string; any stored day that differs from it starts a
        // new count at zero.
        val today = LocalDate.now().toString()
        if (localStorage.challengeDay != today) {
            localStorage.challengeDay = today
            localStorage.challengeEpisodes = 0
        }
        localStorage.challengeEpisodes += 1
        // The check is equality, not >=, so the reward pays once a day: the third finish gives 5
        // crystals, and the fourth and later give nothing until the date changes.
        if (localStorage.challengeEpisodes == DAILY_GOAL) {
            coinTransactionUseCase.add(RewardType.DailyChallenge.crystals)
            reward.value = RewardType.DailyChallenge
        }
    }

    companion object {
        const val DAILY_GOAL = 3
    }
}
