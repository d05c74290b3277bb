package com.valdarix.fling.feature.on_boarding

import android.view.MotionEvent
import android.widget.TextView
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.feature.on_boarding.recommendation.OnboardingRecommendedBookUi
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs

/**
 * Reads the touch stream of a pager page's description: a horizontal drag is handed to the parent
 * pager (finger x delta), a vertical drag scrolls the text (y delta), down and up start and end the
 * pager's drag.
 */
class BookPagerSwipeHelper(
    private val doOnSwipeToNotEnd: (dx: Float) -> Unit,
    private val doOnTouchMove: (dy: Float) -> Unit,
    private val doOnTouchDown: () -> Unit,
    private val doOnTouchUp: () -> Unit,
    private val touchSlop: Float = 16f,
) {
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var vertical: Boolean? = null

    fun onTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x; downY = event.y; lastX = event.x; lastY = event.y
                vertical = null
                doOnTouchDown()
            }
            MotionEvent.ACTION_MOVE -> {
                if (vertical == null && maxOf(abs(event.x - downX), abs(event.y - downY)) > touchSlop) {
                    vertical = abs(event.y - downY) > abs(event.x - downX)
                }
                when (vertical) {
                    true -> doOnTouchMove(lastY - event.y)
                    false -> doOnSwipeToNotEnd(event.x - lastX)
                    null -> {}
                }
                lastX = event.x; lastY = event.y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> doOnTouchUp()
        }
        return true
    }
}

/** Scrolls the text by [dy], kept within its scroll range. */
fun TextView.coerceScrollYBy(dy: Int) {
    val range = ((layout?.height ?: 0) + totalPaddingTop + totalPaddingBottom - height).coerceAtLeast(0)
    scrollTo(scrollX, (scrollY + dy).coerceIn(0, range))
}

/** Pager side of [BookPagerSwipeHelper]: a page's description drags the pager itself while touched. */
fun ViewPager2.startPageDrag() {
    isUserInputEnabled = false
    if (!isFakeDragging) beginFakeDrag()
}

fun ViewPager2.pageDragBy(dx: Float) {
    if (isFakeDragging) fakeDragBy(dx)
}

fun ViewPager2.endPageDrag() {
    if (isFakeDragging) endFakeDrag()
    isUserInputEnabled = true
}

fun logWarningsOpened(book: OnboardingRecommendedBookUi) =
    AnalyticsEvent("Onboarding_Content_Warnings_Opened", mapOf("book_id" to book.id))
