package com.valdarix.fling.feature.xdaydiscount

import androidx.lifecycle.MutableLiveData
import com.valdarix.fling.domain.manager.FlingRemoteConfig
import com.valdarix.fling.event.DiscountStartEvent
import com.valdarix.fling.ui.MainActivityViewModel.FurryXdayDiscountState
import javax.inject.Inject
import kotlinx.coroutines.delay
import org.greenrobot.eventbus.EventBus

/** The day-X discount: active from the remote setting "xday_discount_start" until "xday_discount_end" (epoch ms). */
class XdayDiscount @Inject constructor(private val remoteConfig: FlingRemoteConfig) {

    val endMs: Long get() = remoteConfig.remoteConfig.getLong("xday_discount_end")

    /**
     * Follows the discount into [state]: visible (counting down to its end) while it is active, hidden otherwise.
     * A discount that starts while the app runs posts [DiscountStartEvent] from the activity.
     */
    suspend fun follow(state: MutableLiveData<FurryXdayDiscountState>) {
        val start = remoteConfig.remoteConfig.getLong("xday_discount_start")
        val end = endMs
        if (System.currentTimeMillis() < start) {
            delay(start - System.currentTimeMillis())
            EventBus.getDefault().post(DiscountStartEvent(fromActivity = true))
        }
        val left = end - System.currentTimeMillis()
        if (left > 0) {
            state.value = FurryXdayDiscountState(true, end)
            delay(left)
        }
        state.value = FurryXdayDiscountState(false, end)
    }
}
