package com.valdarix.fling.feature.xdaydiscount.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.valdarix.fling.R

/**
 * Root of widget_furry_xdiscount_overlay: the day-X discount bubble. [offerTime] is the moment (epoch ms)
 * the discount ends; while attached the bubble shows the time left, once a second.
 */
class FurryXdiscountOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatTextView(context, attrs) {

    var offerTime: Long = 0L
        set(value) {
            field = value
            tick.run()
        }

    private val tick: Runnable = object : Runnable {
        override fun run() {
            removeCallbacks(this)
            text = context.getString(R.string.xday_discount_overlay, formatTimeLeft(offerTime - System.currentTimeMillis()))
            if (isAttachedToWindow && offerTime > System.currentTimeMillis()) postDelayed(this, 1000)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        tick.run()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(tick)
        super.onDetachedFromWindow()
    }
}

/** "HH:MM:SS" of a duration in ms (negative counts as 0). */
fun formatTimeLeft(ms: Long): String {
    val s = ms.coerceAtLeast(0) / 1000
    return String.format(java.util.Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
}
