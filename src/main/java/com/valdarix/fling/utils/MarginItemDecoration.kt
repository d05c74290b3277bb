package com.valdarix.fling.utils

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Spacing of a horizontal row: [start] before the first item, [end] after the last, [between] on each side of the others. */
class MarginItemDecoration(private val start: Int, private val end: Int, private val between: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        outRect.left = if (position == 0) start else between
        outRect.right = if (position == (parent.adapter?.itemCount ?: 0) - 1) end else between
    }
}
