/*
 * Inflates the reader's bottom bar into itself, exposes its tab views so the owner can wire
 * clicks, and recolours the bar for the light or dark reading theme. changeMode can be called at
 * any time after construction, and changeProgress writes the progress line.
 */
package com.valdarix.fling.feature.text_books

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.valdarix.fling.R
import com.valdarix.fling.utils.getAttrColor

/** The reader's bottom bar: chapters, font, mode and listen tabs, and "chapter N of M, P %". */
class TextTabbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    init {
        LayoutInflater.from(context).inflate(R.layout.view_text_tabbar, this, true)
        // Starts in the light colours until the owner calls changeMode.
        changeMode(false)
    }

    /**
     * Looked up on each access; the result is null when the layout lacks the tab.
     */
    val tabEpisodes: View? get() = findViewById<View>(R.id.tab_episodes)
    val tabFont: View? get() = findViewById<View>(R.id.tab_font)
    val tabMode: View? get() = findViewById<View>(R.id.tab_mode)
    val tabSwitch: View? get() = findViewById<View>(R.id.tab_switch)
    private val tabProgress: TextView get() = findViewById<TextView>(R.id.tab_progress)!!

    fun changeMode(isDarkTheme: Boolean) {
        setBackgroundColor(context.getAttrColor(if (isDarkTheme) R.attr.bgScreenReadingInverted else R.attr.bgScreenReading))
        val textColor = context.getAttrColor(
            if (isDarkTheme) R.attr.contentMainScreenReadingInverted else R.attr.contentMainScreenReading
        )
        // Only direct TextView children are recoloured; text views nested inside child layouts
        // keep their colour.
        for (i in 0 until childCount) (getChildAt(i) as? TextView)?.setTextColor(textColor)
    }

    fun changeProgress(chapterNumber: Int, chapterCount: Int, percent: Int) {
        // changeProgress(3, 12, 25) passes 3, 12 and 25, in that order, as the string's format
        // arguments.
        tabProgress.text = context.getString(R.string.reader_progress, chapterNumber, chapterCount, percent)
    }
}
