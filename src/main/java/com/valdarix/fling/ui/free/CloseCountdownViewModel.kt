package com.valdarix.fling.ui.free

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The close-button countdown that the paywalls share: closing is blocked while it runs. */
abstract class CloseCountdownViewModel : ViewModel() {

    private val closeTime = MutableLiveData<String>()
    private var closeTimer: Job? = null

    /** The close button's countdown text, one emission a second; empty once it ran out. */
    val formattedOfferTime: LiveData<String> = closeTime

    /** True while the close countdown runs: closing is blocked. */
    fun checkTimerLaunching(): Boolean = closeTimer?.isActive == true

    /** With [isContainsTimer] the close button counts down [CLOSE_SECONDS] seconds before the paywall can close. */
    fun updateStateCloseDialog(isContainsTimer: Boolean) {
        cancelTimer()
        if (!isContainsTimer) return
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

    companion object {
        const val CLOSE_SECONDS = 5
    }
}
