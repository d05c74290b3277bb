package com.valdarix.fling.utils

import android.os.SystemClock
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding

/** Adds the status bar's height to [view]'s top padding, for a screen drawn under it. */
fun applyStatusBarsPadding(view: View) {
    val top = view.paddingTop
    ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
        v.updatePadding(top = top + insets.getInsets(WindowInsetsCompat.Type.statusBars()).top)
        insets
    }
    ViewCompat.requestApplyInsets(view)
}

/** [px] pixels in dp. */
fun View.toDp(px: Int): Int = (px / resources.displayMetrics.density).toInt()

/** A click listener that drops clicks coming within [intervalMs] of the last one taken (a double tap). */
fun View.setDebouncedClickListener(intervalMs: Long = 500, block: (View) -> Unit) {
    var last = -intervalMs
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now - last >= intervalMs) {
            last = now
            block(it)
        }
    }
}
