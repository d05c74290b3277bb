package com.valdarix.fling.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdarix.fling.feature.xdaydiscount.XdayDiscount
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import javax.inject.Inject
import kotlinx.coroutines.launch

/** UI state shared by the screens MainActivity hosts. */
@HiltViewModel
class MainActivityViewModel @Inject constructor(xdayDiscount: XdayDiscount) : ViewModel() {
    enum class BalanceWidgetVisibilityStrategy { Hide, Show, Auto }

    /** The floating "Day X discount" bubble: shown while [isVisible], counting down to [timeMs]. */
    data class FurryXdayDiscountState(val isVisible: Boolean = false, val timeMs: Long = 0L)

    val balanceWidgetVisibilityStrategy: StateFlow<BalanceWidgetVisibilityStrategy> =
        MutableStateFlow(BalanceWidgetVisibilityStrategy.Auto)

    /** Filled by the discount offer; hidden until then. */
    val furryXdayDiscount = MutableLiveData(FurryXdayDiscountState())

    init {
        viewModelScope.launch { xdayDiscount.follow(furryXdayDiscount) }
    }

    fun isFurryXdayDiscountVisible(): LiveData<FurryXdayDiscountState> = furryXdayDiscount
}
