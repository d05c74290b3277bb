package com.valdarix.fling.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import com.valdarix.fling.R
import com.valdarix.fling.utils.getAttrColor

/** The paywalls' close button: the countdown text while the offer timer runs ([updateState] true), else a close icon. */
class CloseTimerButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    private val icon = ImageView(context).apply {
        setImageResource(R.drawable.ic_close)
        setColorFilter(context.getAttrColor(R.attr.contentMainPrimary))
    }
    private val time = TextView(context).apply {
        setTextColor(context.getAttrColor(R.attr.contentMainPrimary))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        isVisible = false
    }

    init {
        addView(icon, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(time, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun updateState(containsTimer: Boolean) {
        time.isVisible = containsTimer
        icon.isVisible = !containsTimer
    }

    /** An empty text ends the countdown: the close icon comes back. */
    fun updateTime(time: String) {
        this.time.text = time
        if (time.isEmpty()) updateState(false)
    }
}
