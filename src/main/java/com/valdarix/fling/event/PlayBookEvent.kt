package com.valdarix.fling.event

/** Asks the host activity's player to start [bookId]; [source] is where the start came from. */
data class PlayBookEvent(val bookId: String, val source: String)
