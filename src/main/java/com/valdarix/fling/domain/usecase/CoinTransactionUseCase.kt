package com.valdarix.fling.domain.usecase

import com.valdarix.fling.domain.data.AppLocalStorage
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The crystal balance, kept in [AppLocalStorage]: crystals unlock locked chapters. */
@Singleton
class CoinTransactionUseCase @Inject constructor(private val storage: AppLocalStorage) {
    private val crystals = MutableStateFlow(storage.crystals)
    val balance: StateFlow<Int> = crystals

    fun add(amount: Int) = save(crystals.value + amount)

    /** Spends [amount] crystals when there are enough; false, spending nothing, otherwise. */
    fun spend(amount: Int): Boolean {
        if (crystals.value < amount) return false
        save(crystals.value - amount)
        return true
    }

    private fun save(value: Int) {
        storage.crystals = value
        crystals.value = value
    }
}
