package com.valdarix.fling.domain.manager

/** Told when a paywall closes in favour of earning the time with a rewarded ad. */
fun interface OnRewardListener {
    fun onClick()
}
