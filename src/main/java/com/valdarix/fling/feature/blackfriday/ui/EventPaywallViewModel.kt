package com.valdarix.fling.feature.blackfriday.ui

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import com.valdarix.fling.feature.billing.RevenueCatRepository
import com.valdarix.fling.ui.free.CloseCountdownViewModel

/** What the event paywalls share besides the close-button countdown: the premium state and the store purchase. */
abstract class EventPaywallViewModel(protected val revenueCatRepository: RevenueCatRepository) : CloseCountdownViewModel() {

    protected val premium: LiveData<Boolean> = revenueCatRepository.isPremium.asLiveData()

    /** Starts the store purchase of [id]; once paid the repository turns premium on (or announces the bought book). */
    protected fun buy(activity: Activity, id: String) = revenueCatRepository.purchase(activity, id) {}
}
