package com.valdarix.fling.domain.usecase

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.valdarix.fling.feature.billing.RevenueCatRepository
import javax.inject.Inject

/** Crystals missing for an unlock: [price] asked, [balance] held; [suggestPremium] when premium is offered too. */
data class CrystalDemand(val price: Int, val balance: Int, val suggestPremium: Boolean) {
    val missing: Int get() = price - balance
}

/**
 * Unlocks content with crystals ([unlock]); with too few it posts a [CrystalDemand] for the buy-crystals offer, and
 * [repeatLastUnlockSilent] retries that unlock once the offer returns.
 */
class ContentUnlocker @Inject constructor(
    private val coins: CoinTransactionUseCase,
    private val repository: RevenueCatRepository,
) {
    private val demand = MutableLiveData<CrystalDemand?>()
    val crystalDemandData: LiveData<CrystalDemand?> = demand
    private var lastUnlock: Pair<Int, () -> Unit>? = null

    /** Spends [price] crystals and runs [onUnlocked]; false, posting the demand, when there are too few. */
    fun unlock(price: Int, onUnlocked: () -> Unit): Boolean {
        if (coins.spend(price)) {
            lastUnlock = null
            onUnlocked()
            return true
        }
        lastUnlock = price to onUnlocked
        demand.value = CrystalDemand(price, coins.balance.value, !repository.isPremium.value)
        demand.value = null
        return false
    }

    /** Tries the last unlock that lacked crystals again, without a new demand. */
    fun repeatLastUnlockSilent() {
        val (price, onUnlocked) = lastUnlock ?: return
        if (coins.spend(price)) {
            lastUnlock = null
            onUnlocked()
        }
    }
}
