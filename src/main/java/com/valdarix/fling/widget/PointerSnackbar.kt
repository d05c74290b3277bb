/*
 * Shows a message bubble with a triangular pointer next to a target view, inside the layout that
 * the anchor's nearest suitable parent gives. make builds the bubble but attaches nothing: a drawn
 * pointer and a rounded message sit in a vertical LinearLayout, and the direction decides which
 * child comes first. show attaches the bubble invisibly and waits for layout through post. It then
 * places the bubble relative to the target before making it visible. The bubble's tag comes from
 * the anchor's id, so a later show for the same anchor first removes the earlier bubble from that
 * parent.
 */
package com.valdarix.fling.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.valdarix.fling.R
import com.valdarix.fling.utils.dpToPxInt
import com.valdarix.fling.utils.getAttrColor

/** The layout a snackbar or hint attaches to: the nearest CoordinatorLayout, else the window's content frame, else the outermost FrameLayout. */
fun View.findSuitableParent(): ViewGroup? {
    var view: View? = this
    // Each FrameLayout met while climbing overwrites this, so if nothing better is found it ends
    // as the FrameLayout nearest the root.
    var fallback: ViewGroup? = null
    while (view != null) {
        if (view is CoordinatorLayout) return view
        if (view is FrameLayout) {
            // The content frame is checked before it would be kept as the fallback, so it wins
            // over any outer FrameLayout.
            if (view.id == android.R.id.content) return view
            fallback = view
        }
        // The climb stops at the root, whose parent is not a View, so the safe cast gives null.
        view = view.parent as? View
    }
    return fallback
}

/**
 * The extension above compiles to a static method taking a View, which would clash with this
 * function's JVM signature, so this one gets another JVM name.
 */
@JvmName("findSuitableParentOf")
fun findSuitableParent(view: View): ViewGroup? = view.findSuitableParent()

/**
 * A bubble with a pointer at [target], added to the anchor's suitable parent under the tag "snackbar_<anchor id>",
 * its text in the TextView R.id.message_text. It stays until removed from the parent ([dismiss]).
 */
class PointerSnackbar private constructor(
    private val anchor: View,
    private val target: View,
    private val bubble: LinearLayout,
    private val direction: PointerDirection,
    private val offsetPx: Int,
) {
    enum class PointerDirection { UP, DOWN }

    fun show() {
        val parent = anchor.findSuitableParent() ?: return
        // Removes any view with the same tag: an earlier bubble for the same anchor, or this
        // bubble itself if it is shown again, which also keeps addView from failing on a child
        // that already has a parent.
        parent.findViewWithTag<View>(bubble.tag)?.let(parent::removeView)
        // Invisible rather than gone, so the bubble is still measured and laid out but is not seen
        // at its default position before post moves it.
        bubble.visibility = View.INVISIBLE
        parent.addView(bubble, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The post runs after the pending layout pass, so bubble.width and bubble.height hold
        // measured sizes here.
        bubble.post {
            // Both locations are in window coordinates, so their difference gives the target's
            // position inside the parent.
            val p = IntArray(2).also(parent::getLocationInWindow)
            val t = IntArray(2).also(target::getLocationInWindow)
            val maxX = (parent.width - bubble.width).coerceAtLeast(0).toFloat()
            // The bubble is centred on the target and clamped to the parent; for example, a target
            // at x 300 with width 40, a bubble 120 wide and a parent 360 wide gives 300 - 40 =
            // 260, which is clamped to maxX 240.
            bubble.x = (t[0] - p[0] + (target.width - bubble.width) / 2f).coerceIn(0f, maxX)
            // UP puts the bubble offsetPx below the target's bottom, with the pointer on top. DOWN
            // puts the bubble's bottom offsetPx above the target's top. y is not clamped.
            bubble.y = if (direction == PointerDirection.UP) t[1] - p[1] + target.height + offsetPx.toFloat()
            else t[1] - p[1] - bubble.height - offsetPx.toFloat()
            bubble.visibility = View.VISIBLE
        }
    }

    // Does nothing when the bubble is not attached.
    fun dismiss() {
        (bubble.parent as? ViewGroup)?.removeView(bubble)
    }

    companion object {
        fun make(anchor: View, target: View, text: String, direction: PointerDirection, offsetPx: Int): PointerSnackbar {
            val ctx = anchor.context
            // The same brand colour fills both the pointer and the message background, so the two
            // read as one shape.
            val color = ctx.getAttrColor(R.attr.bgMainPrimaryBrand)
            val pointer = object : View(ctx) {
                private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
                override fun onDraw(canvas: Canvas) {
                    val w = width.toFloat()
                    val h = height.toFloat()
                    canvas.drawPath(Path().apply {
                        // UP draws the apex at the top centre and the base along the bottom, so
                        // the bubble points up at a target above it; DOWN mirrors this.
                        if (direction == PointerDirection.UP) { moveTo(0f, h); lineTo(w / 2, 0f); lineTo(w, h) }
                        else { moveTo(0f, 0f); lineTo(w / 2, h); lineTo(w, 0f) }
                        close()
                    }, paint)
                }
            }
            val message = TextView(ctx).apply {
                id = R.id.message_text
                this.text = text
                setTextColor(ctx.getAttrColor(R.attr.contentMainPrimary))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                setPadding(12.dpToPxInt(), 8.dpToPxInt(), 12.dpToPxInt(), 8.dpToPxInt())
                background = GradientDrawable().apply { setColor(color); cornerRadius = 12.dpToPxInt().toFloat() }
            }
            val bubble = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                // anchor.id is View.NO_ID for an anchor without an id, so all such anchors share
                // one tag and replace each other's bubbles.
                tag = "snackbar_" + anchor.id
                // The pointer is a fixed 14 by 7 dp triangle box, centred by the layout's
                // horizontal gravity.
                val pointerParams = LinearLayout.LayoutParams(14.dpToPxInt(), 7.dpToPxInt())
                val messageParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                // The pointer's child order follows the direction, so it always sits on the side
                // that faces the target.
                if (direction == PointerDirection.UP) { addView(pointer, pointerParams); addView(message, messageParams) }
                else { addView(message, messageParams); addView(pointer, pointerParams) }
            }
            return PointerSnackbar(anchor, target, bubble, direction, offsetPx)
        }
    }
}
