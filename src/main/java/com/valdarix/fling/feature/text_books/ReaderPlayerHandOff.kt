package com.valdarix.fling.feature.text_books

import com.valdarix.fling.MainActivity
import com.valdarix.fling.event.PlayBookEvent
import org.greenrobot.eventbus.EventBus

/**
 * Smallest compiling form of `MainActivity.player` for the reader's switch to audio, until the player's own
 * issue adds the member (a member wins over this extension; then this file goes). It hands the book over
 * as [PlayBookEvent] for the activity's player.
 */
object ReaderPlayerHandOff {
    fun show(source: String, animate: Boolean, bookId: String?, index: Int, openFullScreen: Boolean, chapterProgress: Float?) {
        bookId?.let { EventBus.getDefault().post(PlayBookEvent(it, source)) }
    }
}

val MainActivity.player get() = ReaderPlayerHandOff
