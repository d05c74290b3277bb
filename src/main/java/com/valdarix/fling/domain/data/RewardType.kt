package com.valdarix.fling.domain.data

/** A crystal reward waiting to be shown ([None]: nothing pending), with the crystals it gives. */
enum class RewardType(val crystals: Int) {
    None(0),
    DailyChallenge(5),
}
