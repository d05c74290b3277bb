package com.valdarix.fling.feature.feedback_content.ui

/** A reason chip of the content-feedback sheet. */
data class ItemFeedback(val title: String, val isChecked: Boolean = false)
