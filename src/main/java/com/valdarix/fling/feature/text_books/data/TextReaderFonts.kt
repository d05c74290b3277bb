package com.valdarix.fling.feature.text_books.data

import androidx.annotation.AttrRes
import com.valdarix.fling.core.ui.R

/** The reader's font families; [id] is what is stored and reported, [fontAttr] the theme's font. */
enum class TextReaderFonts(val id: String, @AttrRes val fontAttr: Int) {
    DEFAULT("default", R.attr.font_400),
    ADHD_SERIF("adhd_serif", R.attr.fast_serif),
    ADHD_SANS("adhd_sans", R.attr.fast_sans),
    CLASSIC("classic", R.attr.pt_serif),
    MODERN("modern", R.attr.noto_sans)
}
