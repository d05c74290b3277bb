package com.valdarix.fling.event

/** Posted when a rewarded ad closes; [completed] when it was watched to the end and its reward given. */
data class AdWatchEvent(val completed: Boolean)
