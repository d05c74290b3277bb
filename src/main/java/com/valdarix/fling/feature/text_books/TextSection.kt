package com.valdarix.fling.feature.text_books

/**
 * A block of a chapter's text. [id] is its index in the chapter, so id / chapter size is the reading
 * progress at this block.
 */
data class TextSection(
    val id: Int,
    val text: String,
    val isChapterString: Boolean = false,
    val isTitle: Boolean = false,
)
