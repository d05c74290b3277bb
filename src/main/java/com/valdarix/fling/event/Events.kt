package com.valdarix.fling.event

import androidx.fragment.app.FragmentManager

// EventBus payloads (data only).

/** A command for the host's fragment manager: MainActivity runs it on its supportFragmentManager. */
class FragmentCommandEvent(val command: (FragmentManager) -> Unit)

class DiscountStartEvent(val fromActivity: Boolean)

class BookBoughtEvent

class AdWatchEvent(val completed: Boolean)

class AutoPlayModeChangeEvent

class LeaveBookEvent(
    val recommendationRoman: Boolean,
    val bookId: String,
    val chapterNumber: Int,
    val progress: Float,
    val isBookBought: Boolean,
)

class BookEpisodeEvent(val bookId: String, val episodeIndex: Int)

class BookEpisodeFlingSeriesEvent(val bookId: String?, val episodeIndex: Int)

class TextEpisodeFinishedEvent(val bookId: String)

class TextEpisodeForChatFinishedEvent(val bookId: String)
