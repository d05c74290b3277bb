package com.valdarix.fling.feature.blackfriday.ui

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.valdarix.fling.feature.billing.RevenueCatRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** What the event paywalls share: the close-button countdown, the premium state and the store purchase. */
abstract class EventPaywallViewModel(protected val revenueCatRepository: RevenueCatRepository) : ViewModel() {

    private val closeTime = MutableLiveData<String>()
    private var closeTimer: Job? = null

    /** The close button's countdown: the seconds left, once a second; empty once it ran out. */
    val formattedOfferTime: LiveData<String> = closeTime

    protected val premium: LiveData<Boolean> = revenueCatRepository.isPremium.asLiveData()

    /** True while the close countdown runs: closing is blocked. */
    fun checkTimerLaunching(): Boolean = closeTimer?.isActive == true

    fun updateStateCloseDialog(containsTimer: Boolean) {
        cancelTimer()
        if (!containsTimer) return
        closeTimer = viewModelScope.launch {
            for (left in CLOSE_SECONDS downTo 1) {
                closeTime.value = left.toString()
                delay(1000)
            }
            closeTime.value = ""
        }
    }

    fun cancelTimer() {
        closeTimer?.cancel()
    }

    /** Starts the store purchase of [id]; once paid the repository turns premium on (or announces the bought book). */
    protected fun buy(activity: Activity, id: String) = revenueCatRepository.purchase(activity, id) {}

    companion object {
        const val CLOSE_SECONDS = 5
    }
}
