/*
 * Shows a row of MAX_SPICY chili icons, each 16 dp with a 2 dp end margin, and tints the first
 * count of them in the theme's brand colour and the rest in its disabled colour.
 */
package com.valdarix.fling.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import com.valdarix.fling.R
import com.valdarix.fling.utils.dpToPxInt
import com.valdarix.fling.utils.getAttrColor

/** A book's spice level: [MAX_SPICY] chili marks, the first `count` of them lit ([setActiveCountSpicy]). */
class SpicinessView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {
    /**
     * The marks are created and added as children during property initialisation, so they exist
     * before init calls setActiveCountSpicy.
     */
    private val marks = List(MAX_SPICY) {
        ImageView(context).apply { setImageResource(R.drawable.ic_spicy) }
            .also { addView(it, LayoutParams(16.dpToPxInt(), 16.dpToPxInt()).apply { marginEnd = 2.dpToPxInt() }) }
    }

    init {
        orientation = HORIZONTAL
        setActiveCountSpicy(0)
    }

    /**
     * A count of 0 or less dims every mark and one of MAX_SPICY or more lights them all. Both
     * colours are read from the theme again on each call.
     */
    fun setActiveCountSpicy(count: Int) {
        val active = context.getAttrColor(R.attr.contentMainBrand)
        val inactive = context.getAttrColor(R.attr.contentButtonTagsDisabled)
        marks.forEachIndexed { i, mark -> mark.setColorFilter(if (i < count) active else inactive) }
    }

    companion object {
        const val MAX_SPICY = 5
    }
}
