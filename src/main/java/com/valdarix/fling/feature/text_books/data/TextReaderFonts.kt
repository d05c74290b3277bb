package com.valdarix.fling.feature.text_books.data

/** The reader's fonts; [id] is what is stored and reported. */
enum class TextReaderFonts(val id: String) {
    DEFAULT("default"), ADHD_SERIF("adhd_serif"), ADHD_SANS("adhd_sans"), CLASSIC("classic"), MODERN("modern")
}
