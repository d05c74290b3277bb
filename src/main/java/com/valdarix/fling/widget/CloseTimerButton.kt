package com.valdarix.fling.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible

/** The paywalls' close button: while the close countdown runs it shows the seconds left, then the close icon. */
class CloseTimerButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val icon = ImageView(context).apply { setImageResource(android.R.drawable.ic_menu_close_clear_cancel) }
    private val time = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
    }

    init {
        addView(icon, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(time, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        updateState(false)
    }

    /** With a timer the countdown text stands in for the icon until [updateTime] gets an empty text. */
    fun updateState(hasTimer: Boolean) {
        time.isVisible = hasTimer
        icon.isVisible = !hasTimer
    }

    fun updateTime(text: String) {
        time.text = text
        updateState(text.isNotEmpty())
    }
}
