package com.valdarix.fling.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** A row of [MAX_SPICY] spice marks, the first [activeCount] of them lit. */
class SpicinessView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var activeCount = 0
        private set

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setActiveCountSpicy(count: Int) {
        activeCount = count.coerceIn(0, MAX_SPICY)
        contentDescription = "$activeCount/$MAX_SPICY"
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val size = height.toFloat()
        for (i in 0 until MAX_SPICY) {
            paint.color = if (i < activeCount) Color.rgb(0xE5, 0x39, 0x35) else Color.argb(0x55, 0x99, 0x99, 0x99)
            canvas.drawCircle(size / 2 + i * size * 1.3f, size / 2, size * 0.4f, paint)
        }
    }

    companion object {
        const val MAX_SPICY = 5
    }
}
