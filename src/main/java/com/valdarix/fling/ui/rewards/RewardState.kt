package com.valdarix.fling.ui.rewards

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.valdarix.fling.R

/** What the gifts widget shows: today's [progress] (0..1), a gift to collect, all gifts claimed, the reader's inverted colours. */
data class RewardState(
    val progress: Float = 0f,
    val isReadyToCollectAnything: Boolean = false,
    val isClaimedAllGiftsToday: Boolean = false,
    val isInverted: Boolean = false,
)

/** The gifts widget of the reader's and the player's toolbars: a progress ring with a dot when a gift can be collected. */
class RewardsProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var state = RewardState()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 3 * resources.displayMetrics.density }
    private val box = RectF()

    fun updateState(state: RewardState) {
        this.state = state
        contentDescription = context.getString(R.string.gifts_widget_description, (state.progress * 100).toInt())
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val inset = paint.strokeWidth
        box.set(inset, inset, width - inset, height - inset)
        val main = if (state.isInverted) Color.BLACK else Color.WHITE
        paint.style = Paint.Style.STROKE
        paint.color = Color.GRAY
        canvas.drawOval(box, paint)
        paint.color = if (state.isClaimedAllGiftsToday) Color.GRAY else GOLD
        canvas.drawArc(box, -90f, 360f * state.progress, false, paint)
        paint.style = Paint.Style.FILL
        paint.color = if (state.isReadyToCollectAnything) GOLD else main
        canvas.drawCircle(width / 2f, height / 2f, width / 6f, paint)
    }

    private companion object {
        const val GOLD = 0xFFFFB300.toInt()
    }
}

/** The crystal balance shown in the reader's toolbar (layout widget_crystal_counter). */
class CrystalCounterView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    fun setCount(count: Int) {
        findViewById<TextView>(R.id.widget_crystal_counter_text)?.text = count.toString()
    }
}
