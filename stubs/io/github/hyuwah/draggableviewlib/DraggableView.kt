// Stand-in for the draggable-view library (not served by the registry): Builder(view).build() makes the view
// follow the finger inside its parent; a tap still reaches the view's click listener.
package io.github.hyuwah.draggableviewlib

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

class DraggableView<T : View> private constructor(val view: T) {
    class Builder<T : View>(private val view: T) {
        fun build(): DraggableView<T> = DraggableView(view).also { it.attach() }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun attach() {
        val slop = ViewConfiguration.get(view.context).scaledTouchSlop
        var downX = 0f
        var downY = 0f
        var dx = 0f
        var dy = 0f
        var dragging = false
        view.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { downX = e.rawX; downY = e.rawY; dx = v.x - e.rawX; dy = v.y - e.rawY; dragging = false }
                MotionEvent.ACTION_MOVE -> {
                    if (abs(e.rawX - downX) > slop || abs(e.rawY - downY) > slop) dragging = true
                    if (dragging) {
                        val parent = v.parent as? View
                        v.x = (e.rawX + dx).coerceIn(0f, ((parent?.width ?: 0) - v.width).coerceAtLeast(0).toFloat())
                        v.y = (e.rawY + dy).coerceIn(0f, ((parent?.height ?: 0) - v.height).coerceAtLeast(0).toFloat())
                    }
                }
                MotionEvent.ACTION_UP -> if (!dragging) v.performClick()
            }
            true
        }
    }
}
