package com.valdarix.fling.ui.data

/** A "journey" image of a book: [id] names the image on the content server; locked until unlocked. */
data class JourneyImageUi(val id: String, val chapter: Int, val isLocked: Boolean)
