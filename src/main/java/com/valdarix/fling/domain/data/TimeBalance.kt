package com.valdarix.fling.domain.data

/** The free reading/listening time left to a non-premium user, in seconds. */
data class TimeBalance(val seconds: Long)

/** The seconds left; zero or less means the free time is spent. */
fun TimeBalance.toTime(): Long = seconds
