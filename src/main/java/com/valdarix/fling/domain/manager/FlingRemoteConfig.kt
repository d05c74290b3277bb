package com.valdarix.fling.domain.manager

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.valdarix.fling.abtest.AbTests

/** The remote settings and the A/B groups taken from them. */
class FlingRemoteConfig(val abTests: AbTests) {
    val remoteConfig: FirebaseRemoteConfig get() = abTests.remoteConfig

    /** A discount won on the wheel of fortune (remote setting "wheel_discount_enabled"). */
    val isWheelDiscountEnabled: Boolean get() = remoteConfig.getBoolean("wheel_discount_enabled")
}
